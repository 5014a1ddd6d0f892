/*
 * Drives one quick downlink run to completion, then presses the finished-test screen's save,
 * screenshot and share buttons in that order on the same view. Saving is checked through the toast
 * and the database, which must then hold one report with downlink readings. The screenshot is
 * checked through the file written to the screenshot folder and the media-scan broadcast that
 * names it. Share is pressed twice: denied first, when no chooser may start, then granted, when a
 * chooser must wrap a PNG offered by content URI.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.utils.Constants;
import com.cydebex.speedflex.utils.MpermissionManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SaveShareJobTest extends AppTestBase {

    @Test
    public void resultIsSavedScreenshottedAndShared() throws Exception {
        MeterActivity meter = launch();
        RunTestTab runTab = quickRun(meter, "Downlink");
        View screen = runTab.getView();

        tap(screen.findViewById(R.id.testCompleteSave));
        assertTrue(ShadowToast.showedToast(meter.getString(R.string.report_saved)));
        @SuppressWarnings("unchecked")
        List<CombinedTestResultDTO> runs = (List<CombinedTestResultDTO>) TestResultDataSource.getDataSource(meter)
                .getAllCombinedEntries();
        // Exactly one saved run is expected, so the database must hold nothing from earlier runs;
        // 5180 MHz is Wi-Fi channel 36 in the 5 GHz band, so the two stored strings agree.
        assertEquals(1, runs.size());
        assertEquals("Report 1", runs.get(0).getName());
        assertNotNull(runs.get(0).getDownlinkDTO());
        assertTrue(Float.parseFloat(runs.get(0).getDownlinkDTO().getAvgSignalStrength()) > 0);
        assertEquals("5180", runs.get(0).getDownlinkDTO().getFrequency());
        assertEquals("36", runs.get(0).getDownlinkDTO().getWifichannel());

        tap(screen.findViewById(R.id.testCompleteScreenshot));
        File[] shots = new File(Constants.OUTPUT_FILE_PATH_SCREENSHOTS).listFiles();
        // The folder is expected to hold only this shot, named SF- plus digits with a .jpg ending
        // and not empty.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("SF-\\d+\\.jpg") && shots[0].length() > 0);
        // The last broadcast the application sent is taken as the media-scan request; its data URI
        // path must equal the screenshot's absolute path.
        Intent scan = shadowOf(meter.getApplication()).getBroadcastIntents()
                .get(shadowOf(meter.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(shots[0].getAbsolutePath(), scan.getData().getPath());

        // a storage request that is interrupted comes back empty, and nothing is shared
        shadowOf(meter.getApplication()).denyPermissions(ALL_PERMISSIONS);
        tap(screen.findViewById(R.id.testCompleteShare));
        // The result is delivered by hand with the manager's request code and empty arrays, as the
        // system would after an interrupted request.
        meter.onRequestPermissionsResult(MpermissionManager.REQUEST_CODE, new String[0], new int[0]);
        // Draining every started activity also empties the queue, so the getNextStartedActivity
        // call below sees only what the second tap starts.
        for (Intent started; (started = shadowOf(meter).getNextStartedActivity()) != null;) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        shadowOf(meter.getApplication()).grantPermissions(ALL_PERMISSIONS);

        tap(screen.findViewById(R.id.testCompleteShare));
        Intent chooser = shadowOf(meter).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT, and that intent carries the
        // image in EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        assertEquals("com.cydebex.speedflex.database.CachedFileProvider", png.getAuthority());
        // Sharing writes its own PNG beside the JPEG saved earlier, and that file must not be
        // empty.
        assertTrue(new File(Constants.OUTPUT_FILE_PATH_SCREENSHOTS, "share_screenshot.png").length() > 0);
    }
}
