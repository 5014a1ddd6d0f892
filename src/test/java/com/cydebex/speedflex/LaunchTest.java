/*
 * Covers the start from SpeedFlexSplash. The first test launches MeterActivity and checks that OUI
 * data was parsed into results.db, that the run-test tab is shown, and that agreeing on the
 * privacy dialog closes it and sets kAnalyticsFlag. A second splash then hands over to
 * MeterActivity without requesting a permission. The other test holds background tasks in a paused
 * executor, so back is pressed before the parsing runs, and checks that nothing is started and no
 * vendor is stored.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.widget.Button;
import android.widget.TextView;

import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.iplookup.ArpInfo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherStartParsesOuiAndOpensRunTestTabWithPrivacyDialog() throws Exception {
        MeterActivity meter = launch();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(meter.getDatabasePath("results.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // The parsed oui table must hold 75 entries for the vendor in the query.
        Cursor rows = db.rawQuery("select count(*) from oui where vendor = 'Ruckus Wireless'", null);
        rows.moveToFirst();
        assertEquals(75, rows.getInt(0));
        rows.close();
        db.close();

        FragmentTabHost tabs = (FragmentTabHost) meter.findViewById(android.R.id.tabhost);
        // The activity opens on tab_2, which holds a RunTestTab and sets the title to "Run Test".
        assertEquals("tab_2", tabs.getCurrentTabTag());
        assertTrue(tab(meter, "tab_2") instanceof RunTestTab);
        assertEquals("Run Test", ((TextView) meter.findViewById(R.id.tv_title)).getText().toString());

        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(privacy);
        assertTrue(privacy.isShowing());
        ((Button) privacy.findViewById(R.id.agree)).performClick();
        // Agreeing closes the dialog and stores true under kAnalyticsFlag.
        assertFalse(privacy.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(meter).getBoolean("kAnalyticsFlag", false));

        // later launches go straight on without asking for permissions again
        final SpeedFlexSplash again = startSplash();
        waitFor("the second splash to hand over", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        // The second splash requests no permission and starts MeterActivity next.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(MeterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheSplashCancelsTheParsing() throws Exception {
        // background tasks wait until the test lets them run, so back comes before the parsing
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks go to the paused executor and do not run until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            SpeedFlexSplash splash = startSplash();
            splash.onBackPressed();
            // The parsing runs only here, after back was pressed; afterwards no activity is
            // started and no vendor is stored.
            background.runAll();
            settle(200);
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getLastRequestedPermission());
            assertNull(shadowOf(splash).getNextStartedActivity());
            ArpInfo vendorsAp = new ArpInfo();
            vendorsAp.setOui("60:D0:2C");
            assertTrue(TestResultDataSource.getDataSource(splash).getVendor(vendorsAp).isEmpty());
        } finally {
            // reset puts the default executor back for later tests, and the data source opened for
            // the check is closed.
            ShadowPausedAsyncTask.reset();
            TestResultDataSource.getDataSource(context()).close();
        }
    }
}
