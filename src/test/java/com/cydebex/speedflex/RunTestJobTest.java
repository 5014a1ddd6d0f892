/*
 * Runs a full UDP measurement from the configuration screen and then checks four ways a run ends
 * early: back press, the Stop button, Wi-Fi loss, and a port with no listener. type and ip convert
 * between a dotted address and the four octet fields of an address block, and number parses a
 * numeric text view. Because measuring happens off the main thread, each step polls with waitFor
 * on visible state, such as the stop button appearing, the result areas showing, or isTestRunning
 * turning false.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RunTestJobTest extends AppTestBase {

    static void type(View block, String ip) {
        // The -1 limit keeps empty parts, so "..." gives four empty strings. An address with fewer
        // than three dots throws ArrayIndexOutOfBoundsException in the loop.
        String[] parts = ip.split("\\.", -1);
        int[] ids = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 };
        for (int i = 0; i < 4; i++) {
            ((EditText) block.findViewById(ids[i])).setText(parts[i]);
        }
    }

    static String ip(View block) {
        int[] ids = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 };
        StringBuilder ip = new StringBuilder();
        for (int id : ids) {
            ip.append(ip.length() > 0 ? "." : "").append(((EditText) block.findViewById(id)).getText());
        }
        // Joins the four fields with dots, so four empty fields give "...".
        return ip.toString();
    }

    static float number(View root, int id) {
        // Throws NumberFormatException if the view shows anything but a number.
        return Float.parseFloat(((TextView) root.findViewById(id)).getText().toString());
    }

    private static void startAndWaitForStopButton(final View screen) throws Exception {
        screen.findViewById(R.id.startTestButton).performClick();
        waitFor("the stop button", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.stopTestButton).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void waitForIdle(final RunTestTab runTab) throws Exception {
        waitFor("the run to stop", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !runTab.isTestRunning();
            }
        });
        // The extra settle lets UI updates posted as the run ended finish before the screen is
        // checked.
        settle(1200);
    }

    @Test
    public void configuredUdpRunInBothDirectionsMeasuresAndIsStoppedCancelledOrRefused() throws Exception {
        final MeterActivity meter = launch();
        View config = configuration(meter);
        type(config.findViewById(R.id.adresslay), SERVER_IP);
        type(config.findViewById(R.id.adresslay2), "127.0.0.3");
        config.findViewById(R.id.uplinkbtn).performClick();
        config.findViewById(R.id.UDPbtn).performClick();
        // Index 1 is the run tab; tapTab returns whether the switch happened.
        assertTrue(tapTab(meter, 1));

        final RunTestTab runTab = tab(meter, "tab_2");
        final View screen = runTab.getView();
        screen.findViewById(R.id.startTestButton).performClick();
        // The run counts as started as soon as the click returns, before any sample arrives.
        assertTrue(runTab.isTestRunning());
        // The live speed must be a positive number while the Stop button shows.
        waitFor("a live sample", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String shown = ((TextView) screen.findViewById(R.id.speed)).getText().toString();
                return screen.findViewById(R.id.stopTestButton).getVisibility() == View.VISIBLE
                        && shown.matches("[0-9.]+") && Float.parseFloat(shown) > 0;
            }
        });
        // Up to 30 s for both passes: the uplink area shows and the run is no longer going.
        waitFor("both passes", 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.uplink_throughput_area).getVisibility() == View.VISIBLE
                        && !runTab.isTestRunning();
            }
        });
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downlink_throughput_area).getVisibility());
        assertTrue(number(screen, R.id.downlinkThroughPutValue) > 0);
        assertTrue(number(screen, R.id.uplinkThroughPutValue) > 0);
        settle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.testCompletePopUp).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.startTestButton).getVisibility());

        // back during a test asks first; Stop cancels it
        startAndWaitForStopButton(screen);
        meter.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(meter.getString(R.string.cancel_zap_test), ((TextView) exit.findViewById(R.id.msg)).getText());
        // Declining the dialog keeps both the activity and the run alive.
        exit.findViewById(R.id.disagree).performClick();
        assertFalse(meter.isFinishing());
        assertTrue(runTab.isTestRunning());
        screen.findViewById(R.id.stopTestButton).performClick();
        waitForIdle(runTab);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.startTestButton).getVisibility());

        // losing Wi-Fi cancels a test
        startAndWaitForStopButton(screen);
        ShadowToast.reset();
        setWifiConnected(false);
        // After the shadowed Wi-Fi state goes down, a connectivity broadcast makes the app react,
        // and the run ends with the cancelled toast.
        meter.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForIdle(runTab);
        assertEquals(meter.getString(R.string.zap_test_cancelled), ShadowToast.getTextOfLatestToast());
        setWifiConnected(true);

        // A port where no daemon listens gives the connection message
        ServerSocket free = new ServerSocket(0);
        // Port 0 makes the system pick a free port; closing the socket leaves nothing listening
        // there.
        int port = free.getLocalPort();
        free.close();
        // The zap.port property points the run at that empty port, and it is cleared in finally so
        // later tests use the default.
        System.setProperty("zap.port", String.valueOf(port));
        try {
            ShadowToast.reset();
            screen.findViewById(R.id.startTestButton).performClick();
            waitFor("the connection error", 8000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.showedToast(meter.getString(R.string.socket_conn_error));
                }
            });
        } finally {
            System.clearProperty("zap.port");
        }
    }
}
