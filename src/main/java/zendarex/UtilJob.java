package zendarex;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Folders, output names, path helpers and the message dialog shared by the scenarios of ZendaRex.
 */
public class UtilJob {

    /**
     * Folder of the output, set by the chooser handler to the chooser's folder.
     */
    static String outputDir;
    /**
     * Folder of the sources, set by the chooser handler to the chooser's folder.
     */
    static String sourceDir;
    /**
     * Source file base.
     */
    static String sourceFile;

    /**
     * Returns the first of Batch_n.pdf, Batch_(n+1).pdf, ... that does not exist yet in outputDir,
     * so a later run does not overwrite an earlier output.
     */
    static String makeName(int n) {
        String name = "Batch_" + n + ".pdf";
        while (new File(outputDir, name).exists()) {
            n++;
            name = "Batch_" + n + ".pdf";
        }
        return name;
    }

    /**
     * Shows the message in a modal dialog with an OK button and returns when it is closed.
     */
    static void showMessage(String message) {
        JOptionPane.showMessageDialog(null, message);
    }

    /**
     * Returns the file name of the path without its extension. Both '/' and '\' count as
     * separators. Example: x/y/report.a.pdf gives report.a, and x/y/notes gives notes.
     */
    static String reExt(String path) {
        String name = path.substring(lastSep(path) + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return name;
        }
        return name.substring(0, dot);
    }

    /**
     * Returns the path without the extension of its last part, folders kept. Example:
     * x/y/report.pdf gives x/y/report, while x/my.docs/ stays as it is, since a dot before the
     * last separator is no extension.
     */
    static String reExt2(String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= lastSep(path)) {
            return path;
        }
        return path.substring(0, dot);
    }

    /**
     * Index of the last '/' or '\' in the path, or -1 when it has none.
     */
    private static int lastSep(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }
}
