/*
 * Binds a list of combined test results to a swipeable expandable list. Each result becomes a
 * group row with its uplink and downlink averages, and each group has exactly one detail child
 * row. The adapter tracks one expanded group in expandedGroupPosition and the link whose details
 * are shown in linkDTO, and both fields are shared by every row. Clicks on a row or on one of its
 * link columns update these two fields and report through ClickCallback, which is expected to do
 * the real expanding and collapsing. When selection mode is on, the same clicks instead toggle the
 * result in the callback's selection and tick the row's checkbox.
 */
package com.cydebex.speedflex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allen.expandablelistview.BaseSwipeMenuExpandableListAdapter;
import com.baoyz.swipemenulistview.ContentViewWrapper;
import com.cydebex.speedflex.R;
import com.cydebex.speedflex.helpers.BaseResultDTO;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.LinkResultDTO;
import com.cydebex.speedflex.utils.FontManager;
import com.cydebex.speedflex.utils.Utils;

import java.util.List;

import org.apache.log4j.Logger;

public class ExpandableListAdapter extends BaseSwipeMenuExpandableListAdapter {
    /**
     * Used to inflate layouts, look up fonts through FontManager and read colour resources.
     */
    private Context _context;
    /**
     * Backing list of groups, stored as the caller's reference. When it is null there are no
     * groups and no children.
     */
    private List<CombinedTestResultDTO> mListCombinedTestResultDTO;
    /**
     * The link whose packet loss, frequency, RSSI and channel every child row shows, whichever
     * group that child belongs to. Link clicks and mainLayoutClick set it. Collapsing and setData
     * leave it as it was.
     */
    private LinkResultDTO linkDTO;
    private ClickCallback callback;
    /**
     * When true, getGroupViews ticks every checkbox, ahead of isDisSelectedAll and each item's own
     * flag. selectReport clears it.
     */
    private boolean isSelectedAll;
    /**
     * Switches row clicks from expand and collapse to selection toggling. It also shows the
     * checkboxes and forces the highlighted colours in updateLinkTestColor.
     */
    private boolean isSelectionEnabled = false;
    /**
     * When true and isSelectedAll is false, getGroupViews unticks every checkbox. selectReport
     * clears it.
     */
    private boolean isDisSelectedAll;
    private final Logger LOG = Logger
            .getLogger(ExpandableListAdapter.class);
    private final String TAG = ExpandableListAdapter.class.getName();
    /**
     * Position of the one group currently treated as expanded, or -1 when none is.
     */
    private int expandedGroupPosition = -1;


    /**
     * The callback must be non-null, because every click path and every child bind calls it
     * without a check.
     */
    public ExpandableListAdapter(Context context,
                                 List<CombinedTestResultDTO> listDataHeader, ClickCallback callback) {
        this._context = context;
        this.mListCombinedTestResultDTO = listDataHeader;
        this.callback = callback;
        isSelectionEnabled = false;


    }

    public boolean isCheckedAll() {
        return isSelectedAll;
    }

    /**
     * Sets the flag without notifying the list, so visible checkboxes change only on the next
     * redraw.
     */
    public void setCheckedAll(boolean isCheckedAll) {
        this.isSelectedAll = isCheckedAll;
    }

    public boolean isDisSelectedAll() {
        return isDisSelectedAll;
    }

    public void setDisSelectedAll(boolean isDisSelectedAll) {
        this.isDisSelectedAll = isDisSelectedAll;
    }

    /**
     * Handles a tap on a group's main area. Outside selection mode it toggles: tapping the
     * expanded group collapses it, and tapping any other group expands it with the downlink
     * preferred. For example, with nothing expanded, tapping group 3 that has both links sets
     * linkDTO to the downlink, highlights the downlink texts, records 3 and reports itemClicked(1,
     * 3). Tapping group 3 again calls collapse(3), sets -1 and greys both pairs.
     */
    public void mainLayoutClick(int groupPosition,
                                final CombinedTestResultDTO testResult, TextView dUnit, TextView dSpeed, TextView uUnit, TextView uSpeed, final CheckBox checkBox)
    {

        if (!isSelectionEnabled) {

            // This collapse test ignores which link is shown, unlike the per-link listeners, which
            // collapse only when their own link is displayed.
            if (expandedGroupPosition == groupPosition) {
                LOG.info(TAG + ": List Group colapsed - GroupPosition = "
                        + groupPosition);
                callback.collapse(groupPosition);
                expandedGroupPosition = -1;
                updateLinkTestColor(false, dUnit, dSpeed);
                updateLinkTestColor(false, uUnit, uSpeed);

            } else {

                LOG.info(TAG + ": List Group expanded - GroupPosition = "
                        + groupPosition);
                LinkResultDTO uplinkDTO = testResult.getUplinkDTO();
                LinkResultDTO downlinkDTO = testResult.getDownlinkDTO();
                // If neither link exists, linkDTO becomes null and link type 0 is reported, so the
                // child row renders blank.
                if (downlinkDTO != null) {
                    linkDTO = downlinkDTO;
                    updateLinkTestColor(true, dUnit, dSpeed);
                } else {
                    linkDTO = uplinkDTO;
                    updateLinkTestColor(true, uUnit, uSpeed);

                }

                expandedGroupPosition = groupPosition;
                // Link type 1 is passed for downlink and 0 for uplink throughout this adapter.
                callback.itemClicked(downlinkDTO != null ? 1 : 0, groupPosition);
            }
        } else {
            LOG.info(TAG + ": List Group selected - GroupPosition = "
                    + groupPosition);
            // In selection mode the tap toggles this result's selection and does not expand
            // anything.
            selectReport(checkBox, testResult);
        }

    }

    /**
     * Lets the host keep this field in step with the list's real expansion state, using -1 for
     * none. It does not trigger a redraw.
     */
    public void setExpandedGroupPosition(int expandedGroupPosition) {
        this.expandedGroupPosition = expandedGroupPosition;
    }

    /**
     * Notifies so that every group row redraws, showing or hiding its checkbox and recolouring its
     * link texts.
     */
    public void setSelectionEnabled(boolean isSelectionEnabled) {
        this.isSelectionEnabled = isSelectionEnabled;
        notifyDataSetChanged();
    }

    /**
     * Replaces the groups and redraws. expandedGroupPosition and linkDTO keep their old values,
     * even if they now refer to a different row.
     */
    public void setData(List<CombinedTestResultDTO> listDataHeader) {
        this.mListCombinedTestResultDTO = listDataHeader;
        notifyDataSetChanged();
    }

    public List<CombinedTestResultDTO> getData() {
        return mListCombinedTestResultDTO;
    }

    /**
     * Returns a fresh empty CombinedTestResultDTO instead of null when the list is null or the
     * position is past its end. A negative position still goes to List.get.
     */
    public CombinedTestResultDTO getSelectedData(int position) {
        if (mListCombinedTestResultDTO != null
                && position < mListCombinedTestResultDTO.size()) {
            return mListCombinedTestResultDTO.get(position);
        } else {
            return new CombinedTestResultDTO();
        }

    }




    /**
     * Each group has a single child that represents the group itself, so the group's result is
     * returned whatever the child position.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return mListCombinedTestResultDTO.get(groupPosition);
    }

    /**
     * With one child per group this is always 0 in practice. Because hasStableIds is false, the
     * list does not rely on these ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Builds the detail row from the shared linkDTO, not from groupPosition. The text therefore
     * reflects whichever link was last chosen. Views are looked up and given fonts only when a new
     * row is inflated, and are cached in a ViewHolderItem.
     */
    @SuppressLint("InflateParams")
    public View getChildViews(int groupPosition, int childPosition,
                              boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolderItem viewHolder = null;
        String pktLoss;
        String frequency;
        String rssi;
        String wifiChannel;

        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating with a null root is what the InflateParams suppression covers. The root's
            // layout parameters from the XML are not applied against the parent.
            convertView = infalInflater.inflate(R.layout.expandable_list_item,
                    null);

            viewHolder = new ViewHolderItem();
            viewHolder.pktLossView = (TextView) convertView
                    .findViewById(R.id.packet_loss);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.pktLossView, FontManager.Font.SEMI_BOLD);

            viewHolder.frequencyView = (TextView) convertView
                    .findViewById(R.id.frequency);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.frequencyView, FontManager.Font.SEMI_BOLD);

            viewHolder.rssiView = (TextView) convertView.findViewById(R.id.rssi);
            FontManager.getInstance(_context).setTypeface(viewHolder.rssiView,
                    FontManager.Font.SEMI_BOLD);

            viewHolder.wifiChannelView = (TextView) convertView
                    .findViewById(R.id.wifi_channel);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.wifiChannelView, FontManager.Font.SEMI_BOLD);

            viewHolder.pktLossHeader = (TextView) convertView
                    .findViewById(R.id.packet_loss_header);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.pktLossHeader, FontManager.Font.REGULAR);

            viewHolder.frequencyHeader = (TextView) convertView
                    .findViewById(R.id.frequency_header);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.frequencyHeader, FontManager.Font.REGULAR);

            viewHolder.rssiHeader = (TextView) convertView
                    .findViewById(R.id.rssi_header);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.rssiHeader, FontManager.Font.REGULAR);

            viewHolder.wifiChannelHeader = (TextView) convertView
                    .findViewById(R.id.wifi_channel_header);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.wifiChannelHeader, FontManager.Font.REGULAR);

            viewHolder.frequencyUnit = (TextView) convertView
                    .findViewById(R.id.frequency_unit);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.frequencyUnit, FontManager.Font.SEMI_BOLD);

            viewHolder.rssiUnit = (TextView) convertView
                    .findViewById(R.id.rssi_unit);
            FontManager.getInstance(_context).setTypeface(viewHolder.rssiUnit,
                    FontManager.Font.SEMI_BOLD);

            viewHolder.arrow = (ImageView) convertView
                    .findViewById(R.id.arrow);

            // The holder is stored in the tag so that a recycled convertView skips the
            // findViewById and font work.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // With no chosen link the four values are blanked. The arrow keeps whatever position it
        // had before.
        if (linkDTO != null) {
            pktLoss = linkDTO.getPktLoss();
            frequency = linkDTO.getFrequency();
            rssi = linkDTO.getRssi();
            wifiChannel = linkDTO.getWifichannel();

            viewHolder.pktLossView.setText(pktLoss + "%");
            viewHolder.frequencyView.setText(frequency);
            viewHolder.rssiView.setText(rssi);
            viewHolder.wifiChannelView.setText(wifiChannel);

            // Any link name other than exactly "Uplink", including "Downlink", places the arrow at
            // the downlink X supplied by the callback.
            if (linkDTO.getLink().equals("Uplink")) {

               float x = callback.getUplinkX();
                viewHolder.arrow.setX(x);
            } else {
                float x = callback.getDownlinkX();
                viewHolder.arrow.setX(x);

            }

        } else {

            viewHolder.pktLossView.setText("");
            viewHolder.frequencyView.setText("");
            viewHolder.rssiView.setText("");
            viewHolder.wifiChannelView.setText("");
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child while the list exists.
        return (mListCombinedTestResultDTO != null) ? 1 : 0;
    }

    @Override
    public BaseResultDTO getGroup(int groupPosition) {
        // The element is returned as its base type, and getGroupViews casts it back to
        // CombinedTestResultDTO.
        return mListCombinedTestResultDTO.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return (mListCombinedTestResultDTO != null) ? mListCombinedTestResultDTO
                .size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a group row: name, IP, the average of each link, date, time and checkbox. It then
     * installs click listeners that capture this row's result and position. Listeners are set
     * again on every bind, so a recycled view never keeps another row's handlers.
     */
    @SuppressLint("InflateParams")
    public View getGroupViews(final int groupPosition, boolean isExpanded,
                              View convertView, ViewGroup parent) {

        final CombinedTestResultDTO testResult = (CombinedTestResultDTO) getGroup(groupPosition);

        ViewHolderItemParent viewHolder = null;

        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = infalInflater.inflate(R.layout.result_item, null);

            viewHolder = new ViewHolderItemParent();
            viewHolder.destination_name = (TextView) convertView
                    .findViewById(R.id.destination_name);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.destination_name, FontManager.Font.REGULAR);

            viewHolder.downlink_speed_units = (TextView) convertView
                    .findViewById(R.id.downlink_speed_units);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.downlink_speed_units, FontManager.Font.SEMI_BOLD);

            viewHolder.uplink_speed_units = (TextView) convertView
                    .findViewById(R.id.uplink_speed_units);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.uplink_speed_units, FontManager.Font.SEMI_BOLD);

            viewHolder.destination_ip = (TextView) convertView
                    .findViewById(R.id.destination_ip);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.destination_ip, FontManager.Font.REGULAR);

            viewHolder.downlink_speed = (TextView) convertView
                    .findViewById(R.id.downlink_speed);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.downlink_speed, FontManager.Font.SEMI_BOLD);

            viewHolder.uplink_speed = (TextView) convertView
                    .findViewById(R.id.uplink_speed);
            FontManager.getInstance(_context).setTypeface(
                    viewHolder.uplink_speed, FontManager.Font.SEMI_BOLD);

            viewHolder.date = (TextView) convertView.findViewById(R.id.date);
            FontManager.getInstance(_context).setTypeface(viewHolder.date,
                    FontManager.Font.REGULAR);

            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            FontManager.getInstance(_context).setTypeface(viewHolder.time,
                    FontManager.Font.REGULAR);
            viewHolder.upLinkLayout = (LinearLayout) convertView
                    .findViewById(R.id.uplinkSpeedLayout);
            viewHolder.downLinkLayout = (LinearLayout) convertView
                    .findViewById(R.id.downlinkSpeedLayout);
            viewHolder.checkBoxLayout = (LinearLayout) convertView
                    .findViewById(R.id.checkBox_layout);
            viewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkBox);



            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolderItemParent) convertView.getTag();
        }
        final LinkResultDTO downLinkDTO = testResult.getDownlinkDTO();
        final LinkResultDTO upLinkDTO = testResult.getUplinkDTO();
        viewHolder.destination_name.setText(testResult
                .getName());
        // IP choice: when both links exist, and when only the downlink or neither exists, the
        // source IP is shown. Only an uplink-only result shows the destination IP.
        if (upLinkDTO != null && downLinkDTO != null) {
            viewHolder.destination_ip.setText(testResult
                    .getSourceIP());
        } else if (upLinkDTO != null) {
            viewHolder.destination_ip.setText(testResult
                    .getDestinationIP());
        } else {
            viewHolder.destination_ip.setText(testResult
                    .getSourceIP());
        }
        if (upLinkDTO != null) {
            viewHolder.upLinkLayout.setVisibility(View.VISIBLE);
            // The average comes as a string and is parsed with Double.parseDouble, so a null or
            // non-numeric value throws here instead of showing text.
            String averageValue = Utils.getSingleZeroFormatter().format(
                    Double.parseDouble(upLinkDTO.getAvgSignalStrength()));
            viewHolder.uplink_speed.setText(averageValue);
        } else {
            // INVISIBLE, unlike GONE, keeps the column's space in the layout when that link is
            // absent.
            viewHolder.upLinkLayout.setVisibility(View.INVISIBLE);
        }

        if (downLinkDTO != null) {
            String averageValue = Utils.getSingleZeroFormatter().format(
                    Double.parseDouble(downLinkDTO.getAvgSignalStrength()));
            viewHolder.downlink_speed.setText(averageValue);
            viewHolder.downLinkLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.downLinkLayout.setVisibility(View.INVISIBLE);
        }

        final TextView uUnit = viewHolder.uplink_speed_units;
        final TextView uSpeed = viewHolder.uplink_speed;
        final TextView dUnit = viewHolder.downlink_speed_units;
        final TextView dSpeed = viewHolder.downlink_speed;

        // Recycled views may still carry another row's highlight, so non-expanded rows, and all
        // rows in selection mode, are first reset. In selection mode updateLinkTestColor uses the
        // highlighted colours anyway.
        if ((expandedGroupPosition != groupPosition) || (isSelectionEnabled)) {
            updateLinkTestColor(false, uUnit, uSpeed);
            updateLinkTestColor(false, dUnit, dSpeed);
        }

        final CheckBox checkBox = viewHolder.checkBox;

        viewHolder.upLinkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isSelectionEnabled) {

                    LinkResultDTO uplinkDTO = testResult
                            .getUplinkDTO();
                    // Tapping the uplink of the group that is already showing its uplink collapses
                    // it. Otherwise the row switches to or expands onto the uplink. For example,
                    // if group 2 shows its downlink, tapping the uplink sets linkDTO to the
                    // uplink, reports itemClicked(0, 2) and swaps the highlight, and a second tap
                    // collapses.
                    if (expandedGroupPosition == groupPosition
                            && linkDTO.getLink().equals("Uplink")) {

                        callback.collapse(groupPosition);
                        expandedGroupPosition = -1;
                        updateLinkTestColor(false, dUnit, dSpeed);
                        updateLinkTestColor(false, uUnit, uSpeed);

                    } else if (uplinkDTO != null && !isSelectionEnabled) {
                        // A row without an uplink ignores the tap, apart from the collapse case
                        // above.
                        linkDTO = uplinkDTO;
                        callback.itemClicked(0, groupPosition);
                        expandedGroupPosition = groupPosition;
                        updateLinkTestColor(true, uUnit, uSpeed);
                        updateLinkTestColor(false, dUnit, dSpeed);
                    }

                } else {
                    LOG.info(TAG
                            + ": List Group checked - Report name = "
                            + testResult.getName());
                    selectReport(checkBox, testResult);

                }
            }
        });

        viewHolder.downLinkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isSelectionEnabled) {
                    // Mirrors the uplink listener: tapping the downlink of the group showing its
                    // downlink collapses it. Otherwise the row moves to the downlink and reports
                    // link type 1.
                    if (expandedGroupPosition == groupPosition
                            && linkDTO.getLink().equals("Downlink")) {

                        callback.collapse(groupPosition);
                        expandedGroupPosition = -1;
                        updateLinkTestColor(false, dUnit, dSpeed);
                        updateLinkTestColor(false, uUnit, uSpeed);
                    } else {

                        LinkResultDTO downlinkDTO = testResult
                                .getDownlinkDTO();
                        if (downlinkDTO != null && !isSelectionEnabled) {
                            linkDTO = downlinkDTO;
                            callback.itemClicked(1, groupPosition);
                            expandedGroupPosition = groupPosition;
                            updateLinkTestColor(true, dUnit, dSpeed);
                            updateLinkTestColor(false, uUnit, uSpeed);
                        }

                    }
                } else {
                    LOG.info(TAG
                            + ": List Group checked - Report name = "
                            + testResult.getName());
                    selectReport(checkBox, testResult);
                }
            }

        });

        // The same test time is formatted twice with different patterns, one for the date text and
        // one for the time text.
        String date = Utils.getDate(testResult.getTest_time(),
                "ddMMMyy");
        String time = Utils.getDate(testResult.getTest_time(),
                "HH:mm:ss");
        viewHolder.date.setText(date);
        viewHolder.time.setText(time);

        // GONE removes the checkbox's space entirely when selection mode is off.
        if (isSelectionEnabled) {

            viewHolder.checkBoxLayout
                    .setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBoxLayout
                    .setVisibility(View.GONE);
        }

        // selectReport sets the checkbox state itself from the callback's answer, so the box's own
        // toggle is overridden.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.info(TAG
                        + ": List Group checked - Report name = "
                        + testResult.getName());

                selectReport(checkBox, testResult);
            }
        });
        // Precedence is select-all, then deselect-all, then the item's stored flag. The two bulk
        // flags change only what is displayed; they do not update testResult or the callback's
        // selection.
        if (isSelectedAll)
            viewHolder.checkBox.setChecked(true);
        else if (isDisSelectedAll) {
            viewHolder.checkBox.setChecked(false);

        } else {

            viewHolder.checkBox.setChecked(testResult
                    .isSelected());
        }


        // Reapplies the highlight to the expanded row after the reset above, choosing the pair
        // that matches linkDTO's link name. If linkDTO is null, neither pair is highlighted.
        if (expandedGroupPosition != -1
                && expandedGroupPosition == groupPosition) {

            if (linkDTO != null && linkDTO.getLink().equals("Downlink")) {
                updateLinkTestColor(true, dUnit, dSpeed);
                updateLinkTestColor(false, uUnit, uSpeed);

            } else if (linkDTO != null && linkDTO.getLink().equals("Uplink")) {
                updateLinkTestColor(false, dUnit, dSpeed);
                updateLinkTestColor(true, uUnit, uSpeed);
            }

        }

        return convertView;
    }

    /**
     * The callback's isSelected answer decides the direction of the toggle, and the checkbox, the
     * callback's set and the item's flag are all updated to match. Clearing both bulk flags means
     * later redraws show each item's own flag.
     */
    private void selectReport(CheckBox checkBox,
                              final CombinedTestResultDTO testResult) {
        isDisSelectedAll = false;
        isSelectedAll = false;
        if (callback.isSelected(testResult)) {

            checkBox.setChecked(false);
            callback.removeFromSelection(testResult);
            testResult.setSelected(false);

        } else {

            checkBox.setChecked(true);
            callback.addToSelection(testResult);
            testResult.setSelected(true);
        }
    }

    /**
     * Highlighted colours apply when the link is expanded or when selection mode is on. Otherwise
     * the two header colours are used. The unit and speed texts each get their own colour.
     */
    private void updateLinkTestColor(boolean expand,
                             TextView unitView,
                             TextView speedView) {
        Resources res = _context.getResources();
        // In selection mode every row uses the highlighted colours, whatever expand says.
        if (isSelectionEnabled || expand) {
            unitView.setTextColor(res.getColor(R.color.expandable_item_unit));
            speedView.setTextColor(res.getColor(R.color.expandable_group_item_date));
        } else {
            unitView.setTextColor(res.getColor(R.color.reports_header_light));
            speedView.setTextColor(res.getColor(R.color.reports_header_color));

        }

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows cannot be selected as list items. Interaction happens on the group rows.
        return false;
    }

    /**
     * Cached views of one group row, filled once when the row layout is inflated.
     */
    class ViewHolderItemParent {
        TextView destination_name;
        TextView destination_ip;
        TextView downlink_speed;
        TextView uplink_speed;
        TextView date;
        TextView time;
        TextView uplink_speed_units;
        TextView downlink_speed_units;
        LinearLayout upLinkLayout;
        LinearLayout downLinkLayout;
        LinearLayout checkBoxLayout;
        CheckBox checkBox;
    }

    /**
     * Cached views of the detail row. The header and unit views only receive fonts here, and their
     * text comes from the layout.
     */
    class ViewHolderItem {
        TextView pktLossView;
        TextView rssiView;
        TextView frequencyView;
        TextView wifiChannelView;
        TextView pktLossHeader;
        TextView rssiHeader;
        TextView frequencyHeader;
        TextView wifiChannelHeader;
        TextView rssiUnit;
        TextView frequencyUnit;
        ImageView arrow;
    }

    /**
     * Host hooks that the adapter calls to check and change the selection, to expand or collapse a
     * group, and to get the arrow's X position for each link.
     */
    public interface ClickCallback {
        boolean isSelected(CombinedTestResultDTO reportDTO);

        void addToSelection(CombinedTestResultDTO reportDTO);

        void removeFromSelection(CombinedTestResultDTO reportDTO);

        void showEditAlert(CombinedTestResultDTO name);

        void itemClicked(int linkType, int groupPosition);

        float getUplinkX();

        float getDownlinkX();

        void collapse(int groupPosition);
    }

    /**
     * Every group row allows the swipe menu.
     */
    @Override
    public boolean isGroupSwipable(int groupPosition) {
        return true;
    }

    public void setSwipable(boolean isSwipable) {
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSwipable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Wraps the normal group view. The true flag tells the swipe library that the view may be
     * reused.
     */
    @Override
    public ContentViewWrapper getGroupViewAndReUsable(int groupPosition,
                                                      boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = getGroupViews(groupPosition, isExpanded, convertView,
                parent);
        return new ContentViewWrapper(convertView, true);
    }

    /**
     * Same wrapping for the single detail child row, which is also marked as reusable.
     */
    @Override
    public ContentViewWrapper getChildViewAndReUsable(int groupPosition,
                                                      int childPosition, boolean isLastChild, View convertView,
                                                      ViewGroup parent) {
        convertView = getChildViews(groupPosition, childPosition, isLastChild,
                convertView, parent);
        return new ContentViewWrapper(convertView, true);
    }


}
