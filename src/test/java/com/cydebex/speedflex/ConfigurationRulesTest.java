/*
 * Checks the configuration tab's address rules through save, which types both addresses, tries to
 * leave the tab and returns the refusal toast or null. One test covers invalid destinations and
 * sources, the same-address rule, and the order of the five recent destinations kept under server
 * through server4. The other test checks how the keyboard moves focus between the four parts of an
 * address.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigurationRulesTest extends AppTestBase {

    private MeterActivity meter;

    /** Types the destination and leaves the tab; the toast shown, or null when it was let go. */
    private String save(String destination, String source) throws Exception {
        View config = configuration(meter);
        RunTestJobTest.type(config.findViewById(R.id.adresslay), destination);
        RunTestJobTest.type(config.findViewById(R.id.adresslay2), source);
        ShadowToast.reset();
        // The toast is reset just before the tap, so null means the tab switched and any text
        // returned is this attempt's refusal.
        return tapTab(meter, 1) ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addressChecksSameAddressRuleAndRecentOrder() throws Exception {
        meter = launch();
        // The third part is empty while the others are filled, which is reported as invalid rather
        // than missing.
        assertEquals(meter.getString(R.string.please_enter_valid_dest_ip_in_the_settings_page),
                save("10.0..5", "10.0.0.2"));
        assertEquals(meter.getString(R.string.please_enter_src_ip_in_the_Configuration_page), save("10.0.0.5", "..."));
        assertEquals(meter.getString(R.string.please_enter_valid_src_ip_in_the_Configuration_page),
                save("10.0.0.5", "10.0.0.256"));
        // the same-address rule compares the typed text
        assertEquals(null, save("10.0.0.10", "10.0.0.010"));

        for (String ip : new String[] { "10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.255" }) {
            assertEquals(null, save(ip, "10.0.0.99"));
        }
        // saving an address already in the list moves it to the front; the rest keep their order
        assertEquals(null, save("10.0.0.2", "10.0.0.99"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(meter);
        String[] expected = { "10.0.0.2", "10.0.0.255", "10.0.0.3", "10.0.0.1", "10.0.0.10" };
        // Position 0 of the recent list is stored under server, and positions 1 to 4 under server1
        // to server4.
        String[] keys = { "server", "server1", "server2", "server3", "server4" };
        for (int i = 0; i < 5; i++) {
            // The key is the assertion message, so a failure names the slot that was out of order.
            assertEquals(keys[i], expected[i], prefs.getString(keys[i], null));
        }
    }

    @Test
    public void aTypedDotMovesOnAndDeleteOnAnEmptyFieldMovesBack() throws Exception {
        meter = launch();
        View address = configuration(meter).findViewById(R.id.adresslay2);
        EditText first = (EditText) address.findViewById(R.id.editText1);
        EditText second = (EditText) address.findViewById(R.id.editText2);
        EditText third = (EditText) address.findViewById(R.id.editText3);
        first.requestFocus();
        // A typed dot is dropped from the text, the 19 before it stays, and focus moves to the
        // second part.
        first.setText("19.");
        assertEquals("19", first.getText().toString());
        assertTrue(second.hasFocus());
        // Three digits fill a part, so focus moves on without a dot.
        second.setText("168");
        assertTrue(third.hasFocus());
        third.setText("");
        // A delete press, down then up, on the already empty third part sends focus back to the
        // second part.
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(second.hasFocus());
    }
}
