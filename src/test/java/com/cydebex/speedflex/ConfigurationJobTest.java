/*
 * Drives the configuration tab of a launched MeterActivity under Robolectric. The first test
 * checks that leaving the tab is refused, with a toast, until the destination, source, link and
 * protocol pass their rules, and that accepted values then land in the default shared preferences.
 * The leave and saveDestination helpers share the meter field and read the result of tapTab to
 * index 1. The second test saves addresses first, removes the Wi-Fi address and DHCP info, and
 * checks that a connectivity broadcast leaves the saved addresses as they were.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigurationJobTest extends AppTestBase {

    private MeterActivity meter;

    /** Leaves the configuration tab for run test; true when it was let go. */
    private boolean leave(String expectedToast) throws Exception {
        // Toasts are cleared first, so the latest-toast check sees only what this attempt produced
        // and not an earlier refusal.
        ShadowToast.reset();
        boolean left = tapTab(meter, 1);
        if (expectedToast != null) {
            assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
        }
        return left;
    }

    /**
     * Types an address into the destination and asserts the tab was left; leaving is what saves it
     * and adds it to the recent destinations.
     */
    private void saveDestination(String ip) throws Exception {
        RunTestJobTest.type(configuration(meter).findViewById(R.id.adresslay), ip);
        assertTrue(leave(null));
    }

    @Test
    public void leavingValidatesAndSavesAndRecentDestinationsFillTheDropDown() throws Exception {
        meter = launch();
        View config = configuration(meter);
        View destination = config.findViewById(R.id.adresslay);
        View source = config.findViewById(R.id.adresslay2);

        RunTestJobTest.type(destination, "...");
        // Three dots with no digits leave every part empty, which gets the enter-an-address toast
        // rather than the invalid-address one.
        assertTrue(!leave(meter.getString(R.string.please_enter_dest_ip_in_the_Configuration_page)));
        // 256 is above the 0 to 255 range of one part, so the address is refused as invalid.
        RunTestJobTest.type(destination, "10.0.0.256");
        assertTrue(!leave(meter.getString(R.string.please_enter_valid_dest_ip_in_the_settings_page)));
        RunTestJobTest.type(destination, "10.0.0.9");
        RunTestJobTest.type(source, "10.0.0.9");
        assertTrue(!leave(meter.getString(R.string.same_destination_and_source_ips_please_change_one_ip)));
        RunTestJobTest.type(source, "10.0.0.7");
        // With downlink toggled off, no link is selected and leaving is refused; uplink is
        // switched on next and is saved as "Uplink".
        config.findViewById(R.id.downlinkbtn).performClick();
        assertTrue(!leave(meter.getString(R.string.please_select_a_link_to_test)));
        config.findViewById(R.id.uplinkbtn).performClick();
        config.findViewById(R.id.UDPbtn).performClick();
        ((SeekBar) config.findViewById(R.id.test_duration_seekbar)).setProgress(20);
        // Progress 20 is shown as "30", and that same text is saved under scan_time below.
        assertEquals("30", ((TextView) config.findViewById(R.id.duration)).getText().toString());
        assertTrue(leave(null));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(meter);
        assertEquals("10.0.0.9", prefs.getString("server", null));
        assertEquals("10.0.0.7", prefs.getString("host", null));
        assertEquals("Uplink", prefs.getString("link", null));
        assertEquals("udp", prefs.getString("protocol", null));
        assertEquals("30", prefs.getString("scan_time", null));

        // Five more saves: four share the prefix 10.0.1. and one does not, so the filter below has
        // something to leave out.
        for (String ip : new String[] { "10.0.1.1", "10.0.1.2", "10.0.1.3", "10.0.1.4", "10.0.2.5" }) {
            saveDestination(ip);
        }
        config = configuration(meter);
        destination = config.findViewById(R.id.adresslay);
        EditText first = (EditText) destination.findViewById(R.id.editText1);
        // Focusing the first part of the destination opens the recent-address popup.
        first.requestFocus();
        settle(100);
        assertEquals(View.VISIBLE, config.findViewById(R.id.popupWindow).getVisibility());
        ListView recent = (ListView) config.findViewById(R.id.ipFileterList);
        RunTestJobTest.type(destination, "10.0.1.");
        settle(100);
        assertEquals(4, recent.getAdapter().getCount());
        assertEquals("10.0.1.4", recent.getAdapter().getItem(0));
        assertEquals("10.0.1.1", recent.getAdapter().getItem(3));
        ((EditText) destination.findViewById(R.id.editText4)).setText("");
        ((EditText) destination.findViewById(R.id.editText3)).setText("");
        // With parts three and four cleared the filter widens; five entries are listed, although
        // six destinations were saved in this test.
        first.setText("10");
        settle(100);
        assertEquals(5, recent.getAdapter().getCount());
        // Position 4 is the oldest entry listed, and picking it fills all four parts of the
        // destination with 10.0.1.1.
        recent.performItemClick(null, 4, 0);
        assertEquals("10.0.1.1", RunTestJobTest.ip(destination));
    }

    @Test
    public void savedAddressesStayWhenTheNetworkGivesNone() throws Exception {
        // The saved addresses are committed before launch, so the configuration tab starts from
        // them.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("server", "10.0.0.9")
                .putString("host", "10.0.0.7").commit();
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // With no Wi-Fi address and no DHCP info the network offers no address, so the saved host
        // is what the source field must still show.
        shadowOf(wifi.getConnectionInfo()).setInetAddress(null);
        shadowOf(wifi).setDhcpInfo(null);
        meter = launch();
        View config = configuration(meter);
        assertEquals("10.0.0.7", RunTestJobTest.ip(config.findViewById(R.id.adresslay2)));

        // A connectivity change makes the app look at the network again; the saved server and host
        // must come through it unchanged.
        meter.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(100);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(meter);
        assertEquals("10.0.0.9", prefs.getString("server", null));
        assertEquals("10.0.0.7", prefs.getString("host", null));
    }
}
