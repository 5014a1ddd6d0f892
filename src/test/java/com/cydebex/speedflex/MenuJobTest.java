/*
 * Walks each entry of the main screen's popup menu: log sharing, About with its acknowledgments
 * page, enabling the log, and auto-save. openMenu clicks the menu button and returns the latest
 * popup's content, so it is called again before every entry. The order of steps matters. Sharing
 * is first tried while logging is off and must be refused; after logging is switched on, sharing
 * turns logging off and mails the log file. The @After hook switches logging off on the
 * application so that later tests start without it.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cydebex.application.RuckusApplication;
import com.cydebex.speedflex.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MenuJobTest extends AppTestBase {

    /**
     * Set by the test before openMenu is used, since openMenu reads it.
     */
    private MeterActivity meter;

    private View openMenu() {
        meter.findViewById(R.id.menuButton).performClick();
        return shadowOf(meter.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String log() throws Exception {
        // Reads the log file at its fixed path as UTF-8 and throws if logging never created it.
        return new String(Files.readAllBytes(new File(Constants.LOGGER_FILE_PATH).toPath()), "UTF-8");
    }

    @After
    public void loggingOff() {
        ((RuckusApplication) context()).enableDisableLog(false);
    }

    @Test
    public void aboutLoggingAutoSaveAndLogSharing() throws Exception {
        meter = launch();

        openMenu().findViewById(R.id.share_log_layout).performClick();
        // With logging off, sharing is refused with a toast and no chooser is started.
        assertTrue(ShadowToast.showedToast(meter.getString(R.string.enable_log_toast)));

        openMenu().findViewById(R.id.about_layout).performClick();
        Intent about = shadowOf(meter).getNextStartedActivity();
        // The recorded About intent is built into a new SettingsActivity by hand, because a
        // started intent is only recorded here and does not launch the activity. The
        // acknowledgments page is opened the same way.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, about).setup().get();
        // The build label is the app name and version joined by a space.
        assertEquals("Acme Meter 1.0", ((TextView) settings.findViewById(R.id.build)).getText().toString());
        settings.findViewById(R.id.abtRelLayoutBottom).performClick();
        Intent thanks = shadowOf(settings).getNextStartedActivity();
        AcknowledgmentActivity ack = Robolectric.buildActivity(AcknowledgmentActivity.class, thanks).setup().get();
        assertEquals("Acknowledgments", ((TextView) ack.findViewById(R.id.ackHeader)).getText().toString());
        ack.findViewById(R.id.preferencesLabelLayout).performClick();
        // The header layout acts as the way back and finishes the page.
        assertTrue(ack.isFinishing());
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());

        openMenu().findViewById(R.id.enable_log_layout).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(meter).getBoolean("log_enabled", false));
        // Turning logging on also writes its own first line to the log file.
        assertTrue(log().contains("Log enabled :: true"));

        openMenu().findViewById(R.id.auto_save_layout).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(meter).getBoolean("auto_save_enabled", false));

        openMenu().findViewById(R.id.share_log_layout).performClick();
        // Sharing the log switches logging off.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(meter).getBoolean("log_enabled", true));
        // The chooser is started for a result. Its wrapped send intent carries one content URI for
        // the log file.
        Intent chooser = shadowOf(meter).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attached.size());
        assertEquals("content", attached.get(0).getScheme());
        assertTrue(attached.get(0).getPath().endsWith("speedflex/log.txt"));
    }
}
