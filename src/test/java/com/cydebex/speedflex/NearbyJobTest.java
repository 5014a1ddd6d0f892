/*
 * Checks the nearby-hosts feature in two parts. First, a vendor lookup by OUI prefix answers
 * through a listener and is captured in a one-slot array, then polled with waitFor. Second, ARP
 * entries are handed to the activity's private fetchNearByListFromDB by reflection. The hosts
 * whose OUI matches the vendor prefix must end up in getNearByList and in the IP drop-down,
 * ordered numerically, while the non-matching host is left out.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.cydebex.speedflex.iplookup.ArpInfo;
import com.cydebex.speedflex.iplookup.OUILookup;
import com.cydebex.speedflex.iplookup.OuiDetails;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class NearbyJobTest extends AppTestBase {

    @Test
    public void vendorRowsComeFromTheParsedAssetAndNearbyHostsReachTheDropDownSorted() throws Exception {
        final MeterActivity meter = launch();
        // A one-slot array, because the anonymous listener can only write to a final local.
        final List<?>[] vendors = new List<?>[1];
        OUILookup.getOUILookupInstance().getOUIDetails(meter, new OUILookup.QBQueryListener() {
            @Override
            public void onOUI_DBQuery(List<?> ouiDetails) {
                vendors[0] = ouiDetails;
            }
        }, "60:D0:2C");
        waitFor("the vendor query", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vendors[0] != null;
            }
        });
        assertEquals(1, vendors[0].size());
        // The single row for this prefix carries the vendor name stored for it.
        assertEquals("Ruckus Wireless", ((OuiDetails) vendors[0].get(0)).getVendor());

        View config = configuration(meter);
        // "..." splits into four empty strings, which clears every octet field of the server
        // address block before focus moves into it.
        RunTestJobTest.type(config.findViewById(R.id.adresslay), "...");
        config.findViewById(R.id.adresslay).findViewById(R.id.editText1).requestFocus();
        config.findViewById(R.id.nearby_ip).performClick();

        // The hosts the ARP sweep found: three with the vendor's OUI, one with another.
        Method lookUp = MeterActivity.class.getDeclaredMethod("fetchNearByListFromDB", ArpInfo.class);
        lookUp.setAccessible(true);
        // Three entries share the queried prefix in lower case, while 00:11:22 differs and must
        // not be listed.
        String[][] arp = { { "127.0.0.30", "60:d0:2c" }, { "127.0.0.4", "60:d0:2c" }, { "127.0.0.9", "00:11:22" },
                { "127.0.0.200", "60:d0:2c" } };
        for (String[] host : arp) {
            ArpInfo info = new ArpInfo();
            info.setIp_address(host[0]);
            info.setOui(host[1]);
            lookUp.invoke(meter, info);
        }
        waitFor("the nearby hosts", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meter.getNearByList().size() == 3;
            }
        });
        settle(200);
        List<String> sorted = Arrays.asList("127.0.0.4", "127.0.0.30", "127.0.0.200");
        assertEquals(sorted, meter.getNearByList());

        // Switching to the recent list and back to nearby makes the drop-down show the nearby
        // hosts gathered above.
        config.findViewById(R.id.recent_ip).performClick();
        config.findViewById(R.id.nearby_ip).performClick();
        settle(100);
        ListView list = (ListView) config.findViewById(R.id.ipFileterList);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(sorted.get(i), list.getAdapter().getItem(i));
        }
    }
}
