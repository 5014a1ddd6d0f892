/*
 * Shows the stored speed test results as a swipeable, expandable list and lets the user search,
 * sort, rename, delete, mail and print them. onCreateView wires the views and adapter, then
 * getEntries loads every combined entry through DBOperationAsyncTask; its callback stores the full
 * list in combinedEnteries and starts a date-time sort, newest first. Searching filters
 * combinedEnteries into a new list handed to the adapter, and each sort works on whatever list the
 * adapter currently holds. Edit mode collects rows into mSelectedListResult for delete, mail and
 * print. Mail and print both run SendMail with this fragment as its listener, and isSendMail
 * decides in onFileCreated whether the files are mailed or the PDF is printed.
 */
package com.cydebex.speedflex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allen.expandablelistview.SwipeMenuExpandableCreator;
import com.allen.expandablelistview.SwipeMenuExpandableListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.cydebex.speedflex.adapter.ExpandableListAdapter;
import com.cydebex.speedflex.adapter.ReportFormatListAdaptor;
import com.cydebex.speedflex.async.DBListener;
import com.cydebex.speedflex.async.FileCreateListener;
import com.cydebex.speedflex.async.QueryParam;
import com.cydebex.speedflex.async.SendMail;
import com.cydebex.speedflex.async.SortingListener;
import com.cydebex.speedflex.async.SortingParam;
import com.cydebex.speedflex.async.SortingParam.SortBy;
import com.cydebex.speedflex.async.SortingTask;
import com.cydebex.speedflex.database.DBOperationAsyncTask;
import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.helpers.BaseResultDTO;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.LinkResultDTO;
import com.cydebex.speedflex.utils.FontManager;
import com.cydebex.speedflex.utils.MpermissionManager;
import com.cydebex.speedflex.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Serves as the click handler for its own toolbar and edit-bar views, and as the
 * FileCreateListener that receives the report files built by SendMail.
 */
public class ReportTab extends SuperFragment implements FileCreateListener, View.OnClickListener {

	/**
	 * Holds the displayed rows, which after a search are a filtered copy rather than
	 * combinedEnteries itself; the sort tasks read adapter.getData(), not the full list.
	 */
	private ExpandableListAdapter adapter;
	private SwipeMenuExpandableListView mExpandableListView;

	private View mView;
	private View resultsView;

	private TextView downlink_speed_units;
	private TextView downlink_speed;
	private TextView date;
	private TextView time;
	private View footerView;

	private ImageButton printBtn;
	private ImageButton mailBtn;
	private EditText searchView;
	private CheckBox cbDesitination;
	private CheckBox cbDownlink;
	private CheckBox cbUplink;
	private CheckBox cbDatetime;
	private TextView uplink_speed;
	private TextView uplink_speed_units;
	private TextView noReportsAvailable;
	/**
	 * Full, unfiltered result list from the database. It stays null until the getEntries callback
	 * runs, searches filter it, and deletes remove rows from it.
	 */
	private List<CombinedTestResultDTO> combinedEnteries;
	private LinearLayout printView;
	private LinearLayout mailView;
	private LinearLayout deleteView;
	private LinearLayout editTabs;
	private ImageButton deleteButton;
	private ImageButton edit;
	private ImageButton close;
	private RelativeLayout rootLayout;
	private TextView destination_ip;
	private TextView destination_name;
	private TextView selectAll;
	private TextView disselectAll;
	private final Logger LOG = Logger.getLogger(ReportTab.class);
	private final String TAG = ReportTab.class.getName();
	private SwipeMenuExpandableCreator creator;
	private MeterActivity activity;
	/**
	 * Group position of the last expanded row, or -1 before any row has expanded. The expand
	 * listener uses it to keep a single group open, and collapse calls elsewhere close this group.
	 */
	protected int previousGroup =-1;
	/**
	 * True while selection mode is showing; while it is set, rows are not expanded and the rename
	 * dialog is not opened.
	 */
	private boolean isEditEnabled  = false;
	/**
	 * Rows picked in edit mode, filled by the adapter callbacks and by select all, cleared on
	 * entering and leaving edit mode. The list object itself is handed to SendMail and to
	 * confirmDeleteAlert.
	 */
	private List<CombinedTestResultDTO> mSelectedListResult=new ArrayList<CombinedTestResultDTO>();
	/**
	 * Reused "Loading test results" dialog for database loads and sorts, created on first use by
	 * showLoadingDialog.
	 */
	private ProgressDialog progress;
	private SortingTask sortingTask;
	private DBOperationAsyncTask getEntyiesTask;
	/**
	 * Dialog shown while SendMail builds report files; onFileCreated dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	protected SendMail mSendmailTask;
	/**
	 * Set before SendMail runs and read in onFileCreated: true mails the files, false prints the
	 * PDF.
	 */
	private boolean isSendMail;
	private DBOperationAsyncTask deleteReportTask;
	/**
	 * Maps each report format name to whether it is chosen. Created lazily by
	 * createReportItemList, which sets every entry back to false on each call.
	 */
	private HashMap<String, Boolean> itemSelectionStatusMap=null;
	/**
	 * Kept in a field because the print adapter's onWrite runs later, after print() has returned.
	 */
	private Uri fileToPrint;
	@Override
	public void onAttach(Activity activity) {
		// The host must be a MeterActivity or this cast throws; the reference is later used to
		// show and hide the activity's tabs.
		this.activity = (MeterActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		// Print controls are disabled while paused and when a print job starts from
		// printBtnPressed; they are turned back on each time the fragment resumes.
		printBtn.setEnabled(true);
		printView.setEnabled(true);
		super.onResume();
		}
	
	@Override
	public void onPause() {
		printBtn.setEnabled(false);
		printView.setEnabled(false);
		super.onPause();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.reports, null);
		resultsView = inflater.inflate(R.layout.result_item, null);
		footerView =  inflater.inflate(R.layout.footerview, null);
		mExpandableListView = (SwipeMenuExpandableListView) mView.findViewById(R.id.expandableListView);
		// The footer is added before setAdapter is called, which ListView on older Android
		// versions requires.
		mExpandableListView.addFooterView(footerView);
		editTabs = (LinearLayout) mView.findViewById(R.id.edit_tabs);
		deleteView = (LinearLayout) editTabs.findViewById(R.id.delete_view);
		printView = (LinearLayout) editTabs.findViewById(R.id.print_view);
		mailView = (LinearLayout) editTabs.findViewById(R.id.mail_view);
		deleteButton = (ImageButton) editTabs.findViewById(R.id.delete_icon);
		TextView delete_tv = (TextView) editTabs.findViewById(R.id.delete_tv);
		FontManager.getInstance(activity).setTypeface(delete_tv,FontManager.Font.REGULAR);

		TextView mailTV = (TextView) editTabs.findViewById(R.id.mailTV);
		FontManager.getInstance(activity).setTypeface(mailTV,FontManager.Font.REGULAR);

		TextView printTv = (TextView) editTabs.findViewById(R.id.printTv);
		FontManager.getInstance(activity).setTypeface(printTv,FontManager.Font.REGULAR);

		selectAll = (TextView) mView.findViewById(R.id.select_all);
		FontManager.getInstance(activity).setTypeface(selectAll,FontManager.Font.REGULAR);

		disselectAll = (TextView) mView.findViewById(R.id.disselect_all);
		FontManager.getInstance(activity).setTypeface(disselectAll,FontManager.Font.REGULAR);

		destination_name = (TextView) resultsView.findViewById(R.id.destination_name);
		FontManager.getInstance(getActivity()).setTypeface(destination_name, FontManager.Font.REGULAR);

		destination_ip = (TextView) resultsView.findViewById(R.id.destination_ip);
		FontManager.getInstance(getActivity()).setTypeface(destination_ip, FontManager.Font.REGULAR);

		downlink_speed = (TextView) resultsView.findViewById(R.id.downlink_speed);
		FontManager.getInstance(getActivity()).setTypeface(downlink_speed, FontManager.Font.SEMI_BOLD);

		downlink_speed_units = (TextView) resultsView.findViewById(R.id.downlink_speed_units);
		FontManager.getInstance(getActivity()).setTypeface(downlink_speed_units, FontManager.Font.SEMI_BOLD);

		uplink_speed = (TextView) resultsView.findViewById(R.id.uplink_speed);
		FontManager.getInstance(getActivity()).setTypeface(uplink_speed, FontManager.Font.SEMI_BOLD);


		uplink_speed_units = (TextView) resultsView.findViewById(R.id.uplink_speed_units);
		FontManager.getInstance(getActivity()).setTypeface(uplink_speed_units, FontManager.Font.SEMI_BOLD);

		date = (TextView) resultsView.findViewById(R.id.date);
		FontManager.getInstance(getActivity()).setTypeface(date, FontManager.Font.REGULAR);

		time = (TextView) resultsView.findViewById(R.id.time);
		FontManager.getInstance(getActivity()).setTypeface(time, FontManager.Font.REGULAR);

		noReportsAvailable = (TextView) mView.findViewById(R.id.no_data_available);
		FontManager.getInstance(getActivity()).setTypeface(noReportsAvailable, FontManager.Font.REGULAR);

		printBtn = (ImageButton) mView.findViewById(R.id.printBtn);

		rootLayout = (RelativeLayout) mView.findViewById(R.id.list_back_view);

		mailBtn = (ImageButton) mView.findViewById(R.id.mailBtn);


		searchView = (EditText) mView.findViewById(R.id.searchViewEt);
		FontManager.getInstance(activity).setTypeface(searchView,FontManager.Font.REGULAR);
		searchView.addTextChangedListener(new EditTextWatcher());

		cbDesitination = (CheckBox) mView.findViewById(R.id.cbDesitination);
		FontManager.getInstance(activity).setTypeface(cbDesitination,FontManager.Font.SEMI_BOLD);

		cbDownlink = (CheckBox) mView.findViewById(R.id.cbDownlink);
		FontManager.getInstance(activity).setTypeface(cbDownlink,FontManager.Font.SEMI_BOLD);

		cbUplink = (CheckBox) mView.findViewById(R.id.cbUplink);
		FontManager.getInstance(activity).setTypeface(cbUplink,FontManager.Font.SEMI_BOLD);

		cbDatetime = (CheckBox) mView.findViewById(R.id.cbDatetime);
		FontManager.getInstance(activity).setTypeface(cbDatetime,FontManager.Font.SEMI_BOLD);

		edit=(ImageButton) mView.findViewById(R.id.edit);
		close=(ImageButton) mView.findViewById(R.id.close);

		// Shown before loading starts; the getEntries callback or the sort it starts dismisses it.
		showLoadingDialog();

		mExpandableListView.setGroupIndicator(null);
		// combinedEnteries is still null here, so the adapter starts without rows; getEntries
		// supplies them later through setData. The callback object links adapter events back to
		// this fragment's selection list and edit flag.
		adapter = new ExpandableListAdapter(getActivity(), combinedEnteries,new ExpandableListAdapter.ClickCallback(){
			@Override
			public void itemClicked(int link,int rowIndex) {
				// Outside edit mode a row click expands the row; in edit mode it is collapsed
				// instead, so rows stay closed while the user picks them.
				if (!isEditEnabled) {
					mExpandableListView.expandGroup(rowIndex);
					adapter.notifyDataSetChanged();
				} else {
					mExpandableListView.collapseGroup(rowIndex);
				}
			}

			@Override
			public void collapse(int rowIndex) {
				if (!isEditEnabled ) {
					mExpandableListView.collapseGroup(rowIndex);
				}
			}

			@Override
			public void showEditAlert(CombinedTestResultDTO dto) {
				if (!isEditEnabled) {
					showEditReportNameAlert(dto);
				}

			}

			@Override
			public void addToSelection(CombinedTestResultDTO data) {
				// Selection is kept by the fragment, not the adapter, so delete, mail and print
				// can read mSelectedListResult directly.
				mSelectedListResult.add(data);
			}

			@Override
			public void removeFromSelection(CombinedTestResultDTO data) {
				// List.remove drops only the first element equal to data, so this relies on each
				// row being added once.
				mSelectedListResult.remove(data);
			}

			@Override
			public boolean isSelected(CombinedTestResultDTO data) {
				// Lets the adapter redraw checkbox state from the fragment's list, matched by
				// equals.
				return mSelectedListResult.contains(data);
			}

			@Override
			public float getDownlinkX() {
				// Returns the screen x of the downlink header's centre plus the arrow_x dimension.
				// For a header at x=200 that is 101 px wide and arrow_x of 8, the result is 200 +
				// 50 + 8 = 258, since width/2 is integer division.
				int[] location = new int[2];
				cbDownlink.getLocationOnScreen(location);
				return location[0]+cbDownlink.getWidth()/2+getResources().getDimension(R.dimen.arrow_x);
			}

			@Override
			public float getUplinkX() {
				// Same calculation as getDownlinkX, measured against the uplink header.
				int[] location = new int[2];
				cbUplink.getLocationOnScreen(location);
				return location[0]+cbUplink.getWidth()/2+getResources().getDimension(R.dimen.arrow_x);
			}
		});

		mExpandableListView.setAdapter(adapter);
		
		// Keeps one group open at a time. With group 1 open, expanding group 3 collapses group 1
		// and stores 3 in previousGroup; expanding the same group again leaves it alone.
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != previousGroup)
					mExpandableListView.collapseGroup(previousGroup);
				previousGroup = groupPosition;
			}
		});

		mExpandableListView.setOnMenuItemClickListener(new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {

			@Override
			public boolean onMenuItemClick(int groupPosition, int childPosition,
					SwipeMenu menu, int index) {
				 // The menu index follows the item order in createMailDeleteMenu: 0 is mail and 1
				 // is delete. The one-item list serves both actions.
				 CombinedTestResultDTO resultDTO = adapter.getSelectedData(groupPosition);
				 // A swipe acts on a single row, so that row is wrapped in a one-element list to
				 // reuse the same mail and delete paths as edit mode.
				 final ArrayList<CombinedTestResultDTO> swipedResults=new ArrayList<CombinedTestResultDTO>();
				 swipedResults.add(resultDTO);
				switch (index) {
				case 0:
					// Mail from the swipe menu asks for both location and storage permission; a
					// plain denial does nothing, and a permanent denial shows a snackbar.
					MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{ MpermissionManager.PermissionType.LOCATION,MpermissionManager.PermissionType.STORAGE}, new MpermissionManager.PermissionCallback() {

						@Override
						public void permissionDenied() {
						}

						@Override
						public void permissionDeniedWithNeverAskAgain() {
							MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Location & Storage permission.");
						}

						@Override
						public void permissionAllowed() {
							LOG.info(TAG + ": Mail selected from swipe menu");
							// Must be set before SendMail completes so onFileCreated mails the
							// files instead of printing them.
							isSendMail = true;
							onSendMail(swipedResults);
						}
					});
					break;
				case 1:
					LOG.info(TAG + ": Delete selected from swipe menu");
					// Delete only proceeds after the user confirms in the dialog.
					confirmDeleteAlert(swipedResults);
					break;
				}
				return false;
			}
		});
		
		// Builds the swipe menu for group rows of view type 0 only; createChild adds no items, so
		// child rows get no swipe menu. The item order here fixes the index values checked in
		// onMenuItemClick.
		creator = new SwipeMenuExpandableCreator(){

			@Override
			public void createGroup(SwipeMenu menu) {
				switch (menu.getViewType()) {
				case 0:
					createMailDeleteMenu(menu);
					break;
				}

			}

			@Override
			public void createChild(SwipeMenu menu) {
				
			}
			private void createMailDeleteMenu(SwipeMenu menu) {
				SwipeMenuItem mailItem = new SwipeMenuItem(
						getActivity());
				mailItem.setBackground(new ColorDrawable(getResources().getColor(R.color.mail_background_color)));
				// 60dp is converted to pixels for the current screen; at density 2.0 that is 120
				// px.
				mailItem.setWidth(dp2px(60));
				mailItem.setIcon(R.drawable.mail_btn);
				menu.addMenuItem(mailItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getActivity());
				deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.delete_background_color)));
				deleteItem.setWidth(dp2px(60));
				deleteItem.setIcon(R.drawable.delete_btn);
				menu.addMenuItem(deleteItem);
			}
		};	
		mExpandableListView.setMenuCreator(creator);
		
		// Returning true consumes the click so ExpandableListView does not toggle the group
		// itself; the adapter's mainLayoutClick receives the row's speed views and checkbox and
		// handles the click.
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition,
					long id) {
				TextView dUnit=(TextView) view.findViewById(R.id.downlink_speed_units);
				TextView dSpeed=(TextView) view.findViewById(R.id.downlink_speed);
				TextView uUnit=(TextView) view.findViewById(R.id.uplink_speed_units);
				TextView uSpeed=(TextView) view.findViewById(R.id.uplink_speed);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				CombinedTestResultDTO combinedDTO=adapter.getSelectedData(groupPosition);
				adapter.mainLayoutClick(groupPosition,combinedDTO, dUnit, dSpeed, uUnit, uSpeed,checkBox);
				return true;
		}
			});

		// The position given here is a flat list position, in which an expanded group's child row
		// takes up one slot. The loop finds the first expanded group, and positions after it are
		// shifted back by one. Example: with group 2 open, flat position 3 is its child and maps
		// to group 2, while flat position 4 maps to group 3.
		mExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CombinedTestResultDTO combinedDTO;
				boolean isExpanded = false;
				int expandedPosition = -1;
				for(int i=0; i < adapter.getGroupCount(); i++) {
					if(mExpandableListView.isGroupExpanded(i)) {
						isExpanded = true;
						expandedPosition = i;
						break; 
					}
				}
				if (isExpanded && position!=0 && position > expandedPosition) {
					combinedDTO=adapter.getSelectedData(position-1);
				} else {
					combinedDTO = adapter.getSelectedData(position);
				}
				// Long press opens the rename dialog only outside edit mode, the same rule the
				// adapter's showEditAlert callback follows.
				if (!isEditEnabled) {
					LOG.info(TAG + ": Edit report name dialog opened");
					showEditReportNameAlert(combinedDTO);
				}
				return true;
			}
		});
		// Header listeners are in place before loading starts, because the load callback checks
		// the date-time header.
		updateSortingHeaderListeners();

		printBtn.setOnClickListener(this);
		rootLayout.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		printView.setOnClickListener(this);
		mailView.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		mailBtn.setOnClickListener(this);
		selectAll.setOnClickListener(this);
		disselectAll.setOnClickListener(this);
		edit.setOnClickListener(this);
		close.setOnClickListener(this);

	// Started last, after the adapter and header checkboxes exist, because its callback writes to
	// both.
	getEntries();


	return mView;
	}

	private void disableSwipe(){
		// Turning swipe off lets edit-mode taps act as selection instead of opening the mail and
		// delete menu.
		adapter.setSwipable(false);
	}

	private void enableSwipe(){
		adapter.setSwipable(true);
		// The creator is set again when swipe comes back so rows rebuild their mail and delete
		// menu.
		mExpandableListView.setMenuCreator(creator);
	}

	/**
	 * Prints the selected reports: needs a non-empty selection and storage permission, then builds
	 * the report through SendMail with isSendMail false so onFileCreated sends the PDF to the
	 * printer.
	 */
	protected void printBtnPressed() {
		LOG.info(TAG + ": Print command given for selected reports");
		// Cleared before the permission prompt so any completion of SendMail from this point is
		// handled as a print.
		isSendMail = false;
		if(mSelectedListResult.size() <= 0) {
			LOG.info(TAG + ": Print Error - No report selected");
			Utils.showToast(getActivity(),getString(R.string.print_report_error) ,Toast.LENGTH_SHORT);
		} else {
			MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.STORAGE},new MpermissionManager.PermissionCallback() {

				@Override
				public void permissionDenied() {
				}

				@Override
				public void permissionDeniedWithNeverAskAgain() {
				MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Storage permission.");
				}
				@Override
				public void permissionAllowed() {
					// Disabled until the fragment next resumes, so the print action cannot be
					// started again while the file is being built.
					printBtn.setEnabled(false);
					printView.setEnabled(false);
					mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading");
					// Resets every format to unchecked first, so any choice left from an earlier
					// mail dialog does not leak into printing.
					createReportItemList();
					final String[] itemList = getResources().getStringArray(R.array.report_formats);
					// Exactly one format is then marked: the entry at index 1 of report_formats.
					itemSelectionStatusMap.put(itemList[1], true);
					mSendmailTask = new SendMail(mSelectedListResult, ReportTab.this, getActivity(),itemSelectionStatusMap,false);
					if (mSendmailTask!=null) {
						mSendmailTask.execute();
					}
				}
			});
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from task callbacks; it does nothing once the
	 * fragment is detached and getActivity returns null. Any dialog already showing is dismissed
	 * before the single shared instance is shown again.
	 */
	public void showLoadingDialog() {
		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					if (progress == null) {
						progress = new ProgressDialog(getActivity());
						progress.setMessage("Loading test results....");
						progress.setCancelable(false);
					}
					progress.show();
				}
			});
		}
	}

	/**
	 * Also posted to the UI thread. The adapter is refreshed only when a dialog was actually
	 * showing, so a call with no dialog open changes nothing.
	 */
	public void dismissLoadingDialog() {
		if (null != getActivity()) { 
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		}
	}
	
	private void onSendMail(List<CombinedTestResultDTO> results) {
		// An empty list shows an error toast, while a null list goes on to the format dialog.
		if (results != null && results.size() <= 0) {
			LOG.info(TAG + ": Cannot send mail because no reports are available");
			Utils.showToast(getActivity(), getString(R.string.mail_report_error), Toast.LENGTH_SHORT);
		} else {
			acceptAttachmentTypeAndSendMail(results);
		}
	}

	/**
	 * Asks which report formats to attach and, on OK, builds them with SendMail. The dialog's list
	 * adapter works on itemSelectionStatusMap, so whatever the user ticks there is what SendMail
	 * receives.
	 */
	void acceptAttachmentTypeAndSendMail(final List<CombinedTestResultDTO> results) {
		LOG.info(TAG + ": Dialog to select report format opened");
		// Every format starts unchecked each time the dialog opens.
		createReportItemList();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View layout = inflater.inflate(R.layout.report_format_dialog,(ViewGroup) mView.findViewById(R.id.report_dialog));

		if (null != layout && null != builder) {
			final TextView report_format = (TextView) layout.findViewById(R.id.reportFormat);
			FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(report_format,FontManager.Font.SEMI_BOLD);

			final Button cancelButton = (Button) layout.findViewById(R.id.cancel_btn);
			FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(cancelButton,FontManager.Font.SEMI_BOLD);
			final Button okButton = (Button) layout.findViewById(R.id.send_mail_btn);
			FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(okButton,FontManager.Font.SEMI_BOLD);

			ListView reportFormatListView = (ListView) layout.findViewById(R.id.report_format_lv);
			ReportFormatListAdaptor reportFormatListAdaptor = new ReportFormatListAdaptor(getActivity(), itemSelectionStatusMap);

			if (null != reportFormatListView && null != reportFormatListAdaptor) {
				reportFormatListView.setAdapter(reportFormatListAdaptor);
			}

			builder.setInverseBackgroundForced(true);
			builder.setView(layout);
			final AlertDialog alert = builder.create();

			if (null != alert && null != okButton && null != cancelButton) {
				alert.show();
				final Window window = alert.getWindow();

				// The dialog is 300dp wide, converted by screen density; at density 1.5 the width
				// is 450 px, and the height wraps the content.
				int dimens = 300;  
				final float density = getResources().getDisplayMetrics().density;
				int finalDimens = (int) (dimens * density);
				window.setLayout(finalDimens, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Not cancellable, so the dialog closes only through OK or Cancel.
				alert.setCancelable(false);

				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stays true unless at least one format is checked; with nothing checked a
						// toast appears and the dialog stays open.
						Boolean errorFlag= true;
						if (itemSelectionStatusMap != null) {
							for (Map.Entry<String, Boolean> entry : itemSelectionStatusMap
									.entrySet()) {
								final Boolean value = entry.getValue();

								if (value) {
									errorFlag =false;
								}
							}
						}
						if (errorFlag) {
							Utils.showToast(getActivity(),getString(R.string.no_report_format_value_is_selected),Toast.LENGTH_SHORT);
						} else {
							alert.dismiss();
							// The progress dialog stays up until onFileCreated dismisses it.
							mProgressDialog = ProgressDialog.show(getActivity(), "", "Loading");
							mSendmailTask = new SendMail(results, ReportTab.this, getActivity(),itemSelectionStatusMap,false);
							if (mSendmailTask!=null) {
								mSendmailTask.execute();
							}
						}
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Keeps one map instance across calls but sets each name from report_formats back to false;
	 * null names in the array are skipped, and a null array leaves the map as it was.
	 */
	private void createReportItemList() {
		if (itemSelectionStatusMap == null) {
			itemSelectionStatusMap = new HashMap<String, Boolean>();
		}

		final String[] itemList = getResources().getStringArray(R.array.report_formats);

		if (null == itemList) {
			return;
		}

		for (int itemListIndex = 0; itemListIndex < itemList.length; itemListIndex++) {
			if(itemList[itemListIndex]!=null){
				itemSelectionStatusMap.put(itemList[itemListIndex], false);
			}
		}
	}

	/**
	 * An empty list hides the list view, shows the no-reports label and disables the sort headers.
	 * A null list takes the else branch, so the list stays visible.
	 */
	private void updateDataVisibility() {
		if (combinedEnteries!=null && combinedEnteries.size() <= 0) {
			mExpandableListView.setVisibility(View.GONE);
			noReportsAvailable.setVisibility(View.VISIBLE);
			enabbleSortingViews(false);
		} else {
			mExpandableListView.setVisibility(View.VISIBLE);
			noReportsAvailable.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties the adapter, removes every child view of the LinearLayout1 container and drops the
	 * current selection.
	 */
	void clearData() {
		if (null != adapter) {
			adapter.setData(null);
		}
		if (null != mView) {
			final RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.LinearLayout1);
			layout.removeAllViews();
		}
		mSelectedListResult.clear();
		super.onStop();
	}

	/**
	 * Turns the four sort headers' clickability on or off and resets their icons and colours to
	 * the inactive look.
	 */
	protected void enabbleSortingViews(boolean enabled) {
		cbDesitination.setClickable(enabled);
		cbDownlink.setClickable(enabled);
		cbUplink.setClickable(enabled);
		cbDatetime.setClickable(enabled);
		if (enabled) {
			// enabled is always true on this branch, so the date-time sort runs descending.
			dateTimeCheckedOperation(enabled);
		} else {
			// When disabled, the destination header is also greyed here, so all four headers look
			// inactive.
			cbDesitination.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent,0);
			cbDesitination.setTextColor(getResources().getColor(R.color.gray));
		}
		cbDownlink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent,0);
		cbDownlink.setTextColor(getResources().getColor(R.color.gray));

		cbUplink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent,0);
		cbUplink.setTextColor(getResources().getColor(R.color.gray));

		cbDatetime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent,0);
		cbDatetime.setTextColor(getResources().getColor(R.color.gray));
	}

	/**
	 * Enters selection mode: swipe menus are turned off, the open group is collapsed, checkboxes
	 * and the select bar appear, the search bar hides, and the host activity hides its tabs.
	 */
	private void showListSelection(){
		disableSwipe();
		isEditEnabled = true;
		if(previousGroup>=0 && mExpandableListView!=null){
			mExpandableListView.collapseGroup(previousGroup);
		}
		if (null != adapter) {
			adapter.setSelectionEnabled(isEditEnabled);
		}
		final LinearLayout selection_layout = (LinearLayout) mView.findViewById(R.id.selection_layout);
		mView.findViewById(R.id.checkBox_layout).setVisibility(View.VISIBLE);
		selection_layout.setVisibility(View.VISIBLE);
		final LinearLayout search_layout = (LinearLayout) mView.findViewById(R.id.search_layout);
		search_layout.setVisibility(View.GONE);
		activity.showHideTab(false);
		editTabs.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves selection mode and undoes showListSelection. Sorting is re-enabled, which re-runs the
	 * date-time sort, only when entries exist; every entry's selected flag is cleared, along with
	 * mSelectedListResult and the adapter's checked-all state.
	 */
	private void hideListSelection(){
		if (combinedEnteries.size() == 0) {
			enabbleSortingViews(false);
		} else {
			enabbleSortingViews(true);
		}
		enableSwipe();
		isEditEnabled = false;
		if (combinedEnteries != null) {
			final Iterator<CombinedTestResultDTO> itr = this.combinedEnteries.listIterator();
			while (itr.hasNext()) {
				final BaseResultDTO result = itr.next();
				if (result != null) {
					try {
						result.setSelected(false);
					} catch (ConcurrentModificationException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		if (null != adapter) {
			adapter.setSelectionEnabled(isEditEnabled);
		}
		if (null != mView) {
			LinearLayout selection_layout = (LinearLayout) mView.findViewById(R.id.selection_layout);
			LinearLayout search_layout = (LinearLayout) mView.findViewById(R.id.search_layout);
			final View checkBoxLayout = mView.findViewById(R.id.checkBox_layout);
			if (null != selection_layout) {
				selection_layout.setVisibility(View.GONE);
			}
			if (null != search_layout) {
				search_layout.setVisibility(View.VISIBLE);
			}
			if (null != checkBoxLayout) {
				checkBoxLayout.setVisibility(View.GONE);
			}
		}
		activity.showHideTab(true);
		mSelectedListResult.clear();
		editTabs.setVisibility(View.GONE);
		if (null != adapter) {
			adapter.setCheckedAll(false);
		}
		// The current query is applied once more. setText("") then fires EditTextWatcher, which
		// searches again with an empty query, so the list ends up unfiltered.
		onSearch(searchView.getText().toString());
		searchView.setText("");

	}

	private void updateSortingHeaderListeners() {
		// Each header sorts by its own column, descending when checked and ascending when
		// unchecked, so tapping a header again reverses the order.
		cbDesitination.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LOG.info(TAG + ": Sorting done via destination header");
				destinationCheckedOperation(isChecked);
			}
		});

		cbDownlink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LOG.info(TAG + ": Sorting done via downlink header");
				downLinkCheckedOperation(isChecked);
			}
		});

		cbUplink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LOG.info(TAG + ": Sorting done via uplink header");
				upLinkCheckedOperation(isChecked);
			}
		});

		cbDatetime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LOG.info(TAG + ": Sorting done via Date time header");
				dateTimeCheckedOperation(isChecked);
			}
		});
	}
	
	/**
	 * Converts density-independent pixels to pixels for this screen and truncates the result; 60dp
	 * at density 2.75 gives 165.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
	}

	/**
	 * Opens a rename dialog prefilled with the current name and the cursor at its end. Save writes
	 * the name to the database row of each link result that exists, updates the DTO and refreshes
	 * the list; an empty name keeps the dialog open with a toast.
	 */
	private void showEditReportNameAlert(final CombinedTestResultDTO dto) {
		final String name = dto.getName();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View layout = inflater.inflate(R.layout.custom_input_dialog,(ViewGroup) getActivity().findViewById(R.id.dialog_layout_root));
		
		
		final Button agreeBtn = (Button) layout.findViewById(R.id.agree);
		final Button disagrebtn = (Button) layout.findViewById(R.id.disagree);
		final TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(getString(R.string.edit_report_title));
		final EditText rerportName = (EditText) layout.findViewById(R.id.report_name);
		rerportName.setText(name);
		rerportName.setSelection(rerportName.getText().length());

		builder.setInverseBackgroundForced(true);
		builder.setView(layout);
		final AlertDialog editAlert = builder.create();
		editAlert.setView(layout, 0, 0, 0, 0);
		editAlert.show();
		editAlert.setCancelable(false);
		
		FontManager.getInstance(getActivity()).setTypeface(agreeBtn, FontManager.Font.REGULAR);
		FontManager.getInstance(getActivity()).setTypeface(disagrebtn, FontManager.Font.REGULAR);
		FontManager.getInstance(getActivity()).setTypeface(title, FontManager.Font.REGULAR);
		FontManager.getInstance(getActivity()).setTypeface(rerportName, FontManager.Font.REGULAR);

		// Uppercasing with Locale.ENGLISH keeps the button labels independent of the device's
		// locale rules.
		agreeBtn.setText(getString(R.string.test_complete_popup_save).toUpperCase(Locale.ENGLISH));
		disagrebtn.setText(getString(R.string.cancel).toUpperCase(Locale.ENGLISH));

		((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		agreeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LOG.info(TAG + ": Edit report name Dialog -  Agree button clicked");
				final String newName = rerportName.getText().toString();
				final LinkResultDTO uplinkDto = dto.getUplinkDTO();
				final LinkResultDTO downLinkDto = dto.getDownlinkDTO();
				// -1 marks a side with no link result; that side's database row is skipped below.
				int uplinkId = -1;
				int downlinkId = -1;
				if (uplinkDto != null) {
					uplinkId=uplinkDto.get_ID();	
				}
				if(downLinkDto != null) {
					downlinkId=downLinkDto.get_ID();
				}
				// A combined report can own up to two rows, uplink and downlink, and both get the
				// new title so they stay named alike.
				if(validateReportName(newName,name)){
				final TestResultDataSource dataSource = TestResultDataSource.getDataSource(getActivity());
				if (uplinkId != -1) {
					dataSource.updateTitle(uplinkId, newName);
				}
				if (downlinkId != -1) {
					dataSource.updateTitle(downlinkId, newName);
				}
				// The DTO is updated in place, so the rename appears without reloading from the
				// database.
				dto.setName(newName);
				adapter.notifyDataSetChanged();
				((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rerportName.getWindowToken(), 0);
				editAlert.dismiss();
			}
			}
		});

		disagrebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LOG.info(TAG + ": Edit report name Dialog -  Dissagree button clicked");
				((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rerportName.getWindowToken(), 0);
				editAlert.dismiss();
			}
		});

		builder.setTitle(getString(R.string.privace_alert_ruckus));
		builder.setIcon(R.drawable.icon);
		builder.setMessage(getString(R.string.alert_message_ruckus));
	}

	/**
	 * Rejects only names that are empty after trimming, such as "   "; a name like " lab " passes
	 * and is stored untrimmed.
	 */
	private boolean validateReportName(String newName, String oldName) {
		boolean valid= false;
		LOG.info(TAG + ": Validating new name started");
		if (newName.trim().equals("")) {
			LOG.info(TAG + ": New Report name invalid = " + newName);
			Utils.showToast(getActivity(),getString(R.string.invalid_report_name) ,Toast.LENGTH_SHORT);
		} else {
			LOG.info(TAG + ": New Report name valid = " + newName);
			valid=true;
		}
		return valid;
	}

	/**
	 * Back always leaves selection mode, whether or not it was showing.
	 */
	void onBackPressed() {
		hideListSelection();
	}
	
	/**
	 * Collapses the open group, filters the full list by the query and gives the adapter the new
	 * list. An empty result hides the list and shows the no-reports label.
	 */
	private void onSearch(String queryString) {
		collapseAllGroups();
		final List<CombinedTestResultDTO> filteredResult = getUpdatedResults(queryString);
		if (null != adapter) {
			adapter.setData(filteredResult);
			if (filteredResult!= null && filteredResult.size()>0) {
				mExpandableListView.setVisibility(View.VISIBLE);
				noReportsAvailable.setVisibility(View.GONE);
			} else {
				mExpandableListView.setVisibility(View.GONE);
				noReportsAvailable.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void confirmDeleteAlert(final List<CombinedTestResultDTO> toBeDeletedList) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View layout = inflater.inflate(R.layout.custom_alert_dialog, null);
		final Button agreeBtn = (Button) layout.findViewById(R.id.agree);
		agreeBtn.setText(getString(R.string.yes).toUpperCase(Locale.ENGLISH));
		final Button disagrebtn = (Button) layout.findViewById(R.id.disagree);
		disagrebtn.setText(getString(R.string.no).toUpperCase(Locale.ENGLISH));
		final TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(getString(R.string.delete_title));
		final TextView msg = (TextView) layout.findViewById(R.id.msg);
		msg.setText(getString(R.string.delete_message));

		FontManager.getInstance(getActivity()).setTypeface(agreeBtn,FontManager.Font.REGULAR);
		FontManager.getInstance(getActivity()).setTypeface(disagrebtn,FontManager.Font.REGULAR);
		FontManager.getInstance(getActivity()).setTypeface(title,FontManager.Font.REGULAR);
		FontManager.getInstance(getActivity()).setTypeface(msg,FontManager.Font.REGULAR);

		builder.setInverseBackgroundForced(true);

		// The dialog is set non-cancellable after creation, so only Yes or No closes it.
		builder.setCancelable(true);
		builder.setView(layout);
		final AlertDialog backAlert = builder.create();
		backAlert.setView(layout, 0, 0, 0, 0);
		backAlert.setCancelable(false);
		backAlert.show();
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.info(TAG + ": Delete Confirmation - Agree clicked");
				// The loading dialog is dismissed from the delete callback.
				showLoadingDialog();
				for(CombinedTestResultDTO value : toBeDeletedList ) {
					final LinkResultDTO uplinkDTO= value.getUplinkDTO();
					final LinkResultDTO downlinkDTO= value.getDownlinkDTO();
					if (uplinkDTO  != null) {
						// Each task gets the whole list, and each callback removes all of those
						// rows from combinedEnteries.
						deleteEnteries(uplinkDTO.get_ID(),toBeDeletedList);
						LOG.info(TAG + ": Uplink result deleted ID = " + uplinkDTO.get_ID());
					}
					
					if(downlinkDTO != null) {
						deleteEnteries(downlinkDTO.get_ID(),toBeDeletedList);
						LOG.info(TAG + ": Downlink result deleted ID = " + downlinkDTO.get_ID());
					}
				}
				backAlert.dismiss();
			}
		});

		disagrebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LOG.info(TAG + ": Delete Confirmation - Disagree clicked");
				backAlert.dismiss();
			}
		});
		builder.setTitle(getString(R.string.privace_alert_ruckus));
		builder.setIcon(R.drawable.icon);
		builder.setMessage(getString(R.string.alert_message_ruckus));
	}
	
	/**
	 * Returns the rows whose name, ddMMMyy date, HH:mm:ss time, source IP or destination IP
	 * contains the trimmed, lowercased query. An empty query is contained in every string, so
	 * every non-null row is returned, which is how clearing the search shows the full list again.
	 */
	private List<CombinedTestResultDTO> getUpdatedResults(String searchTxt) {
		List<CombinedTestResultDTO> searchData = new ArrayList<CombinedTestResultDTO>();
		if (null != combinedEnteries) {
			Iterator<CombinedTestResultDTO> it = combinedEnteries.iterator();
			if (null!= it) {
				while (it.hasNext()) {
					try {

					final	CombinedTestResultDTO result = it.next();
					if (result != null) {
					final String name = result.getName().toLowerCase(Locale.ENGLISH);
					final String sourceIP = result.getSourceIP();
					final String destIP = result.getDestinationIP();
					// getTest_time is used as milliseconds since the epoch, the form Date(long)
					// takes.
					final Date curDate = new Date(result.getTest_time());
					final SimpleDateFormat format = new SimpleDateFormat("ddMMMyy", Locale.ENGLISH);
					String currentDate = null;
					String currentTime = null;
					if (curDate != null) {
						currentDate = format.format(curDate).toLowerCase(Locale.ENGLISH);
						final SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
						currentTime = format1.format(curDate).toLowerCase(Locale.ENGLISH);
					}
					// Query "Lab " becomes "lab", which matches a name lowercased to "lab-2".
					final String searchString = searchTxt.trim().toLowerCase(Locale.getDefault());
					if ((searchString != null) && ((name != null && name.contains(searchString))|| (currentDate != null && currentDate.contains(searchString))
							|| (currentTime != null && currentTime.contains(searchString)) || (sourceIP != null && sourceIP.contains(searchString)) || (destIP != null && destIP.contains(searchString)))) {
						searchData.add(result);
						}
					}
				} catch (ConcurrentModificationException ex) {
					ex.printStackTrace();
				}
				}
			}
		}
		return searchData;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which leaves
	 * found false.
	 */
	private boolean hasGoogleCloudPrint() {
		boolean found = false;
		final PackageManager packageManager = getActivity().getPackageManager();
		try {
			packageManager.getPackageInfo("com.google.android.apps.cloudprint", 0);
				found = true;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return found;
			}
	
	@SuppressLint("NewApi")
	private void startPlayStore() {
		final Uri uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint");
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(marketIntent);
		}		

		@Override
	public void onFileCreated(HashMap<String, Uri> filePath) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (filePath == null) {
			Utils.showToast(getActivity(), getString(R.string.error_occured), Toast.LENGTH_SHORT);
			return;
		}
		if (isSendMail) {
			// Files are looked up by name; a key missing from the map gives null for that
			// attachment.
			Utils.sendMail(filePath.get("pdfreport.pdf"),filePath.get("report.csv"),filePath.get("KML_Google.kml"), getActivity());
		} else {
			final int sdkVersion = Build.VERSION.SDK_INT;
			 fileToPrint=filePath.get("pdfreport.pdf");
			// Below KitKat the framework print API is not available, so printing goes through the
			// cloud print app, or the store page when that app is missing.
			if (sdkVersion < Build.VERSION_CODES.KITKAT) {
				if (hasGoogleCloudPrint()) {
					printViaGoogleCloudPrintApp(fileToPrint);
				} else {
					startPlayStore();
				}
			} else {
				print();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void print() {
		final PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
		final String jobName=getString(R.string.app_name) + "pdfreport.pdf";
		final PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
			@Override
			public void onWrite(PageRange[] pages,
					ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal,WriteResultCallback callback) {
				FileInputStream input = null;
				FileOutputStream output = null;
				try  {
					if (fileToPrint != null) {
					 // The Uri's string form is opened as a file path.
					 input = new FileInputStream(fileToPrint.toString());
					 output = new FileOutputStream(destination.getFileDescriptor());
					// Copies the file in 1024-byte chunks until read reports the end of the file.
					final byte[] buf = new byte[1024];
					int bytesRead;
					while ((bytesRead = input.read(buf)) > 0) {
						output.write(buf, 0, bytesRead);
					}
					// The whole PDF is written whatever pages were requested, so all pages are
					// reported as written.
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
					}
					else{
						Utils.showToast(getActivity(),"File not found! Please try again...",Toast.LENGTH_SHORT);
						// A null fileToPrint shows a toast and reports the write as failed.
						callback.onWriteFailed(null);
					}
				} catch (FileNotFoundException ee){
					unableToPrint();
					callback.onWriteFailed(null);
				} catch (IOException e) {
					unableToPrint();
					callback.onWriteFailed(null);
						} finally {
							// Both streams are closed whether or not the copy succeeded; a failing
							// close also shows the print error toast.
							try {
						if (input != null) {
							input.close();
							}
						if (output != null) {
							output.close();
						}
							} catch (IOException e) {
								unableToPrint();
							}
						}
				}

			private void unableToPrint() {
				LOG.info(TAG + ": Print error = File Not Found Error");
				Utils.showToast(getActivity(),getString(R.string.error_printing),Toast.LENGTH_SHORT);
			}

			@Override
			public void onLayout(PrintAttributes oldAttributes,
					PrintAttributes newAttributes,
					CancellationSignal cancellationSignal,
					LayoutResultCallback callback,
					Bundle extras) {

				// Honours cancellation before reporting the layout; true tells the framework the
				// content changed.
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
				} else {
					final PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder("pdfreport.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
						callback.onLayoutFinished(documentInfo, true);
					}
				}
			};

		// Null attributes leave the print settings to the system print dialog.
		printManager.print(jobName, printAdapter, null);
	}
	
	/**
	 * Hands the PDF to PrintDialogActivity with the application/pdf type.
	 */
	private void printViaGoogleCloudPrintApp(Uri path) {
			LOG.info(TAG + ": Printing via Google Cloud printing");
		Intent printIntent = new Intent(getActivity(), PrintDialogActivity.class);
		printIntent.setDataAndType(path, "application/pdf");
		printIntent.putExtra("title", "test print");
		startActivity(printIntent);
		}

	@Override
	public void onClick(View v) {
		// The icon and the row around it share a case, so either one triggers the same action.
		switch (v.getId()) {
		case R.id.delete_view:
		case R.id.delete_icon:
			// Delete needs at least one selected row; the selection list itself goes to the
			// confirmation dialog.
			if (mSelectedListResult.size()<=0) {
				Utils.showToast(getActivity(),getString(R.string.delete_report_error),Toast.LENGTH_SHORT);
			} else {
				LOG.info(TAG + ": Delete Conformation");
				confirmDeleteAlert(mSelectedListResult);
			}
			break;
		case R.id.print_view:
		case R.id.printBtn:
			printBtnPressed();
			break;
		case R.id.mail_view:
		case R.id.mailBtn:
			// Mail from the edit bar asks only for storage permission, unlike the swipe menu path,
			// which also asks for location.
			MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.STORAGE},new MpermissionManager.PermissionCallback() {

				@Override
				public void permissionDenied() {
				}

				@Override
				public void permissionDeniedWithNeverAskAgain() {
					MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Storage permission.");
				}

				@Override
				public void permissionAllowed() {
					isSendMail = true;
					onSendMail(mSelectedListResult);
				}
			});

			break;
		case R.id.list_back_view:
    		// Tapping the background closes the open group and tells the adapter that no group is
    		// expanded.
    		if(-1 != previousGroup) {
    			if (null != mExpandableListView) {
        			mExpandableListView.collapseGroup(previousGroup);
    			}
    			if (null != adapter) {
    				adapter.setExpandedGroupPosition(-1);
    			}
    		}
			break;
		case R.id.edit:
			// The soft keyboard is hidden only when the configuration reports the keyboard as
			// hidden.
			if(getResources().getConfiguration().keyboardHidden==Configuration.KEYBOARDHIDDEN_YES) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(edit.getWindowToken(),0);
			}
			if(-1 != previousGroup) {
    			if (null != mExpandableListView) {
        			mExpandableListView.collapseGroup(previousGroup);
    			}
    			if (null != adapter) {
    				adapter.setExpandedGroupPosition(-1);
    			}
    		}
    		if (null != adapter) {
    			adapter.notifyDataSetChanged();
    		}
       		// Edit mode opens only when the adapter holds rows, so a search with no matches blocks
       		// it. Sorting headers are disabled while selecting.
       		if ((null != adapter) && ( adapter.getData() != null ) && ( adapter.getData().size() > 0)) {
    			mSelectedListResult.clear();
        		showListSelection();
        		enabbleSortingViews(false);
				LOG.info(TAG + ": Opening the edit mode - ");
			} else {
				LOG.info(TAG + ": Cannot open edit mode because no reports are available");
				Utils.showToast(getActivity(),getString(R.string.no_reports_are_available),Toast.LENGTH_SHORT);
			}
			break;
		case R.id.select_all:
			mSelectedListResult.clear();
			// Copies the adapter's current rows, so after a search only the matching rows are
			// selected.
			mSelectedListResult.addAll(adapter.getData());
			adapter.setCheckedAll(true);
			adapter.setDisSelectedAll(false);
			adapter.notifyDataSetChanged();
			LOG.info(TAG + ":Select all clicked - " + mSelectedListResult.size() + " items selected");
			break;
		case R.id.disselect_all:
			LOG.info(TAG + ":Disselected all clicked");
			mSelectedListResult.clear();
			adapter.setCheckedAll(false);
			adapter.setDisSelectedAll(true);
			adapter.notifyDataSetChanged();
			break;
		case R.id.close:
			LOG.info(TAG + ": Closing the edit mode - ");
			hideListSelection();
			break;
		}
	}
	
	/**
	 * Loads every combined entry from the database. The callback stores the list, refreshes the
	 * adapter, starts the newest-first date-time sort when rows exist, and updates the empty-state
	 * views.
	 */
	private void getEntries() {
		getEntyiesTask = new DBOperationAsyncTask(getActivity(), new DBListener() {
			@Override
			public void onReceive(ArrayList<?> results) {
				// Unchecked cast: the task is expected to return CombinedTestResultDTO items for
				// this query.
				combinedEnteries = (List<CombinedTestResultDTO>) results;
				adapter.setData(combinedEnteries);
				adapter.notifyDataSetChanged();
				if (combinedEnteries.size() > 0) {
					// Checking the header marks date-time as the active sort column.
					cbDatetime.setChecked(true);
					dateTimeCheckedOperation(true); 
				} else {
					dismissLoadingDialog();
				}
				updateDataVisibility();
				// Cleared so onDestroy does not cancel a task that has already finished.
				getEntyiesTask = null;
				dismissLoadingDialog();
			}
		});
		final QueryParam params = new QueryParam();
		// load all stored results
		params.queryID = QueryParam.MethodName.ALL_COMBINED_ENTRIES;
		getEntyiesTask.execute(params);
	}

	/**
	 * Deletes one database row by id. The callback removes every row of toBeDeletedList from the
	 * full list, leaves selection mode and closes the loading dialog.
	 */
	private void deleteEnteries(int columnId,final List<CombinedTestResultDTO> toBeDeletedList) {
		deleteReportTask = new DBOperationAsyncTask(getActivity(), new DBListener() {
			@Override
			public void onReceive(ArrayList<?> results) {
						combinedEnteries.removeAll(toBeDeletedList);
						adapter.notifyDataSetChanged();
						updateDataVisibility();
					// hideListSelection re-runs the search, so the adapter's list is rebuilt from
					// the trimmed combinedEnteries even when a filtered copy was showing.
					hideListSelection();
					dismissLoadingDialog();
				}
			});
		final QueryParam params = new QueryParam();
		// delete the result stored under columnId
		params.queryID = QueryParam.MethodName.DELETE_ENTRY;
		params.columnId  = columnId;
		deleteReportTask.execute(params);
	}

	/**
	 * Sorts the adapter's current rows by test time. The callback does not read results; it paints
	 * date-time as the active header, greys the others and hands the adapter its own list back
	 * through setData.
	 */
	protected void dateTimeCheckedOperation(boolean isChecked) {
		showLoadingDialog();
		collapseAllGroups();
		sortingTask = new SortingTask(adapter.getData(), new SortingListener() {
			@Override
			public void onReceive(List<?> results) {
				cbDatetime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.header_radio_selector, 0);
				cbDatetime.setTextColor(getResources().getColor(R.color.reports_header_color));
				cbDownlink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
				cbDownlink.setTextColor(getResources().getColor(R.color.gray));

				cbUplink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
				cbUplink.setTextColor(getResources().getColor(R.color.gray));

				cbDesitination.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
				cbDesitination.setTextColor(getResources().getColor(R.color.gray));
				if (null != adapter) {
					adapter.setData(adapter.getData());
				}
				// Cleared once finished so onDestroy has no finished task to cancel.
				sortingTask = null;
				dismissLoadingDialog();
			}
		});
		final SortingParam params = new SortingParam();
		// The order is descending when the header is checked and ascending otherwise.
		params.queryID = SortBy.DATE_TIME;
		params.order = SortBy.ORDER_ASC;
		if (isChecked) {
			params.order = SortBy.ORDER_DESC;
		}
		sortingTask.execute(params);
	}

	/**
	 * Same pattern as the date-time sort, keyed on downlink speed; the header is painted active
	 * only when the adapter exists.
	 */
	protected void downLinkCheckedOperation(boolean isChecked) {
		showLoadingDialog();
		collapseAllGroups();
		sortingTask = new SortingTask(adapter.getData(), new SortingListener() {
			@Override
			public void onReceive(List<?> results) {
				if (null != adapter) {
					cbDesitination.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
					cbDesitination.setTextColor(getResources().getColor(R.color.gray));

					cbDownlink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.header_radio_selector, 0);
					cbDownlink.setTextColor(getResources().getColor(R.color.reports_header_color));

					cbUplink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
					cbUplink.setTextColor(getResources().getColor(R.color.gray));

					cbDatetime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
					cbDatetime.setTextColor(getResources().getColor(R.color.gray));
					adapter.setData(adapter.getData());
				}
				dismissLoadingDialog();
			}
		});
		final SortingParam params = new SortingParam();
		params.queryID = SortBy.DOWNLINK;
		params.order = SortBy.ORDER_ASC;
		if (isChecked) {
			params.order = SortBy.ORDER_DESC;
		}
		
		sortingTask.execute(params);
	}

	/**
	 * Same pattern as the date-time sort, keyed on uplink speed.
	 */
	protected void upLinkCheckedOperation(boolean isChecked) {
		showLoadingDialog();
		collapseAllGroups();
		sortingTask = new SortingTask(adapter.getData(), new SortingListener() {
			@Override
			public void onReceive(List<?> results) {
				cbUplink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.header_radio_selector, 0);
				cbUplink.setTextColor(getResources().getColor(R.color.reports_header_color));
				cbDownlink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
				cbDownlink.setTextColor(getResources().getColor(R.color.gray));

				cbDesitination.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
				cbDesitination.setTextColor(getResources().getColor(R.color.gray));

				cbDatetime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
				cbDatetime.setTextColor(getResources().getColor(R.color.gray));
				if (null != adapter) {
					adapter.setData(adapter.getData());
				}
				dismissLoadingDialog();
			}
		});
		final SortingParam params = new SortingParam();
		params.queryID = SortBy.UPLINK;
		params.order = SortBy.ORDER_ASC;
		if (isChecked) {
			params.order = SortBy.ORDER_DESC;
		}
		
		sortingTask.execute(params);
	}

	/**
	 * Only previousGroup can be open, because the expand listener collapses the previous group, so
	 * closing it collapses the list; nothing happens while it is -1.
	 */
	private void collapseAllGroups() {
		if(-1 != previousGroup) {
			if (null != mExpandableListView) {
    			mExpandableListView.collapseGroup(previousGroup);
			}
			if (null != adapter) {
				adapter.setExpandedGroupPosition(-1);
			}
		}
	}

	/**
	 * Same pattern as the other sorts, keyed on destination; the loading dialog is dismissed both
	 * before and after the headers are repainted.
	 */
	protected void destinationCheckedOperation(boolean isChecked) {
		showLoadingDialog();
		collapseAllGroups();
		sortingTask = new SortingTask(adapter.getData(), new SortingListener() {

			@Override
			public void onReceive(List<?> results) {
				if (null != adapter) {
					dismissLoadingDialog();
					cbDesitination.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.header_radio_selector, 0);
					cbDesitination.setTextColor(getResources().getColor(R.color.reports_header_color));

					cbDownlink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
					cbDownlink.setTextColor(getResources().getColor(R.color.gray));

					cbUplink.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
					cbUplink.setTextColor(getResources().getColor(R.color.gray));

					cbDatetime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorting_transparent, 0);
					cbDatetime.setTextColor(getResources().getColor(R.color.gray));
					adapter.setData(adapter.getData());
					dismissLoadingDialog();
				}
			}
		});
		final SortingParam params = new SortingParam();
		params.queryID = SortBy.DESTINATION;
		params.order = SortBy.ORDER_ASC;
		if (isChecked) {
			params.order = SortBy.ORDER_DESC;
		}
		sortingTask.execute(params);
	}

	/**
	 * Filters the list after each edit of the search box; only afterTextChanged acts, with the
	 * whole current text as the query.
	 */
	class EditTextWatcher implements TextWatcher {
		
		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(final CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			LOG.info(TAG + ": Search started search-keyword = " + s.toString());
			onSearch(s.toString());
		}
	}
	
	@Override
	public void onDestroy() {
		// The entries load, the most recent sort task and the report files' task are cancelled
		// here.
		if (this.getEntyiesTask!=null) {
			getEntyiesTask.cancel(true);	
		}
		if (mSendmailTask != null) {
			// SendMail is stopped through its own cancelTask rather than cancel.
			mSendmailTask.cancelTask();
		}
		if (this.sortingTask !=null) {
			sortingTask.cancel(true);
		}
		super.onDestroy();
	}
}
