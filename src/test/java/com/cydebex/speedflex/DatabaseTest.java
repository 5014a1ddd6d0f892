/*
 * Checks TestResultDataSource against results.db. Older layouts written by oldDatabase are
 * upgraded when the source is opened, and their rows are read back as combined runs. oldDatabase
 * builds a test table from COLUMNS plus a tail for one version and stamps that version, so open
 * starts from that version. The data field keeps the source that open returns, so the After method
 * closes it. The last test starts from a fresh database and creates, pairs, renames and deletes
 * rows.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cydebex.speedflex.database.TestDB;
import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.helpers.BaseResultDTO;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.iplookup.ArpInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class DatabaseTest extends AppTestBase {

    /**
     * Columns shared by every old layout; each layout string adds its own tail, which is why those
     * strings begin with a comma.
     */
    private static final String COLUMNS = "_id integer primary key autoincrement, name text not null, host text not null, "
            + "dest text not null, link text not null, protocol text not null, function text not null, rssi text not null, "
            + "sdkspeed text not null, frequency text not null, pktloss text not null, latitude text not null, "
            + "longitude text not null, path text not null, bandwidth text not null, imagepath text not null, "
            + "wifichannel text, imagecolour text not null";

    private TestResultDataSource data;

    /** A results.db of an older version, with the given layout and rows. */
    private static void oldDatabase(int version, String layout, String... rows) {
        File path = context().getDatabasePath("results.db");
        // The databases directory may not exist yet in a fresh test run.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table test(" + COLUMNS + layout + ")");
        for (String row : rows) {
            old.execSQL("insert into test values(" + row + ")");
        }
        // The stamped version is the one open starts from, so the upgrade runs from that version.
        old.setVersion(version);
        old.close();
    }

    private TestResultDataSource open() {
        data = TestResultDataSource.getDataSource(context());
        data.open();
        return data;
    }

    @After
    public void closeDatabase() {
        if (data != null) {
            data.close();
        }
    }

    @SuppressWarnings("unchecked")
    private List<CombinedTestResultDTO> runs() {
        return (List<CombinedTestResultDTO>) data.getAllCombinedEntries();
    }

    @Test
    public void oldestLayoutIsRebuiltAndItsRunsReadBackAsReports() throws Exception {
        // The format slots are link, speed, date and time; this layout keeps date as MMddyyyy text
        // and time as HH_mm_ss text.
        String common = "'Report ', '127.0.0.2', '127.0.0.1', '%s', 'tcp', 'zap', '-60', '72.0', '2437', '1', '1.5', "
                + "'2.5', '/x/output.txt', '%s', '', '6', 'one', '%s', '%s'";
        oldDatabase(3, ", date text, time text",
                "1, " + String.format(common, "Downlink", "40.50", "03142026", "10_20_30"),
                "2, " + String.format(common, "Uplink", "12.25", "03142026", "10_20_30"),
                "3, " + String.format(common, "Downlink", "8.00", "03152026", "09_00_00"));
        open();

        List<CombinedTestResultDTO> runs = runs();
        // Rows 1 and 2 share a date and time and merge into one run; row 3 is its own run, giving
        // 2.
        assertEquals(2, runs.size());
        // The date and time texts are joined and parsed with MMddyyyyHH_mm_ss to get the expected
        // test_time; the run is then picked by that time, because the list order is not asserted.
        long time = new SimpleDateFormat("MMddyyyyHH_mm_ss", Locale.ENGLISH).parse("0314202610_20_30").getTime();
        CombinedTestResultDTO both = runs.get(0).getTest_time() == time ? runs.get(0) : runs.get(1);
        assertEquals(time, both.getTest_time());
        // getAvgSignalStrength returns what was stored in the bandwidth column: 40.50 for the
        // downlink row and 12.25 for the uplink row.
        assertEquals("40.50", both.getDownlinkDTO().getAvgSignalStrength());
        assertEquals("12.25", both.getUplinkDTO().getAvgSignalStrength());
        // The latitude column held the text '1.5' and is read back as a double.
        assertEquals(1.5, both.getUplinkDTO().getLatitude(), 0);
        ArpInfo ap = new ArpInfo();
        ap.setOui("60:d0:2c");
        // No vendor is found, as nothing in this test has filled the oui table.
        assertTrue(data.getVendor(ap).isEmpty());
    }

    @Test
    public void layoutWithoutTestIdsGetsTheRowsNumbered() {
        String row = ", 'Report ', '127.0.0.2', '127.0.0.1', 'Downlink', 'udp', 'zap', '-60', '72.0', '2437', '0', '0', "
                + "'0', '/x/o.txt', '9.00', '', '6', 'one', ";
        // Version 8 has test_time, duration, edited and percentile but no test id; the third row
        // is marked edited.
        oldDatabase(8, ", test_time INTEGER, duration integer, edited INTEGER DEFAULT 0, percentile text",
                "1" + row + "100, 10, 0, null", "2" + row + "200, 10, 0, null", "3" + row + "300, 10, 1, null");
        open();
        // The upgrade numbers the three rows, so the last test id is 3.
        assertEquals(3, data.getLastID());
        List<BaseResultDTO> entries = data.getAllEntries();
        // Unedited rows get their number added to "Report ", while the edited third row keeps its
        // name as it was.
        assertEquals("Report 1", entries.get(0).getName());
        assertEquals("Report 2", entries.get(1).getName());
        assertEquals("Report ", entries.get(2).getName());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("results.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        TestDB schema = new TestDB(context());
        // After the upgrade the table has a test_id column and no date column.
        assertTrue(schema.isColumnExists(db, "test", "_id"));
        assertTrue(schema.isColumnExists(db, "test", "test_id"));
        assertFalse(schema.isColumnExists(db, "test", "date"));
        db.close();
    }

    @Test
    public void rowsOfOneRunArePairedRenamedAndDeleted() throws Exception {
        open();
        // An empty database reports 0 as its last id.
        assertEquals(0, data.getLastID());
        TestResultDTO down = run(1, T0, "Downlink", "50.00", "127.0.0.1", "127.0.0.2");
        // The result file is created, so its removal by deleteEntry can be checked.
        new File(down.getFilepath()).createNewFile();
        data.createEntry(down);
        // Sharing test id 1 pairs this uplink row with the downlink row; run 2 has only an uplink.
        data.createEntry(run(1, T0, "Uplink", "20.00", "127.0.0.2", "127.0.0.1"));
        data.createEntry(run(2, T0 + 1000, "Uplink", "7.00", "127.0.0.2", "127.0.0.1"));
        assertEquals(2, data.getLastID());

        List<CombinedTestResultDTO> runs = runs();
        assertEquals(2, runs.size());
        CombinedTestResultDTO first = runs.get(0);
        assertEquals("50.00", first.getDownlinkDTO().getAvgSignalStrength());
        assertEquals("20.00", first.getUplinkDTO().getAvgSignalStrength());
        assertNull(runs.get(1).getDownlinkDTO());
        assertEquals(1, first.getTestID());
        assertEquals(2, runs.get(1).getTestID());

        int id = first.getDownlinkDTO().get_ID();
        assertTrue(data.updateTitle(id, "Lab AP"));
        // A null title is refused with false, and the name set before stays.
        assertFalse(data.updateTitle(id, null));
        assertEquals("Lab AP", data.getEntry(id).getName());
        // Renaming changes only the row with that id; the uplink row of the same run keeps "Report
        // 1".
        assertEquals("Report 1", data.getEntry(first.getUplinkDTO().get_ID()).getName());

        // Deleting removes the row and the file at its path; a second delete returns false because
        // the row is gone.
        assertTrue(data.deleteEntry(id));
        assertFalse(new File(down.getFilepath()).exists());
        assertFalse(data.deleteEntry(id));
        // Run 1 is still listed, now holding only its uplink.
        assertNull(runs().get(0).getDownlinkDTO());
        assertNotNull(runs().get(0).getUplinkDTO());
    }
}
