/*
 * Exercises the ZendaRex window end to end from the JUnit thread: each test builds sample PDFs or
 * list files in a temporary folder, picks them through the real file chooser, chooses a scenario
 * and presses Batch Merge, then reads the merged output back with the PDF library. Every touch of
 * a Swing component goes through call or waitFor, so it runs on the event thread, and private
 * fields are reached by name through reflection. start and stop bracket each test with a fresh
 * visible window and a check that no thread threw. Expected page texts come from labels, which
 * rebuilds the label that pdf wrote on each page.
 */
package zendarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives ZendaRex as a user would: Browse, the list buttons, the scenario box and Batch Merge.
 */
public class ZendaRexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ZendaRex app;
    private final AtomicReference<Throwable> edtError = new AtomicReference<>();

    @Before
    public void start() throws Exception {
        // Keeps only the first exception from any thread, the event thread included, so stop can
        // fail the test even when the failing code ran inside a listener.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> edtError.compareAndSet(null, e));
        set(null, "collectedCount", 0); // one program per JVM: the entry count is static
        // The window is built and shown on the event thread; app is the instance that every
        // reflective field read below refers to.
        app = call(() -> {
            ZendaRex z = new ZendaRex();
            z.setVisible(true);
            return z;
        });
    }

    @After
    public void stop() throws Exception {
        // Disposes every window, dialogs and chooser included, so no modal window or leftover
        // frame is seen by the next test's window scans.
        call(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        // Checked after disposal so that an exception thrown while windows close also fails the
        // test.
        assertNull("exception on the event thread", edtError.get());
    }

    // ---- one test per job ----

    @Test
    public void startShowsTheMainWindow() throws Exception {
        ZendaRex.main(new String[0]);
        // main builds its own frame, so the wait looks for a showing ZendaRex other than app.
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f != app && f instanceof ZendaRex && f.isShowing()));
        assertEquals("Brows", this.<AbstractButton>get(app, "jButton1").getText());
        // Batch Merge starts disabled, before any file has been chosen.
        assertFalse(this.<AbstractButton>get(app, "jButton5").isEnabled());
        // Eight scenario entries: pick uses indexes 1 to 7, and index 0 is used by the date-range
        // test.
        assertEquals(8, this.<JComboBox<?>>get(app, "jComboBox1").getItemCount());
        assertTrue(this.<JLabel>get(app, "jLabel4").getIcon().getIconWidth() > 0);
    }

    @Test
    public void browseListsEveryPdfOfTheFolder() throws Exception {
        // Two PDFs share a prefix, one has an upper-case extension and one file is not a PDF; only
        // the three PDFs are expected, so the extension test ignores case.
        File dir = tmp.newFolder("docs");
        File a = pdf(dir, "report.a.pdf", 1);
        pdf(dir, "report.b.pdf", 1);
        pdf(dir, "upper.PDF", 1);
        new File(dir, "notes.txt").createNewFile();
        browse(a, null);
        List<String> names = new ArrayList<>();
        for (String p : listed()) {
            names.add(new File(p).getName());
        }
        // The order the program lists them in is not asserted here, so both sides are compared
        // sorted.
        names.sort(null);
        assertEquals(Arrays.asList("report.a.pdf", "report.b.pdf", "upper.PDF"), names);
        // After choosing a file the text field shows its folder, not the file.
        assertEquals(dir.getPath(), this.<JTextField>get(app, "jTextField1").getText());
    }

    @Test
    public void browseReadsTheLinesOfATextFile() throws Exception {
        // Under the "txt file" filter each line of the chosen text file becomes an entry as
        // written; these paths need not exist for listing.
        File txt = list("/x/b.pdf", "/y/a.pdf");
        browse(txt, "txt file");
        assertEquals(Arrays.asList("/x/b.pdf", "/y/a.pdf"), listed());
    }

    @Test
    public void cancelDisablesMergeAndKeepsTheEntries() throws Exception {
        File a = pdf(tmp.getRoot(), "a.pdf", 1);
        pdf(tmp.getRoot(), "b.pdf", 1);
        browse(a, null);
        List<String> before = listed();
        // A scenario and a selection are set first so the test can see that cancel resets them.
        pick(1);
        call(() -> {
            this.<JList<?>>get(app, "jList1").setSelectedIndex(0);
            return null;
        });
        openChooser();
        call(() -> {
            this.<JFileChooser>get(app, "jFileChooser1").cancelSelection();
            return null;
        });
        waitFor(() -> !this.<JFileChooser>get(app, "jFileChooser1").isShowing());
        // After cancel, merge is disabled and the selection cleared, while the list still holds
        // what the earlier browse loaded.
        assertFalse(this.<AbstractButton>get(app, "jButton5").isEnabled());
        assertEquals(-1, this.<JList<?>>get(app, "jList1").getSelectedIndex());
        assertEquals(before, listed());
    }

    @Test
    public void removeDropsTheSelectedEntry() throws Exception {
        List<String> l = listThree();
        press("jButton2", 1);
        assertEquals(Arrays.asList(l.get(0), l.get(2)), listed());
        // Reading with a null owner reaches a static field; the static entries array must shrink
        // along with the visible list.
        assertEquals(2, this.<Object[]>get(null, "entries").length);
    }

    @Test
    public void moveUpSwapsAndWrapsTheTopToTheBottom() throws Exception {
        List<String> l = listThree();
        // With entries a, b, c and b selected, move up swaps b with a and the selection follows to
        // index 0.
        press("jButton3", 1);
        assertEquals(Arrays.asList(l.get(1), l.get(0), l.get(2)), listed());
        assertEquals(0, this.<JList<?>>get(app, "jList1").getSelectedIndex());
        // Moving up the top entry b sends it to the bottom, giving a, c, b with the selection at
        // index 2.
        press("jButton3", 0);
        assertEquals(Arrays.asList(l.get(0), l.get(2), l.get(1)), listed());
        assertEquals(2, this.<JList<?>>get(app, "jList1").getSelectedIndex());
    }

    @Test
    public void moveDownSwapsAndWrapsTheBottomToTheTop() throws Exception {
        List<String> l = listThree();
        // With c at index 1 after a, c, b, move down swaps it with b and the selection follows to
        // index 2.
        press("jButton4", 1);
        assertEquals(Arrays.asList(l.get(0), l.get(2), l.get(1)), listed());
        assertEquals(2, this.<JList<?>>get(app, "jList1").getSelectedIndex());
        // Moving down the bottom entry b wraps it to the top: b, a, c, selection 0.
        press("jButton4", 2);
        assertEquals(Arrays.asList(l.get(1), l.get(0), l.get(2)), listed());
        assertEquals(0, this.<JList<?>>get(app, "jList1").getSelectedIndex());
    }

    @Test
    public void scenarioOneMergesRunsOfTheSamePrefixWithShiftedBookmarks() throws Exception {
        File dir = tmp.getRoot();
        File a = pdf(dir, "report.a.pdf", 2);
        File b = pdf(dir, "report.b.pdf", 1);
        File s = pdf(dir, "summary.pdf", 1);
        // The three PDFs are listed through a text file so their order is fixed: report.a,
        // report.b, summary.
        browse(list(a.getPath(), b.getPath(), s.getPath()), "txt file");
        pick(1);
        merge();
        // report.a and report.b share the prefix report and merge into report_Batch.pdf; summary
        // stands alone in summary_Batch.pdf.
        File out = new File(dir, "report_Batch.pdf");
        assertEquals(concat(labels(a), labels(b)), texts(out));
        assertEquals(labels(s), texts(new File(dir, "summary_Batch.pdf")));
        List<?> marks = SimpleBookmark.getBookmark(new PdfReader(out.getPath()));
        // report.b's own bookmark pointed to its page 1; after the two pages of report.a it must
        // point to page 3.
        assertEquals("3 Fit", ((Map<?, ?>) marks.get(1)).get("Page"));
    }

    @Test
    public void scenarioTwoMergesRunsOfOneFolder() throws Exception {
        File a = pdf(new File(tmp.getRoot(), "d1"), "a.pdf", 1);
        File b = pdf(new File(tmp.getRoot(), "d1"), "b.pdf", 2);
        File c = pdf(new File(tmp.getRoot(), "d2"), "c.pdf", 1);
        browse(list(a.getPath(), b.getPath(), c.getPath()), "txt file");
        pick(2);
        merge();
        // Output goes into each file's own folder: a and b of d1 merge into d1/_Batch.pdf, c alone
        // into d2/_Batch.pdf.
        assertEquals(concat(labels(a), labels(b)), texts(new File(a.getParentFile(), "_Batch.pdf")));
        assertEquals(labels(c), texts(new File(c.getParentFile(), "_Batch.pdf")));
    }

    @Test
    public void scenarioThreeMergesAllPagesWithAnOutlineEntryPerFile() throws Exception {
        File dir = tmp.newFolder("docs");
        File a = pdf(dir, "report.a.pdf", 3);
        pdf(dir, "report.b.pdf", 2);
        pdf(dir, "summary.pdf", 1);
        browse(a, null);
        // Expectations follow the order the program listed the folder in, since that is the order
        // the merge uses.
        List<String> expected = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String p : listed()) {
            // Each outline entry is the file name without .pdf plus the merged page it starts on:
            // report.a at 1, report.b at 4 after three pages, summary at 6 after two more.
            entries.add(new File(p).getName().replace(".pdf", "") + " " + (expected.size() + 1));
            expected.addAll(labels(new File(p)));
        }
        pick(3);
        merge();
        File out = new File(dir, "Batch_1.pdf");
        assertEquals(expected, texts(out));
        List<String> marks = new ArrayList<>();
        for (Object m : SimpleBookmark.getBookmark(new PdfReader(out.getPath()))) {
            Map<?, ?> mark = (Map<?, ?>) m;
            // Page values look like "4 Fit"; only the page number before the space is compared.
            marks.add(mark.get("Title") + " " + String.valueOf(mark.get("Page")).split(" ")[0]);
        }
        assertEquals(entries, marks);
        // The main window must still be up after the job finishes.
        assertTrue(app.isShowing());
    }

    @Test
    public void scenarioFourGroupsFilesByNameIntoFolders() throws Exception {
        File a1 = pdf(new File(tmp.getRoot(), "d1"), "a.pdf", 1);
        File b = pdf(new File(tmp.getRoot(), "d2"), "b.pdf", 1);
        File a2 = pdf(new File(tmp.getRoot(), "d2"), "a.pdf", 2);
        browse(list(a1.getPath(), b.getPath(), a2.getPath()), "txt file");
        pick(4);
        merge();
        // Files are grouped by name: both a.pdf merge, in list order, into a/a.pdf under the
        // folder of the first one, and b into b/b.pdf beside it; the parent folder in each label
        // tells the two a.pdf files apart.
        assertEquals(concat(labels(a1), labels(a2)), texts(new File(a1.getParentFile(), "a/a.pdf")));
        assertEquals(labels(b), texts(new File(b.getParentFile(), "b/b.pdf")));
    }

    @Test
    public void scenarioFiveMergesOldestFirst() throws Exception {
        File dir = tmp.newFolder("docs");
        File a = pdf(dir, "a.pdf", 1);
        File b = pdf(dir, "b.pdf", 2);
        File c = pdf(dir, "c.pdf", 1);
        // Only the order of these times matters: b is oldest, then c, then a, the reverse of the
        // file names.
        a.setLastModified(3000000000000L);
        b.setLastModified(1000000000000L);
        c.setLastModified(2000000000000L);
        browse(a, null);
        pick(5);
        merge();
        // The single output is named by a four-digit group and five two-digit groups joined by
        // underscores, then _Batch.pdf.
        assertEquals(concat(labels(b), labels(c), labels(a)), texts(output(dir, "\\d{4}(_\\d\\d){5}_Batch\\.pdf")));
    }

    @Test
    public void scenarioSixMergesOnlyTheTypedRangeOldestFirst() throws Exception {
        File dir = tmp.newFolder("docs");
        File old = pdf(dir, "old.pdf", 1);
        File mid1 = pdf(dir, "mid1.pdf", 1);
        File mid2 = pdf(dir, "mid2.pdf", 2);
        pdf(dir, "new.pdf", 1);
        // old falls before the typed range and mid1 and mid2 inside it; new.pdf keeps the time it
        // was written.
        old.setLastModified(time("2023-06-01 12:00:00"));
        mid1.setLastModified(time("2024-05-01 12:00:00"));
        mid2.setLastModified(time("2024-03-01 12:00:00"));
        browse(old, null);
        // Index 6 opens the date dialog instead of picking a merge directly.
        openDateDialog();
        click("jTextField2");
        type("jTextField2", "2024-02-01 00:00:00");
        type("jTextField3", "2025-01-01 00:00:00");
        // OK accepts the range; merge becomes enabled only once the dialog has been accepted.
        press("jButton9", -1);
        waitFor(() -> this.<AbstractButton>get(app, "jButton5").isEnabled());
        merge();
        File out = output(dir, "\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_Batch\\.pdf");
        // Only files inside the range are merged, oldest first: mid2 (March) before mid1 (May).
        assertEquals(concat(labels(mid2), labels(mid1)), texts(out));
    }

    @Test
    public void scenarioSevenMergesInListOrderUnderAFreeName() throws Exception {
        File dir = tmp.newFolder("docs");
        PdfDictionary perms = new PdfDictionary();
        perms.put(ZendaRex.UR3, new PdfDictionary());
        // The first file carries usage rights, so the merge must still work on a PDF that has a
        // Perms dictionary.
        File a = pdf(dir, "a.pdf", 2, perms);
        pdf(dir, "b.pdf", 1);
        browse(a, null);
        // An empty Batch_1.pdf already exists, so the next free name, as UtilJob.makeName would
        // pick it, is Batch_2.pdf.
        File taken = new File(dir, "Batch_1.pdf");
        taken.createNewFile();
        List<String> expected = new ArrayList<>();
        for (String p : listed()) {
            expected.addAll(labels(new File(p)));
        }
        pick(7);
        merge();
        assertEquals(expected, texts(new File(dir, "Batch_2.pdf")));
        // The taken name must stay untouched, still empty.
        assertEquals(0, taken.length());
    }

    @Test
    public void waitDialogTurnsIntoAGreenClose() throws Exception {
        browse(pdf(tmp.getRoot(), "a.pdf", 1), null);
        pick(5);
        // The click and the first checks run in one event-thread task, so the wait dialog must
        // already be showing with its button disabled when doClick returns.
        AbstractButton close = call(() -> {
            this.<AbstractButton>get(app, "jButton5").doClick();
            // jLabel1 and jButton7 are static fields, read with a null owner.
            assertTrue(this.<JLabel>get(null, "jLabel1").getText().contains("Please wait"));
            AbstractButton b = get(null, "jButton7");
            assertFalse(b.isEnabled());
            return b;
        });
        waitFor(() -> this.<JLabel>get(null, "jLabel1").getText().contains("Job's Done!"));
        assertTrue(this.<JLabel>get(null, "jLabel1").getText().contains("Please Close!"));
        assertEquals("Close", close.getText());
        assertTrue(close.isEnabled());
        // When the job ends the same button becomes an enabled green Close.
        assertEquals(Color.GREEN, close.getBackground());
    }

    @Test
    public void removeUsageRightsDropsUr3AndTheEmptyPerms() throws Exception {
        PdfDictionary perms = new PdfDictionary();
        perms.put(ZendaRex.UR3, new PdfDictionary());
        PdfReader r = new PdfReader(pdf(tmp.getRoot(), "a.pdf", 1, perms).getPath());
        app.removeUsageRights(r);
        // Perms that held only UR3 is removed from the catalog as a whole, not left empty.
        assertNull(r.getCatalog().get(ZendaRex.PERMS));
    }

    // ---- rules, branches and error paths ----

    @Test
    public void removeUsageRightsReadsAnIndirectPerms() throws Exception {
        File f = new File(tmp.getRoot(), "a.pdf");
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        PdfDictionary perms = new PdfDictionary();
        perms.put(ZendaRex.UR3, new PdfDictionary());
        d.open();
        // Perms is stored as an indirect object, so the removal has to follow the reference to
        // find UR3.
        w.getExtraCatalog().put(ZendaRex.PERMS, w.addToBody(perms).getIndirectReference());
        d.add(new Paragraph("a"));
        d.close();
        PdfReader r = new PdfReader(f.getPath());
        app.removeUsageRights(r);
        assertNull(r.getCatalog().get(ZendaRex.PERMS));
    }

    @Test
    public void removeUsageRightsKeepsPermsWithOtherKeys() throws Exception {
        PdfDictionary perms = new PdfDictionary();
        perms.put(ZendaRex.UR, new PdfDictionary());
        perms.put(PdfName.DOCMDP, new PdfDictionary());
        PdfReader r = new PdfReader(pdf(tmp.getRoot(), "a.pdf", 1, perms).getPath());
        app.removeUsageRights(r);
        PdfDictionary left = r.getCatalog().getAsDict(ZendaRex.PERMS);
        // UR is removed but Perms stays because DocMDP is still in it.
        assertEquals(1, left.size());
        assertTrue(left.contains(PdfName.DOCMDP));
    }

    @Test
    public void scenarioThreeReportsTooFewFilesAndABadPdf() throws Exception {
        browse(pdf(tmp.newFolder("one"), "a.pdf", 1), null);
        pick(3);
        // With a one-file folder, scenario three refuses and reports through a message dialog.
        press("jButton5", -1);
        assertEquals("Where are your files?!", dismissMessage());
        File bad = new File(tmp.newFolder("bad"), "bad.pdf");
        try (FileWriter w = new FileWriter(bad)) {
            w.write("no pdf here");
        }
        browse(bad, null);
        press("jButton5", -1);
        String message = dismissMessage();
        // The message starts with the PDF library's own error text, and the job still ends with
        // the done label.
        assertTrue(message, message.startsWith("PDF header signature not found."));
        waitFor(() -> this.<JLabel>get(null, "jLabel1").getText().contains("Job's Done!"));
    }

    @Test
    public void scenariosReportABadPdfAndCloseWhatWasMerged() throws Exception {
        // Indexed by scenario number; indexes 0 and 3 are unused, and for scenario 4 the pattern
        // names the folder that holds r.a.pdf.
        String[] outputs = {"", "r_Batch\\.pdf", "_Batch\\.pdf", "", "r\\.a",
            "\\d{4}(_\\d\\d){5}_Batch\\.pdf", "\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d_Batch\\.pdf", "Batch_1\\.pdf"};
        for (int s : new int[] {1, 2, 4, 5, 6, 7}) {
            if (s > 1) {
                // Each further scenario gets a fresh window and entry count from start; the
                // earlier windows stay open until stop disposes them all.
                start();
            }
            File dir = tmp.newFolder("s" + s);
            File good = pdf(dir, "r.a.pdf", 1);
            File bad = new File(dir, "r.b.pdf");
            File txt = new File(dir, "list.txt");
            try (FileWriter w = new FileWriter(bad); FileWriter l = new FileWriter(txt)) {
                w.write("no pdf here");
                l.write(good + "\n" + bad + "\n");
            }
            // The bad file is one second newer, so in the oldest-first scenarios the good file
            // still comes first.
            bad.setLastModified(good.lastModified() + 1000);
            browse(txt, "txt file");
            if (s == 6) {
                set(app, "endDate", Long.MAX_VALUE);
                openDateDialog();
                press("jButton10", -1);
                waitFor(() -> this.<AbstractButton>get(app, "jButton5").isEnabled());
            } else {
                pick(s);
            }
            press("jButton5", -1);
            String message = dismissMessage();
            assertTrue(s + ": " + message, message.startsWith("PDF header signature not found."));
            waitFor(() -> this.<JLabel>get(null, "jLabel1").getText().contains("Job's Done!"));
            // Even after the failure, whatever was merged before it is closed properly and holds
            // exactly the good file's pages.
            File out = s == 4 ? new File(output(dir, outputs[s]), "r.a.pdf") : output(dir, outputs[s]);
            assertEquals(labels(good), texts(out));
        }
    }

    @Test
    public void dateKeysRefuseImpossibleDates() throws Exception {
        browse(pdf(tmp.getRoot(), "a.pdf", 1), null);
        openDateDialog();
        // A year after the current one cannot be typed, so the dash after it is refused.
        String nextYear = String.valueOf(java.time.Year.now().getValue() + 1);
        String[][] refused = {
            {nextYear + "-", nextYear},
            {"2024-02-3", "2024-02-"},
            {"2024-04-31", "2024-04-3"},
            {"2024-04-01 25", "2024-04-01 2"},
        };
        // Each refused text is the typed text minus its last character, which holds only if the
        // click empties the field before typing.
        for (String[] r : refused) {
            click("jTextField2");
            type("jTextField2", r[0]);
            assertEquals(r[1], this.<JTextField>get(app, "jTextField2").getText());
        }
        // A refused key turns the field red.
        assertEquals(Color.red, this.<JTextField>get(app, "jTextField2").getBackground());
        click("jTextField2");
        type("jTextField2", "2024-02-01 00:00:00");
        // An end year before the begin year of 2024 is refused when its dash is typed.
        type("jTextField3", "2023-");
        assertEquals("2023", this.<JTextField>get(app, "jTextField3").getText());
        assertEquals(Color.red, this.<JTextField>get(app, "jTextField3").getBackground());
        // X closes the dialog so stop finds no modal window left.
        press("jButton10", -1);
    }

    @Test
    public void okRefusesMalformedTextAndXKeepsTheRangeThatMergesNothing() throws Exception {
        File a = pdf(tmp.getRoot(), "a.pdf", 1);
        File b = pdf(tmp.getRoot(), "b.pdf", 1);
        // The middle line names a file that does not exist; only the two PDFs must remain listed.
        browse(list(a.getPath(), new File(tmp.getRoot(), "notes.txt").getPath(), b.getPath()), "txt file");
        openDateDialog();
        press("jButton10", -1);
        waitFor(() -> !this.<JDialog>get(app, "jDialog1").isShowing());
        // Closing with X without typing leaves both range ends at 0.
        assertEquals(0L, (long) get(app, "beginDate"));
        assertEquals(0L, (long) get(app, "endDate"));
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), listed());
        // The box is moved off index 6 before the dialog is opened again.
        pick(0);
        openDateDialog();
        // OK with both fields empty marks them red and keeps the dialog open.
        press("jButton9", -1);
        assertEquals(Color.red, this.<JTextField>get(app, "jTextField2").getBackground());
        assertEquals(Color.red, this.<JTextField>get(app, "jTextField3").getBackground());
        assertTrue(this.<JDialog>get(app, "jDialog1").isShowing());
        press("jButton10", -1);
        waitFor(() -> this.<AbstractButton>get(app, "jButton5").isEnabled());
        merge();
        // The kept range of 0 to 0 matches no file, so no _Batch output may appear.
        assertEquals(0, tmp.getRoot().list((d, n) -> n.endsWith("_Batch.pdf")).length);
    }

    @Test
    public void utilJobPathRules() {
        // Mixed separators: the last of '/' or '\' splits off the name.
        assertEquals("report.a", UtilJob.reExt("x/y\\report.a.pdf"));
        assertEquals("notes", UtilJob.reExt("x/y/notes"));
        assertEquals("x/y/report", UtilJob.reExt2("x/y/report.pdf"));
        assertEquals("x\\my.docs\\", UtilJob.reExt2("x\\my.docs\\"));
    }

    // ---- helpers ----

    private static <T> T call(Callable<T> c) throws Exception {
        // Result and error are carried out of the event-thread task because invokeAndWait cannot
        // return a value.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                // Any Exception is rethrown on the test thread below; an Error such as a failed
                // assert inside c reaches the caller wrapped by invokeAndWait instead.
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    private static Field field(String name) throws Exception {
        // Only fields declared in ZendaRex itself are found, not inherited ones.
        Field f = ZendaRex.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(Object owner, String name) {
        try {
            // A null owner reads a static field.
            return (T) field(name).get(owner);
        } catch (Exception e) {
            // Wrapped as an AssertionError so get can be used in lambdas without a throws clause.
            throw new AssertionError(e);
        }
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        field(name).set(owner, value);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition on the event thread every 50 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!call(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Presses Browse and waits for the chooser. */
    private void openChooser() throws Exception {
        AbstractButton browse = get(app, "jButton1");
        // The chooser is modal, so the click is queued with invokeLater; calling it through call
        // would block until the chooser closed.
        SwingUtilities.invokeLater(browse::doClick);
        waitFor(() -> this.<JFileChooser>get(app, "jFileChooser1").isShowing());
    }

    /** Browse, pick the file (under the filter so described, if any), Open. */
    private void browse(File file, String filter) throws Exception {
        openChooser();
        JFileChooser chooser = get(app, "jFileChooser1");
        call(() -> {
            // A null filter equals no description, so the default filter stays.
            for (FileFilter f : chooser.getChoosableFileFilters()) {
                if (f.getDescription().equals(filter)) {
                    chooser.setFileFilter(f);
                }
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        waitFor(() -> !chooser.isShowing());
        // An empty task waits for events already queued by the approve handler to finish before
        // the test reads the results.
        call(() -> null);
    }

    private List<String> listed() throws Exception {
        return call(() -> {
            ListModel<?> m = this.<JList<?>>get(app, "jList1").getModel();
            List<String> l = new ArrayList<>();
            for (int i = 0; i < m.getSize(); i++) {
                // Entries are compared by their toString, which the assertions treat as the path.
                l.add(m.getElementAt(i).toString());
            }
            return l;
        });
    }

    private List<String> listThree() throws Exception {
        File a = pdf(tmp.getRoot(), "a.pdf", 1);
        pdf(tmp.getRoot(), "b.pdf", 1);
        pdf(tmp.getRoot(), "c.pdf", 1);
        browse(a, null);
        return listed();
    }

    /** Selects the list entry at index (none when negative) and presses the named button. */
    private void press(String button, int index) throws Exception {
        call(() -> {
            // A negative index leaves the current selection as it is.
            if (index >= 0) {
                this.<JList<?>>get(app, "jList1").setSelectedIndex(index);
            }
            this.<AbstractButton>get(app, button).doClick();
            return null;
        });
    }

    private void pick(int scenario) throws Exception {
        call(() -> {
            this.<JComboBox<?>>get(app, "jComboBox1").setSelectedIndex(scenario);
            return null;
        });
    }

    private void merge() throws Exception {
        press("jButton5", -1);
        waitFor(() -> this.<JLabel>get(null, "jLabel1").getText().contains("Job's Done!"));
    }

    private void openDateDialog() throws Exception {
        // Selecting index 6 shows a modal dialog, so it is queued rather than waited on; the field
        // is null until the dialog has been built.
        SwingUtilities.invokeLater(() -> this.<JComboBox<?>>get(app, "jComboBox1").setSelectedIndex(6));
        waitFor(() -> this.<JDialog>get(app, "jDialog1") != null && this.<JDialog>get(app, "jDialog1").isShowing());
    }

    private void click(String name) throws Exception {
        call(() -> {
            Component c = get(app, name);
            // A single click at (5, 5) is sent straight to the field, without a real mouse.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            return null;
        });
    }

    private void type(String name, String text) throws Exception {
        call(() -> {
            Component c = get(app, name);
            for (char ch : text.toCharArray()) {
                // One KEY_TYPED event per character, so the field's key handling sees each
                // character and can refuse it.
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
            }
            return null;
        });
    }

    /** Waits for the message dialog, closes it and returns its text. */
    private static String dismissMessage() throws Exception {
        Callable<JOptionPane> pane = () -> {
            // The message dialog is found as a showing JDialog whose first content component is a
            // JOptionPane.
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return null;
        };
        waitFor(() -> pane.call() != null);
        return call(() -> {
            JOptionPane p = pane.call();
            // Disposing the window ends the modal showMessageDialog call, letting the code that
            // showed it continue.
            SwingUtilities.getWindowAncestor(p).dispose();
            return String.valueOf(p.getMessage());
        });
    }

    private File list(String... lines) throws Exception {
        // Each call makes a new temporary file, one path per line ending in a newline.
        File f = tmp.newFile();
        try (FileWriter w = new FileWriter(f)) {
            for (String l : lines) {
                w.write(l + "\n");
            }
        }
        return f;
    }

    private static File pdf(File dir, String name, int pages) throws Exception {
        return pdf(dir, name, pages, null);
    }

    /** A PDF of the given pages, each with its label, and a bookmark to page 1. */
    private static File pdf(File dir, String name, int pages, PdfDictionary perms) throws Exception {
        // Creates missing folders, so tests can place files in d1 or d2 directly.
        dir.mkdirs();
        File f = new File(dir, name);
        Document d = new Document();
        PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
        if (perms != null) {
            // Usage rights, if given, go straight into the catalog under Perms.
            w.getExtraCatalog().put(ZendaRex.PERMS, perms);
        }
        d.open();
        // One outline entry, titled with the file name, points to the first page; scenario one
        // checks how it moves after merging.
        new PdfOutline(w.getRootOutline(), new PdfDestination(PdfDestination.FIT), name);
        for (String label : labels(f, pages)) {
            d.newPage();
            d.add(new Paragraph(label));
        }
        d.close();
        return f;
    }

    private static List<String> labels(File f, int pages) {
        List<String> l = new ArrayList<>();
        for (int i = 1; i <= pages; i++) {
            // The label holds the parent folder's name too, so same-named files in different
            // folders have different pages.
            l.add(f.getParentFile().getName() + " " + f.getName() + " page " + i);
        }
        return l;
    }

    /** The labels of the pages the file holds. */
    private static List<String> labels(File f) throws Exception {
        // Counts the pages actually in the file rather than trusting a number passed in.
        return labels(f, new PdfReader(f.getPath()).getNumberOfPages());
    }

    private static List<String> texts(File f) throws Exception {
        PdfReader r = new PdfReader(f.getPath());
        List<String> l = new ArrayList<>();
        for (int i = 1; i <= r.getNumberOfPages(); i++) {
            // Trimmed so the comparison ignores whitespace the text extraction adds around a page.
            l.add(new PdfTextExtractor(r).getTextFromPage(i).trim());
        }
        return l;
    }

    @SafeVarargs
    private static List<String> concat(List<String>... parts) {
        List<String> l = new ArrayList<>();
        for (List<String> p : parts) {
            l.addAll(p);
        }
        return l;
    }

    private static File output(File dir, String pattern) {
        // Matches files and folders alike and asserts exactly one hit; scenario four uses it to
        // find a folder.
        File[] found = dir.listFiles((d, n) -> n.matches(pattern));
        assertEquals(1, found.length);
        return found[0];
    }

    private static long time(String text) throws Exception {
        // Parsed in the default time zone, so the times set on files and the typed range use the
        // same zone.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
    }
}
