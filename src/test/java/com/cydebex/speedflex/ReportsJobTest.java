/*
 * Walks the reports list through display, expanding a run, sorting, searching, renaming,
 * swipe-delete and bulk delete, checking both the visible rows and the stored entries. names reads
 * each group's destination name through its flat list position, so expanded child rows between
 * groups are skipped. expectNames polls until that comma-joined string matches, because rows may
 * refresh after the triggering call returns. drag feeds the list a synthetic swipe across one row.
 * Each step relies on the list state the previous step left, so their order cannot change freely.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.utils.Utils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportsJobTest extends AppTestBase {

    private ExpandableListView list;

    /**
     * position is a visible child index, which counts expanded detail rows, not a group index.
     */
    private String rowText(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Converts the group index to a packed position and then to a flat position, so an
            // expanded group's detail row is not read as a name.
            names.append(i > 0 ? "," : "").append(rowText(list.getFlatListPosition(
                    ExpandableListView.getPackedPositionForGroup(i)), R.id.destination_name));
        }
        return names.toString();
    }

    /** Waits until the rows show these names, in this order. */
    private void expectNames(final String expected) throws Exception {
        waitFor("the rows " + expected, 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The child-count check keeps names from calling getChildAt before any row exists,
                // which would return null.
                return list.getChildCount() > 0 && expected.equals(names());
            }
        });
    }

    private void drag(View row, float dx) {
        long now = SystemClock.uptimeMillis();
        // Touches at 80% of the list width and at the row's vertical middle, then moves in two
        // equal steps 50 ms apart before lifting.
        float x = list.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void runsAreListedExpandedSortedSearchedRenamedAndDeleted() throws Exception {
        MeterActivity meter = launch();
        list = openReports(meter);
        View reports = meter.findViewById(R.id.LinearLayout1);
        expectNames("Report 3,Report 2,Report 1");
        // Visible row 2 is Report 1 in the default newest-first order.
        assertEquals("50.0", rowText(2, R.id.downlink_speed));
        assertEquals("20.0", rowText(2, R.id.uplink_speed));
        // Report 2 has no uplink, so its uplink column is hidden but still takes space.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.uplinkSpeedLayout).getVisibility());
        assertEquals(Utils.getDate(T0, "ddMMMyy"), rowText(2, R.id.date));

        // expand the downlink details of Report 1
        list.getChildAt(2).findViewById(R.id.downlinkSpeedLayout).performClick();
        settle(200);
        assertTrue(list.isGroupExpanded(2));
        // Once group 2 is expanded, its detail row takes flat position 3.
        assertEquals("2%", rowText(3, R.id.packet_loss));
        assertEquals("5180", rowText(3, R.id.frequency));
        assertEquals("-51", rowText(3, R.id.rssi));
        assertEquals("36", rowText(3, R.id.wifi_channel));

        // sort by downlink, highest first; runs without a downlink come last
        reports.findViewById(R.id.cbDownlink).performClick();
        expectNames("Report 2,Report 1,Report 3");
        // A second click reverses the whole order, so the run without a downlink now leads.
        reports.findViewById(R.id.cbDownlink).performClick();
        expectNames("Report 3,Report 1,Report 2");

        // search by IP, by date
        EditText search = (EditText) reports.findViewById(R.id.searchViewEt);
        // The search term is part of an address, and only the run with that address stays.
        search.setText("127.0.0.5");
        expectNames("Report 2");
        // The date in upper case still matches Report 1, so matching ignores case.
        search.setText(Utils.getDate(T0, "ddMMMyy").toUpperCase());
        expectNames("Report 1");
        search.setText("");
        settle(200);

        // long press renames; a blank name is refused
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.report_name)).setText("  ");
        rename.findViewById(R.id.agree).performClick();
        // A name of only spaces is refused, and the dialog stays open for another try.
        assertTrue(ShadowToast.showedToast(meter.getString(R.string.invalid_report_name)));
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.report_name)).setText("Lab AP");
        rename.findViewById(R.id.agree).performClick();
        settle(200);
        assertEquals("Lab AP", rowText(0, R.id.destination_name));
        // The stored entry at index 3 carries the new name, so the rename reached storage and not
        // only the row.
        assertEquals("Lab AP", TestResultDataSource.getDataSource(meter).getAllEntries().get(3).getName());

        // a swipe to the left shows Mail and Delete; Delete asks first
        drag(list.getChildAt(0), -400);
        settle(100);
        // The swiped row's second child holds the revealed buttons. A translation of 0 means it
        // has slid fully into view.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        assertEquals(2, menu.getChildCount());
        assertEquals(0f, menu.getTranslationX(), 0.5f);
        // The second button is Delete, and it asks for confirmation before removing anything.
        menu.getChildAt(1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(meter.getString(R.string.delete_message), ((TextView) confirm.findViewById(R.id.msg)).getText());
        ((Button) confirm.findViewById(R.id.agree)).performClick();
        expectNames("Report 1,Report 2");
        // Storage went from four entries to three.
        assertEquals(3, TestResultDataSource.getDataSource(meter).getAllEntries().size());

        // edit mode: select all, delete with confirmation
        reports.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, reports.findViewById(R.id.selection_layout).getVisibility());
        // Edit mode hides the tab bar, and the bar must be visible again once the list is emptied.
        assertEquals(View.GONE, meter.findViewById(android.R.id.tabhost).getVisibility());
        reports.findViewById(R.id.select_all).performClick();
        reports.findViewById(R.id.delete_view).performClick();
        ((Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.agree)).performClick();
        final View noReports = reports.findViewById(R.id.no_data_available);
        // The empty-state view appears only after the bulk delete has taken effect.
        waitFor("the rows to go", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noReports.getVisibility() == View.VISIBLE;
            }
        });
        settle(200);
        assertEquals(0, TestResultDataSource.getDataSource(meter).getAllEntries().size());
        assertEquals(View.VISIBLE, meter.findViewById(android.R.id.tabhost).getVisibility());
    }
}
