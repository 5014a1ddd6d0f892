/*
 * Robolectric base for app tests. Before each test it clears the static singletons, empties a
 * temporary external storage folder and fakes a connected Wi-Fi link on loopback addresses. After
 * each test it walks MeterActivity through pause, stop and destroy, closes the database and clears
 * the singletons again. The helpers launch the splash, answer the permission request and reach
 * MeterActivity, then tap tabs, run a short test, store result rows and open the reports list.
 * Background work runs on real threads, so waitFor and settle advance the main looper in step with
 * wall-clock time.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.iplookup.ARPLookup;
import com.cydebex.speedflex.iplookup.OUILookup;
import com.cydebex.speedflex.utils.Constants;
import com.cydebex.speedflex.utils.MpermissionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app the way the launcher does, on a device whose Wi-Fi is connected with the address
 * 127.0.0.2 and a DHCP server at 127.0.0.1, so every test stays on this machine's loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * DEVICE_IP is the address the Wi-Fi reports and the host a quick run uses; SERVER_IP is both
     * the server and the DHCP address.
     */
    static final String DEVICE_IP = "127.0.0.2";
    static final String SERVER_IP = "127.0.0.1";
    static final String[] ALL_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Static, so every test in the JVM reuses one folder.
     */
    private static File externalStorage;

    /**
     * Set by handOver. It stays null when a test never reaches MeterActivity, and teardown then
     * skips the shutdown.
     */
    protected ActivityController<MeterActivity> controller;

    @Before
    public void setUpDevice() throws Exception {
        // Clearing at the start as well keeps a singleton left by an earlier test, even one that
        // failed before its teardown, out of this one.
        resetSingletons();
        // Constants keeps the external storage path it first sees, as on a device: one folder
        // serves every test of this JVM, emptied before each.
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("external-storage").toFile();
        }
        // Only the contents are removed; the folder itself stays, and its path is then set again.
        delete(externalStorage);
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        // The data folder is made again because emptying the storage folder removed it.
        new File(Constants.DATA_DIR_PATH).mkdirs();
        setWifiConnected(true);
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(DEVICE_IP));
        shadowOf(info).setSSID("lab");
        shadowOf(info).setBSSID("60:d0:2c:00:00:01");
        shadowOf(info).setRssi(-51);
        shadowOf(info).setLinkSpeed(144);
        // The shadow WifiManager now reports this connection: SSID lab, the given BSSID, RSSI -51
        // dBm and link speed 144 Mbps.
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // A single scan result matches the connected network, on 5180 MHz.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("lab", "60:d0:2c:00:00:01", "", -51, 5180)));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, in the little-endian order Android uses
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void tearDownApp() throws Exception {
        if (controller != null) {
            // The lifecycle runs in order pause, stop, destroy. The database is closed afterwards
            // because the activity may use it until then.
            controller.pause().stop().destroy();
            TestResultDataSource.getDataSource(context()).close();
        }
        resetSingletons();
    }

    /**
     * Works depth first, removing each child's contents before the child itself. listFiles gives
     * null for a plain file, which ends the recursion. The folder passed in is kept.
     */
    private static void delete(File folder) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            delete(file);
            file.delete();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setWifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // With no connection the active network is null, as Android reports it, while the Wi-Fi
        // entry stays queryable as disconnected.
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /**
     * Uses reflection to set to null every field of these classes whose type is the class itself;
     * field.set with a null target works for static fields.
     */
    private static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] { TestResultDataSource.class, OUILookup.class, ARPLookup.class,
                MpermissionManager.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // This static of RunTestTab is put back to Downlink because a test can leave it at another
        // link.
        RunTestTab.testlink = "Downlink";
    }

    /**
     * Runs the main looper, its clock kept in step with the real time the background threads
     * see, until done.
     */
    static void waitFor(String what, long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each turn runs 20 ms of looper time, checks the condition, then sleeps 20 ms of real
            // time, which keeps the two clocks together. Because the condition is checked before
            // the deadline, one met on the last turn still passes. Past the deadline the assertion
            // fails with the name of what was awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the main looper and the background tasks run for a while. */
    static void settle(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        // The timeout has 1 s of slack over the wait itself, so settle does not fail on time.
        waitFor("time", ms + 1000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * Launches SpeedFlexSplash as the launcher does, answers the permission request with Allow
     * when one comes, and returns the MeterActivity the splash hands over to.
     */
    MeterActivity launch() throws Exception {
        return handOver(startSplash());
    }

    static SpeedFlexSplash startSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), SpeedFlexSplash.class.getName());
        // setup takes the splash through create, start and resume.
        return Robolectric.buildActivity(SpeedFlexSplash.class, launcher).setup().get();
    }

    MeterActivity handOver(final SpeedFlexSplash splash) throws Exception {
        final ShadowActivity shadowSplash = shadowOf(splash);
        // The splash either finishes on its own or stops to ask for permissions.
        waitFor("the splash to hand over", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing() || shadowSplash.getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowSplash.getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            // Permissions are granted on the application before the callback, so any permission
            // check the splash makes afterwards also reports granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // The intent the splash started is used to build MeterActivity, so the activity gets the
        // same extras.
        Intent next = shadowSplash.getNextStartedActivity();
        controller = Robolectric.buildActivity(MeterActivity.class, next).setup();
        // The 200 ms settle lets the tabs and their first background work load.
        settle(200);
        return controller.get();
    }

    /** Taps the indicator of tab index; true when that tab is current afterwards. */
    static boolean tapTab(MeterActivity meter, int index) throws Exception {
        FragmentTabHost tabs = (FragmentTabHost) meter.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(index).performClick();
        settle(100);
        // False means the click did not switch to that tab.
        return tabs.getCurrentTab() == index;
    }

    static View configuration(MeterActivity meter) throws Exception {
        tapTab(meter, 0);
        // tab_1 is the fragment tag of the tab at index 0.
        return tab(meter, "tab_1").getView();
    }

    static <T extends Fragment> T tab(Activity activity, String tag) {
        @SuppressWarnings("unchecked")
        T fragment = (T) ((MeterActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** Runs a two-second TCP test against the local daemon, set up as the configuration tab saves it. */
    static RunTestTab quickRun(final MeterActivity meter, String link) throws Exception {
        // commit writes at once, so the values are in place before the click reads them. A
        // scan_time of 2 gives the two-second run.
        PreferenceManager.getDefaultSharedPreferences(meter).edit().putString("server", SERVER_IP)
                .putString("host", DEVICE_IP).putString("scan_time", "2").putString("protocol", "tcp")
                .putString("link", link).putBoolean("info", true).commit();
        final RunTestTab runTab = tab(meter, "tab_2");
        runTab.getView().findViewById(R.id.startTestButton).performClick();
        waitFor("the run to finish", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the test has stopped and its completion pop-up is visible.
                return !runTab.isTestRunning()
                        && runTab.getView().findViewById(R.id.testCompletePopUp).getVisibility() == View.VISIBLE;
            }
        });
        return runTab;
    }

    /** A finger tap: down and up on the view. */
    static void tap(View view) {
        // Coordinates are in the view's own space. The up event comes 50 ms after down, well short
        // of a long press, so the pair counts as a tap. Both events are recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** One direction of a run, as RunTestTab hands it to TestResultDataSource. */
    static TestResultDTO run(int testId, long time, String link, String mbps, String source, String destination) {
        // Every field except those passed in is fixed. The file path is built from the test ID and
        // link, so test 1 Downlink points at output_1_Downlink.txt in the data folder.
        TestResultDTO result = new TestResultDTO();
        result.setTestID(testId);
        result.setTest_time(time);
        result.setLink(link);
        result.setReadingsSignalStrength(mbps);
        result.setName("Report ");
        result.setSourceIP(source);
        result.setDestinationIP(destination);
        result.setProtocol("tcp");
        result.setFunction("zap");
        result.setReadingsRSSI("-51");
        result.setSdkspeed("144.0");
        result.setFrequency("5180");
        result.setWifichannel("36");
        result.setSpeed_pktloss("2");
        result.setLatitude(12.5);
        result.setLongitude(77.25);
        result.setScanTime("10");
        result.setPercentile("10.00;20.00;30.00");
        result.setFilepath(Constants.DATA_DIR_PATH + "/output_" + testId + "_" + link + ".txt");
        return result;
    }

    /** Saves three runs (one with both directions), opens the reports tab and waits for its rows. */
    static final long T0 = 1773483630000L; // 14 March 2026

    static ExpandableListView openReports(MeterActivity meter) throws Exception {
        TestResultDataSource data = TestResultDataSource.getDataSource(meter);
        // Four rows make three runs: test 1 has both directions with swapped addresses, and tests
        // 2 and 3 have one direction each. The runs are a day (86,400,000 ms) apart.
        data.createEntry(run(1, T0, "Downlink", "50.00", "127.0.0.1", "127.0.0.2"));
        data.createEntry(run(1, T0, "Uplink", "20.00", "127.0.0.2", "127.0.0.1"));
        data.createEntry(run(2, T0 + 86400000L, "Downlink", "80.00", "127.0.0.5", "127.0.0.2"));
        data.createEntry(run(3, T0 + 2 * 86400000L, "Uplink", "5.00", "127.0.0.2", "127.0.0.6"));
        tapTab(meter, 2);
        final ExpandableListView reports = (ExpandableListView) meter.findViewById(R.id.expandableListView);
        waitFor("the report rows", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three groups from four rows, plus at least three child views, means the rows
                // have been grouped and laid out.
                return reports.getExpandableListAdapter().getGroupCount() == 3 && reports.getChildCount() >= 3;
            }
        });
        // The extra settle lets any remaining layout or loading finish.
        settle(200);
        return reports;
    }
}
