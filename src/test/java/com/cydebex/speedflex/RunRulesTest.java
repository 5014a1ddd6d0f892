/*
 * Checks three things: RunTestTab's validation before a run, its mapping of ZapTest error codes to
 * toasts, and ZapTest's parsing of the readings file. setup is tried against preferences changed
 * one key at a time, and each step restores the previous bad key, so only one rule fails at once.
 * compile writes a readings string to the fixed readings file, resets ZapTest's private sample
 * lists and calls compileResult by reflection, returning its status code. The last test cancels a
 * ZapTest from within its own work to check which thread is told the outcome.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cydebex.speedflex.async.ProgressUpdateListener;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.utils.Constants;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RunRulesTest extends AppTestBase {

    private static void assertSetup(RunTestTab runTab, SharedPreferences.Editor change, int message) {
        // The change is committed before setup reads it, and toasts are cleared so the latest
        // toast can only come from this setup call.
        change.commit();
        ShadowToast.reset();
        assertFalse(runTab.setup());
        assertEquals(runTab.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setupRefusesMissingOrInvalidSettingsAndErrorCodesMapToTheirMessages() throws Exception {
        MeterActivity meter = launch();
        RunTestTab runTab = tab(meter, "tab_2");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(meter);
        prefs.edit().putString("server", SERVER_IP).putString("host", DEVICE_IP).putString("link", "both").commit();
        // The baseline of server, host and link passes, so each later failure comes from the one
        // key changed.
        assertTrue(runTab.setup());

        assertSetup(runTab, prefs.edit().putBoolean("info", false), R.string.please_enter_details_in_Configuration_page);
        prefs.edit().putBoolean("info", true).commit();
        assertSetup(runTab, prefs.edit().putString("server", ""), R.string.error_fetching_ip_address_of_server);
        // The last octet is above 255.
        assertSetup(runTab, prefs.edit().putString("server", "127.0.0.256"), R.string.invalid_ip_address_of_server);
        // The server is restored, and the client address has only three octets.
        assertSetup(runTab, prefs.edit().putString("server", SERVER_IP).putString("host", "127.0.0"),
                R.string.invalid_ip_address_of_client);
        assertSetup(runTab, prefs.edit().putString("host", DEVICE_IP).putString("protocol", ""),
                R.string.invalid_protocol_selected);
        assertSetup(runTab, prefs.edit().putString("protocol", "udp").putString("link", ""),
                R.string.cannot_get_the_selected_link);

        // Pairs each status code with its expected message, here 1 and 8 for the connection
        // message, 9 and 10 for the response message, 11 and 14 for the generic one.
        int[][] codes = { { 1, R.string.socket_conn_error }, { 8, R.string.socket_conn_error },
                { 9, R.string.unable_get_res }, { 10, R.string.unable_get_res }, { 11, R.string.error_occured },
                { 14, R.string.error_occured } };
        for (int[] code : codes) {
            ShadowToast.reset();
            runTab.onZAPTestError(code[0]);
            assertEquals("code " + code[0], meter.getString(code[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Records what ZapTest reports. */
    static class Listener implements ProgressUpdateListener {
        /**
         * Only downlink updates are recorded; the compile test counts them.
         */
        final List<TestResultDTO> downlinks = new ArrayList<TestResultDTO>();

        public void onUIUpdateOnStart() {
        }

        public void onPreExecute(TestResultDTO resultDTO) {
        }

        public void updateUpLinkTest(TestResultDTO resultDTO) {
        }

        public void updateDownLinkTest(TestResultDTO resultDTO) {
            downlinks.add(resultDTO);
        }

        public void onZAPTestSuccess() {
        }

        public void onZAPTestError(int statusCode) {
        }
    }

    private static int compile(ZapTest zapTest, String readings) throws Exception {
        FileWriter writer = new FileWriter(Constants.READINGS_FILE_PATH);
        writer.write(readings);
        writer.close();
        // doInBackground starts each run with empty sample lists
        for (String samples : new String[] { "bandwidth", "packetloss" }) {
            Field list = ZapTest.class.getDeclaredField(samples);
            list.setAccessible(true);
            list.set(zapTest, new ArrayList<Float>());
        }
        Method compile = ZapTest.class.getDeclaredMethod("compileResult", int.class);
        compile.setAccessible(true);
        // Passes 0 as compileResult's argument and returns its status code, 0 on success.
        return (Integer) compile.invoke(zapTest, 0);
    }

    @Test
    public void readingsAreAveragedWithZeroLossSamplesLeftOutAndNoSamplesGiveCode14() throws Exception {
        TestResultDTO result = run(1, T0, "Downlink", "0", DEVICE_IP, SERVER_IP);
        new File(result.getFilepath()).createNewFile();
        new File(Constants.ERRORS_FILE_PATH).createNewFile();
        Listener listener = new Listener();
        ZapTest zapTest = new ZapTest(context(), listener, result);
        zapTest.onPreExecute();

        // Samples are split on "#" and fields on "$". The first fields average (10.00 + 20.50 +
        // 30.00) / 3 = 20.1667, stored as "20.17". The zero loss of the first sample is left out,
        // so the losses 4.00 and 3.00 yield "3", and the percentile "5;6" is taken from the last
        // sample.
        assertEquals(0, compile(zapTest, "10.00$0.00$1;2#20.50$4.00$3;4#30.00$3.00$5;6#\n"));
        assertEquals("20.17", result.getReadingsSignalStrength());
        assertEquals("3", result.getSpeed_pktloss());
        assertEquals("5;6", result.getPercentile());
        assertEquals(1, listener.downlinks.size());
        // For this downlink run, the server is recorded as the source and the device as the
        // destination.
        assertEquals(SERVER_IP, result.getSourceIP());
        assertEquals(DEVICE_IP, result.getDestinationIP());

        // A non-numeric throughput and an empty line both leave no usable sample and give code 14,
        // after which the stored strength is "0".
        assertEquals(14, compile(zapTest, "fast$0$1#\n"));
        assertEquals(14, compile(zapTest, "\n"));
        assertEquals("0", result.getReadingsSignalStrength());
    }

    @Test
    public void aRunCancelledWhileItMeasuresIsReportedOnTheMainThread() throws Exception {
        final ZapTest[] task = new ZapTest[1];
        // getProtocol is read while the run measures, so cancelling there stops the task from
        // inside its own work. With cancel(false) the worker thread is not interrupted, and the
        // task still finishes as cancelled.
        TestResultDTO result = new TestResultDTO() {
            @Override
            public String getProtocol() {
                // the user stops the run while it measures
                task[0].cancel(false);
                return "none";
            }
        };
        result.setLink("Downlink");
        final List<Thread> told = new ArrayList<Thread>();
        task[0] = new ZapTest(context(), new Listener() {
            @Override
            public void onZAPTestSuccess() {
                told.add(Thread.currentThread());
            }
        }, result);
        task[0].execute();
        waitFor("the cancelled run to be reported", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !told.isEmpty();
            }
        });
        // The outcome must reach the listener on the main looper's thread, not on the worker that
        // measured.
        assertSame(Looper.getMainLooper().getThread(), told.get(0));
    }
}
