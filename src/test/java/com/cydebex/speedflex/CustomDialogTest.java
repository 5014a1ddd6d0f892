/*
 * Builds a CustomDialog on a SettingsActivity, sets its title, message, link, both button texts
 * and both listeners before show, and then reads each text back by view id. The link view must
 * carry exactly one URLSpan, so the address is a link and not plain text. Clicking agree and then
 * disagree must call the yes listener and then the no listener, which the calls list records in
 * order.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomDialogTest extends AppTestBase {

    /**
     * Reads a TextView of the shown dialog by id as a plain string.
     */
    private static String text(CustomDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTextsAndCallsTheListeners() {
        // setup takes the activity through creation to resumed, so it can host the dialog.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle("Update");
        dialog.setMessage("A new server is available.");
        dialog.setLinkText("http://127.0.0.1/notes");
        dialog.setYesBtnText("Install");
        dialog.setNoBtnText("Later");
        dialog.setYesBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("yes");
            }
        });
        dialog.setNoBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add("no");
            }
        });
        dialog.show();

        assertEquals("Update", text(dialog, R.id.title));
        assertEquals("A new server is available.", text(dialog, R.id.msg));
        assertEquals("http://127.0.0.1/notes", text(dialog, R.id.link));
        CharSequence link = ((TextView) dialog.findViewById(R.id.link)).getText();
        // Exactly one URLSpan across the whole link text.
        assertEquals(1, ((Spanned) link).getSpans(0, link.length(), URLSpan.class).length);
        assertEquals("Install", text(dialog, R.id.agree));
        assertEquals("Later", text(dialog, R.id.disagree));
        dialog.findViewById(R.id.agree).performClick();
        dialog.findViewById(R.id.disagree).performClick();
        // The order in the list shows that agree fired the yes listener and disagree fired the no
        // listener.
        assertEquals("[yes, no]", calls.toString());
    }
}
