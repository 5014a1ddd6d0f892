/*
 * Drives the reports tab end to end to check that chosen runs are written out and then mailed or
 * printed. allReportsChosen opens the tab with every run selected, and openFormats then opens the
 * format dialog. The tests click through that dialog and poll with waitFor until one of three
 * things appears: the started chooser intent, the job captured by RecordingPrintManager, or an
 * error toast. Report files are read back from the external storage root by fixed names such as
 * report.csv and pdfreport.pdf. The last test blocks the CSV path and holds the AsyncTask
 * executor, to show that a failed or abandoned export never starts a mail chooser.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cydebex.speedflex.adapter.ReportFormatListAdaptor;
import com.cydebex.speedflex.database.TestResultDataSource;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MailPrintJobTest extends AppTestBase {

    /**
     * Reads the whole named file from the external storage root as UTF-8 text. Files.readAllBytes
     * throws if the export did not create the file, so a missing report fails the test at this
     * call.
     */
    static String text(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath()), "UTF-8");
    }

    /** Opens the reports tab with every run selected for mail. */
    static View allReportsChosen(MeterActivity meter) throws Exception {
        // Edit mode is turned on before select_all is clicked, so that every listed run is marked
        // for the mail button that openFormats clicks next.
        openReports(meter);
        View reports = meter.findViewById(R.id.LinearLayout1);
        reports.findViewById(R.id.edit).performClick();
        reports.findViewById(R.id.select_all).performClick();
        return reports;
    }

    static AlertDialog openFormats(View reports) throws Exception {
        reports.findViewById(R.id.mail_view).performClick();
        // The 100 ms settle lets the click's dialog be shown. The latest alert dialog is only the
        // format chooser if this click produced one.
        settle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chosenFormatsAreWrittenAndMailed() throws Exception {
        MeterActivity meter = launch();
        AlertDialog formats = openFormats(allReportsChosen(meter));
        // Sending with no format ticked must be refused with a toast, before any file is written.
        formats.findViewById(R.id.send_mail_btn).performClick();
        assertTrue(ShadowToast.showedToast(meter.getString(R.string.no_report_format_value_is_selected)));
        ListView choices = (ListView) formats.findViewById(R.id.report_format_lv);
        assertEquals(3, choices.getChildCount());
        // a row reused for another format keeps the choice made on its earlier one
        HashMap<String, Boolean> picked = new HashMap<String, Boolean>();
        picked.put("CSV", true);
        picked.put("PDF", false);
        // The adapter is built over a map the test owns, so the effect of getView on the stored
        // choices can be read straight from picked. Binding position 1 into the view made for
        // position 0 must leave CSV's stored true untouched and show the reused checkbox unticked.
        ReportFormatListAdaptor rows = new ReportFormatListAdaptor(meter, picked);
        View reused = rows.getView(1, rows.getView(0, null, choices), choices);
        assertTrue(picked.get("CSV"));
        assertFalse(((CheckBox) reused.findViewById(R.id.check_box)).isChecked());
        // Ticks every format row so that all three files are written.
        for (int i = 0; i < 3; i++) {
            choices.getChildAt(i).findViewById(R.id.check_box).performClick();
        }
        formats.findViewById(R.id.send_mail_btn).performClick();
        final MeterActivity host = meter;
        final Intent[] chooser = new Intent[1];
        waitFor("the mail intent", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(host).getNextStartedActivity();
                // getNextStartedActivity removes intents in start order, so each poll consumes
                // one. The slot keeps the chooser once found, so a later empty poll cannot erase
                // it.
                chooser[0] = started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : chooser[0];
                return chooser[0] != null;
            }
        });

        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One attachment per ticked format. Each is a content URI of the cached file provider, not
        // a raw file path.
        assertEquals(3, attached.size());
        for (Uri uri : attached) {
            assertEquals("com.cydebex.speedflex.database.CachedFileProvider", uri.getAuthority());
        }

        String[] csv = text("report.csv").split("\n");
        // The header line plus four records.
        assertEquals(5, csv.length);
        // The header splits on ", " into 13 plus 99 fields, so any column added or dropped changes
        // this count.
        assertEquals(13 + 99, csv[0].split(", ").length);
        assertTrue(csv[0].startsWith("Report Name, Source IP -> Destination IP, Date / Time, Throughput"));
        // The first record is Report 3, matching the list's newest-first order. Latitude 12.5
        // comes before longitude 77.25 here, while the KML below writes them longitude-first, as
        // KML coordinates are ordered.
        assertTrue(csv[1], csv[1].matches("\"Report 3\", 127\\.0\\.0\\.6 -> 127\\.0\\.0\\.2, [0-9/]+ [0-9:]+, 5\\.00Mbps, "
                + "5180MHz, zap, 12\\.5, 77\\.25, Uplink, tcp, -51, 144\\.0Mbps, 2%, 10\\.00, 20\\.00, 30\\.00"));
        String kml = text("KML_Google.kml");
        // Splitting on the tag yields one more piece than there are tags, so the minus one counts
        // four placemarks.
        assertEquals(4, kml.split("<Placemark>").length - 1);
        assertTrue(kml.contains("<coordinates>77.25,12.5,0</coordinates>"));
        assertTrue(kml.contains("127.0.0.2 -> 127.0.0.1"));
        assertTrue(kml.contains("127.0.0.1 -> 127.0.0.2"));
        // Placemark descriptions carry throughput with an Mbps suffix, and the signal value -51
        // must never be given that suffix.
        assertTrue(kml, kml.contains("<br/>20.00Mbps, ") && kml.contains("<br/>50.00Mbps, ") && !kml.contains("-51Mbps"));
        // The PDF is only checked by its leading file signature here.
        assertTrue(text("pdfreport.pdf").startsWith("%PDF"));
    }

    @Test
    public void chosenRunIsPrintedThroughThePrintFramework() throws Exception {
        MeterActivity meter = launch();
        ExpandableListView list = openReports(meter);
        View reports = meter.findViewById(R.id.LinearLayout1);
        reports.findViewById(R.id.print_view).performClick();
        // With nothing selected, Print is refused with a toast.
        assertTrue(ShadowToast.showedToast(meter.getString(R.string.print_report_error)));
        reports.findViewById(R.id.edit).performClick();
        settle(100);
        // The third visible row is Report 1 in the default order, which is why the printed page
        // below must carry its title.
        list.getChildAt(2).findViewById(R.id.checkBox).performClick();
        // The field is static and outlives earlier tests, so it is cleared to make the wait detect
        // only this job.
        RecordingPrintManager.jobName = null;
        reports.findViewById(R.id.print_view).performClick();
        waitFor("the print job", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RecordingPrintManager.jobName != null;
            }
        });

        // The job name is the app label joined directly to the report file name, with no
        // separator.
        assertEquals("Acme Meterpdfreport.pdf", RecordingPrintManager.jobName);
        final List<PrintDocumentInfo> laidOut = new ArrayList<PrintDocumentInfo>();
        // Layout is called with null old attributes and null extras, and the callback only records
        // the document info it is given.
        RecordingPrintManager.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut.add(info);
                    }
                }, null);
        assertEquals("pdfreport.pdf", laidOut.get(0).getName());
        File printed = File.createTempFile("printed", ".pdf");
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_WRITE_ONLY);
        // The write callback overrides nothing, so only the bytes in the destination are checked
        // for this first write.
        RecordingPrintManager.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destination,
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                });
        destination.close();
        File pdf = new File(Environment.getExternalStorageDirectory(), "pdfreport.pdf");
        assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("Title: Report 1"));
        // The printed output must equal the report file byte for byte, so the adapter passes the
        // file through unchanged.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(printed.toPath()));

        // a report file that is gone by the time the printer asks for it fails the job
        pdf.delete();
        // Collects failure messages so the test can check that exactly one failure callback fires.
        final List<CharSequence> failures = new ArrayList<CharSequence>();
        destination = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_WRITE_ONLY);
        RecordingPrintManager.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destination,
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        failures.add(error);
                    }
                });
        destination.close();
        assertEquals(1, failures.size());
        // Besides the callback, the user is told with a toast.
        assertTrue(ShadowToast.showedToast(meter.getString(R.string.error_printing)));
    }

    private static void assertNoMail(MeterActivity meter) {
        // Drains every remaining started intent and fails on any chooser, leaving the queue empty
        // for later checks.
        for (Intent started; (started = shadowOf(meter).getNextStartedActivity()) != null;) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
    }

    private static void chooseCsv(View reports) throws Exception {
        AlertDialog formats = openFormats(reports);
        ListView choices = (ListView) formats.findViewById(R.id.report_format_lv);
        // Ticks only the first row, which is CSV in this dialog, and then sends.
        choices.getChildAt(0).findViewById(R.id.check_box).performClick();
        formats.findViewById(R.id.send_mail_btn).performClick();
    }

    @Test
    public void reportFilesThatFailOrAreLeftBehindAreNotMailed() throws Exception {
        MeterActivity meter = launch();
        View reports = allReportsChosen(meter);
        // a folder stands where the CSV file goes
        File blocked = new File(Environment.getExternalStorageDirectory(), "report.csv");
        // The folder is given a child so it is not empty, and writing report.csv over a non-empty
        // folder fails.
        new File(blocked, "kept").mkdirs();
        chooseCsv(reports);
        final String error = meter.getString(R.string.error_occured);
        waitFor("the error message", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(error);
            }
        });
        // After the failed write, no chooser may have been started.
        assertNoMail(meter);

        // the user leaves before the files are written
        new File(blocked, "kept").delete();
        blocked.delete();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work is queued on a paused executor, so the export cannot run until runAll.
        // This lets the activity be destroyed between the Send click and the writing.
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            chooseCsv(reports);
            controller.pause().stop().destroy();
            // Cleared because its activity has now been destroyed.
            controller = null;
            // The queued export runs only now, after the activity is gone, and the settle lets any
            // posted result run before the check.
            background.runAll();
            settle(200);
            assertNoMail(meter);
        } finally {
            // Runs in finally so that the real executor comes back for later tests even if an
            // assertion fails, and the shared data source for this context is closed.
            ShadowPausedAsyncTask.reset();
            TestResultDataSource.getDataSource(context()).close();
        }
    }
}
