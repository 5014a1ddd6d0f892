/*
 * Edits the settings for a network test and stores them in the default SharedPreferences:
 * destination and source IPv4 addresses, each typed into four octet fields, the downlink and
 * uplink toggles, TCP or UDP, and a test duration on a seekbar. onCreateView must run first
 * because it builds every view the other methods use. On the first onResume after it,
 * loadDataInView fills the views, taking detected addresses from the base class unless the last
 * save marked them as edited. saveSettingsData validates the input, and saveSettings then writes
 * it, keeps a five-entry history of destinations and updates the edited flags in checkIsIpEdited.
 * Text watchers and key listeners move focus between octet fields, and a dropdown offers recent or
 * nearby addresses filtered by the typed destination prefix.
 */
package com.cydebex.speedflex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydebex.speedflex.adapter.RecentIPAdapter;
import com.cydebex.speedflex.utils.FontManager;
import com.cydebex.speedflex.utils.FontManager.Font;
import com.cydebex.speedflex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements three callbacks on itself: toggle changes for the link buttons, network notifications
 * from the WiFiBroadcast receiver and item clicks in the address dropdown. All three are wired up
 * in onCreateView and registerNetworkBroadcast.
 */
@SuppressLint("InflateParams")
public class ConfigurationTab extends SuperFragment implements CompoundButton.OnCheckedChangeListener,
        WiFiBroadcast.WiFiCallBack, AdapterView.OnItemClickListener {
    /**
     * Destination octet fields, tagged 1 to 4 in initSrcDesinationView. The tag decides where
     * EditTextWatcher and changeEditTextFocus send focus and whether the dropdown is refiltered.
     */
    private EditText dest_addr1, dest_addr2, dest_addr3, dest_addr4;
    /**
     * Source octet fields, tagged 5 to 8. Only these tags make updateNoteVisibility act, and only
     * the fourth shows a Done key.
     */
    private EditText src_addr1, src_addr2, src_addr3, src_addr4;
    private CustomSeekbar seekBar;

    /**
     * Digits allowed per octet field. Reaching this length moves focus on, and a fourth typed
     * character is removed again in onTextChanged.
     */
    private static final int MAX_LIMIT = 3;
    /**
     * Label placed above the seekbar thumb that shows the duration in seconds; it stays invisible
     * until writeOnDrawable first positions it.
     */
    private TextView seekbarvalue;
    /**
     * Created with the thread that builds the fragment, so the delayed label update in
     * loadDataInView runs on the UI thread.
     */
    private Handler handler = new Handler();
    private View mView;
    private TextView dest_addr, src_addr, link_heading, protocol_heading, test_Duration;
    private TextView separator1, separator2, separator3;
    /**
     * Link code: 1 downlink, 2 uplink, 3 both. saveSettings maps it to the "link" preference
     * string, and loadDataInView maps it back.
     */
    private int link;
    /**
     * Protocol code: 1 TCP, 2 UDP, stored as "tcp" or "udp" under "protocol".
     */
    private int protocol;
    /**
     * Unconstrained width of the duration label, measured once in onCreateView and halved to
     * centre the label over the thumb.
     */
    private int textViewWidth;
    private TextView noteview;
    private RadioButton udp;
    private RadioButton tcp;
    private ToggleButton uplink_toggle;
    private ToggleButton downlink_toggle;
    private RadioGroup protocolGroup;
    /**
     * Set by onCreateView and cleared by the first onResume after it. Preferences are therefore
     * loaded into the views once per view creation, and later resumes keep what the user typed.
     */
    private boolean isOnCreateCalled = false;
    private TextView minVal, maxVal;
    private ListView ipFileterList;
    private RecentIPAdapter dropDownIpAdapter;
    private RadioGroup radioGroupPopup;
    /**
     * Dropdown source shown: 0 for recent destinations, 1 for nearby addresses. setNearbyList only
     * replaces the data while this is 1.
     */
    protected int popUpindex;
    private RadioButton nearbyApbtn;
    private RadioButton recentIpbtn;
    private LinearLayout popupWindow;
    /**
     * Destination history read once in initSrcDesinationView; saves do not reload it.
     */
    private List<String> recentIPList;
    private ScrollView scrollView;
    private WiFiBroadcast networkBroadcast;
    /**
     * Arming flags for the backspace handlers, one per octet field after the first. A flag is set
     * when a delete or back key reaches its field while the field is empty or the caret is at
     * position 0, so the next such key moves focus to the previous field.
     */
    private boolean flagd2 = false;
    private boolean flagd3 = false;
    private boolean flagd4 = false;
    private boolean flags2 = false;
    private boolean flags3 = false;
    private boolean flags4 = false;
    private final Logger log = Logger.getLogger(ConfigurationTab.class);
    private String tag = ConfigurationTab.class.getName();

    /**
     * Shows the test duration above the seekbar thumb.
     * 
     * @param progress
     *            - seekbar progress (duration minus 10 seconds)
     */
    public void writeOnDrawable(int progress) {
        seekBar.measure(0, 0);
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Maps progress to a pixel x inside the padded track. With a width of 440, padding of 20
        // on each side and a max of 50, progress 25 gives 20 + 400 * 25 / 50 = 220. The position
        // comes from the seekbar's own progress, while the label text comes from the argument.
        int thumbPos = seekBar.getPaddingLeft() + (width * seekBar.getProgress()) / seekBar.getMax();
        // The stored duration is progress + 10 seconds, so progress 0 shows 10.
        seekbarvalue.setText(String.valueOf(progress + 10));
        // Shifts left by half the label width to centre it on the thumb; a 40 px label at 220
        // starts at x = 200.
        seekbarvalue.setX(thumbPos - (textViewWidth / 2));
        seekbarvalue.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a new connectivity receiver with this fragment as its callback, so
     * onNetworkConnected runs while the fragment is resumed. onResume calls this on every resume
     * and onPause unregisters it, which keeps one receiver registered at a time.
     */
    private void registerNetworkBroadcast() {
        networkBroadcast = new WiFiBroadcast();
        networkBroadcast.setCallback(ConfigurationTab.this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkBroadcast, intentFilter);
    }

    /**
     * The null check and the reset to null make a repeat call do nothing.
     */
    void derigesterNetworkBroadcast() {
        if (networkBroadcast != null) {
            getActivity().unregisterReceiver(networkBroadcast);
            networkBroadcast = null;
        }
    }

    @Override
    public void onResume() {
        // The preference load happens only on the first resume after onCreateView; later resumes
        // do not overwrite the fields.
        if (isOnCreateCalled) {
            loadDataInView();
            isOnCreateCalled = false;
        }
        registerNetworkBroadcast();
        super.onResume();
    }

    /**
     * Validates the entered settings and saves them if they are valid.
     */
    boolean saveSettingsData() {
        // The checks run in a fixed order and the first failure wins: empty destination, invalid
        // destination, empty source, invalid source, no link, identical addresses. Each failure
        // shows a toast, sends an analytics event and logs before returning false. A partly filled
        // group such as 10, blank, 1, 1 is not empty, so it fails in the validity check instead.
        if (isDestinationAddressEmpty()) {
            Utils.showToast(getActivity(), getString(R.string.please_enter_dest_ip_in_the_Configuration_page),
                    Toast.LENGTH_SHORT);

            if (getActivity() != null)
                sendAnalyticsEvent(getActivity().getApplicationContext(), "Configuration tab View",
                        "Destination Address cannot be empty.", "Destination Address empty.", null);

            log.info(tag + " Error : Destination Address empty.");
            return false;
        } else if (!isValidDestIP()) {
            Utils.showToast(getActivity(), getString(R.string.please_enter_valid_dest_ip_in_the_settings_page),
                    Toast.LENGTH_SHORT);
            if (getActivity() != null)
                sendAnalyticsEvent(getActivity().getApplicationContext(), "Configuration tab View",
                        "Destination Address cannot be invalid.", "Destination Address invalid.", null);
            log.info(tag + " Error : Destination Address invalid.");
            return false;
        } else if (isSourceAddressEmpty()) {
            Utils.showToast(getActivity(), getString(R.string.please_enter_src_ip_in_the_Configuration_page),
                    Toast.LENGTH_SHORT);
            if (getActivity() != null) {
                sendAnalyticsEvent(getActivity().getApplicationContext(), "Configuration tab View",
                        "Source Address cannot be empty.", "Source Address empty.", null);
            }
            log.info(tag + " Error : Source Address empty.");
            return false;
        } else if (!isValidSrcIP()) {
            Utils.showToast(getActivity(), getString(R.string.please_enter_valid_src_ip_in_the_Configuration_page),
                    Toast.LENGTH_SHORT);
            if (getActivity() != null)
                sendAnalyticsEvent(getActivity().getApplicationContext(), "Configuration tab View",
                        "Source Address cannot be invalid.", "Source Address invalid.", null);
            log.info(tag + " Error : Source Address invalid.");
            return false;
        } else if (!isLinkSelected()) {
            Utils.showToast(getActivity(), getString(R.string.please_select_a_link_to_test), Toast.LENGTH_SHORT);
            sendAnalyticsEvent(getActivity().getApplicationContext(), "Configuration tab View",
                    "Atleast one link should be selected.", "Link not selected.", null);
            log.info(tag + " Error : Link not selected.");
            return false;
        } else if (isSameIP()) {
            Utils.showToast(getActivity(),
                    getActivity().getString(R.string.same_destination_and_source_ips_please_change_one_ip),
                    Toast.LENGTH_SHORT);
            if (getActivity() != null) {
                sendAnalyticsEvent(getActivity().getApplicationContext(), "Configuration tab View",
                        "Source and Destination IPs should not be same", "Same source and destination IPs", null);
            }
            log.info(tag + " Error : Source and Destination addresses are same");
            return false;
        }

        // Only reached when every check passed. saveSettings commits the values and then updates
        // the edited flags.
        saveSettings();
        return true;
    }

    private void hideSoftKeyboard(View view) {
        // Uses the given view's window token, so any view currently in the window works.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isOnCreateCalled = true;
        mView = inflater.inflate(R.layout.config_tab, null);
        ipFileterList = (ListView) mView.findViewById(R.id.ipFileterList);
        // The adapter starts without data. hideShowPopUP fills it with the recent list, and the
        // popup radio listener switches it between recent and nearby addresses.
        dropDownIpAdapter = new RecentIPAdapter(null, getActivity());
        ipFileterList.setAdapter(dropDownIpAdapter);
        ipFileterList.setOnItemClickListener(this);

        radioGroupPopup = (RadioGroup) mView.findViewById(R.id.radioGroupPopup);
        nearbyApbtn = (RadioButton) mView.findViewById(R.id.nearby_ip);
        recentIpbtn = (RadioButton) mView.findViewById(R.id.recent_ip);

        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(recentIpbtn, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(nearbyApbtn, Font.SEMI_BOLD);
        popupWindow = (LinearLayout) mView.findViewById(R.id.popupWindow);
        scrollView = (ScrollView) mView.findViewById(R.id.root_scrollview);
        seekbarvalue = (TextView) mView.findViewById(R.id.duration);
        // measure(0, 0) asks for the label's unconstrained size before layout, which gives the
        // width used to centre it.
        seekbarvalue.measure(0, 0);
        seekbarvalue.setVisibility(View.INVISIBLE);

        textViewWidth = seekbarvalue.getMeasuredWidth();
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(seekbarvalue, Font.REGULAR);
        seekBar = (CustomSeekbar) mView.findViewById(R.id.test_duration_seekbar);
        uplink_toggle = (ToggleButton) mView.findViewById(R.id.uplinkbtn);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(uplink_toggle, Font.SEMI_BOLD);
        downlink_toggle = (ToggleButton) mView.findViewById(R.id.downlinkbtn);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(downlink_toggle, Font.SEMI_BOLD);
        protocolGroup = (RadioGroup) mView.findViewById(R.id.radioGroup);

        tcp = (RadioButton) protocolGroup.findViewById(R.id.TCPbtn);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(tcp, Font.SEMI_BOLD);
        // Any touch on the scrolling area hides the keyboard and collapses the dropdown back to
        // the hidden recent list.
        scrollView.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard(v);
                hideShowPopUP(true);
                return true;
            }
        });
        // When the TCP button gains focus, for example by keyboard navigation out of the address
        // fields, it hides the keyboard and clicks the button. Focusing the button therefore also
        // selects it.
        tcp.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSoftKeyboard(v);
                    v.performClick();
                }
            }
        });

        udp = (RadioButton) protocolGroup.findViewById(R.id.UDPbtn);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(udp, Font.SEMI_BOLD);

        // Same focus-to-click behaviour for UDP, which moves the protocol group's selection.
        udp.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSoftKeyboard(v);
                    v.performClick();
                }

            }
        });
        dest_addr = (TextView) mView.findViewById(R.id.destaddress);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(dest_addr, Font.REGULAR);
        src_addr = (TextView) mView.findViewById(R.id.sourceaddress);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(src_addr, Font.REGULAR);
        link_heading = (TextView) mView.findViewById(R.id.link);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(link_heading, Font.REGULAR);
        protocol_heading = (TextView) mView.findViewById(R.id.protocol);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(protocol_heading, Font.REGULAR);
        test_Duration = (TextView) mView.findViewById(R.id.testDuration);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(test_Duration, Font.REGULAR);
        noteview = (TextView) mView.findViewById(R.id.noteview);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(noteview, Font.REGULAR);
        minVal = (TextView) mView.findViewById(R.id.minVal);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(minVal, Font.REGULAR);
        maxVal = (TextView) mView.findViewById(R.id.maxVal);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(maxVal, Font.REGULAR);

        // Initialize dest/src addresses views
        initSrcDesinationView();

        // Backspace on the second destination field. The event's action is not checked, so a key
        // down and a key up each pass through here. The first event that finds the field empty, or
        // the caret at position 0, only arms flagd2; the next one moves focus to the first field
        // with the caret at its end. A delete while text sits before the caret disarms the flag.
        // Returning false lets the field still perform the deletion itself.
        dest_addr2.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.e("ET2", "Back pressed");
                    if (dest_addr2.getText().length() == 0 || dest_addr2.getText().equals("")
                            || String.valueOf(dest_addr2.getSelectionStart()).equals("0")) {
                        Log.e("FLAG D2 ", String.valueOf(flagd2));
                        if (flagd2) {
                            Log.e("ET2", "Empty");
                            dest_addr1.requestFocus();
                            dest_addr1.setSelection(dest_addr1.getText().length());
                        }
                        flagd2 = true;
                    } else {
                        flagd2 = false;
                    }
                }
                return false;
            }
        });
        // Same two-step backspace handling, moving from the third destination field to the second
        // with the caret at the end.
        dest_addr3.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.e("ET3", "Back pressed");
                    if (dest_addr3.getText().length() == 0 || dest_addr3.getText().equals("")
                            || String.valueOf(dest_addr3.getSelectionStart()).equals("0")) {
                        if (flagd3) {
                            Log.e("ET3", "Empty");
                            dest_addr2.requestFocus();
                            if (dest_addr2.getText().length() != 0 || !dest_addr2.getText().equals("")) {
                                dest_addr2.setSelection(dest_addr2.getText().length());
                            }
                        }
                        flagd3 = true;
                    } else {
                        flagd3 = false;
                    }
                }
                return false;
            }
        });
        // Same handling, moving from the fourth destination field to the third.
        dest_addr4.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.e("ET4", "Back pressed");
                    Log.e("ET4", String.valueOf(dest_addr4.getSelectionStart()));
                    if (dest_addr4.getText().length() == 0 || dest_addr4.getText().equals("")
                            || String.valueOf(dest_addr4.getSelectionStart()).equals("0")) {
                        if (flagd4) {
                            dest_addr3.requestFocus();
                            if (dest_addr3.getText().length() != 0 || !dest_addr3.getText().equals("")) {
                                dest_addr3.setSelection(dest_addr3.getText().length());
                            }
                        }
                        flagd4 = true;
                    } else {
                        flagd4 = false;
                    }
                }
                return false;
            }
        });

        // Same two-step handling for the source group, moving from the second field to the first.
        src_addr2.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.e("ET2", "Back pressed");
                    if (src_addr2.getText().length() == 0 || src_addr2.getText().equals("")
                            || String.valueOf(src_addr2.getSelectionStart()).equals("0")) {
                        if (flags2) {
                            Log.e("ET2", "Empty");
                            src_addr1.requestFocus();
                            src_addr1.setSelection(src_addr1.getText().length());
                        }
                        flags2 = true;
                    } else {
                        flags2 = false;
                    }
                }
                return false;
            }
        });
        // Moves from the third source field to the second once flags3 is armed.
        src_addr3.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.e("ET3", "Back pressed");
                    if (src_addr3.getText().length() == 0 || src_addr3.getText().equals("")
                            || String.valueOf(src_addr3.getSelectionStart()).equals("0")) {
                        if (flags3) {
                            Log.e("ET3", "Empty");
                            src_addr2.requestFocus();
                            if (src_addr2.getText().length() != 0 || !src_addr2.getText().equals("")) {
                                src_addr2.setSelection(src_addr2.getText().length());
                            }
                        }
                        flags3 = true;
                    } else {
                        flags3 = false;
                    }
                }
                return false;
            }
        });
        // Moves from the fourth source field to the third once flags4 is armed.
        src_addr4.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.e("ET4", "Back pressed");
                    Log.e("ET4", String.valueOf(src_addr4.getSelectionStart()));
                    if (src_addr4.getText().length() == 0 || src_addr4.getText().equals("")
                            || String.valueOf(src_addr4.getSelectionStart()).equals("0")) {
                        if (flags4) {
                            src_addr3.requestFocus();
                            if (src_addr3.getText().length() != 0 || !src_addr3.getText().equals("")) {
                                src_addr3.setSelection(src_addr3.getText().length());
                            }
                        }
                        flags4 = true;
                    } else {
                        flags4 = false;
                    }
                }
                return false;
            }
        });

        // Focus arriving at the toggle clicks it, which flips its checked state and runs
        // onCheckedChanged.
        downlink_toggle.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    hideSoftKeyboard(v);
                    v.performClick();
                }

            }
        });

        // Both toggles report to this fragment's onCheckedChanged, which records the one changed
        // last.
        downlink_toggle.setOnCheckedChangeListener(this);
        uplink_toggle.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    hideSoftKeyboard(v);
                    v.performClick();
                }

            }
        });

        uplink_toggle.setOnCheckedChangeListener(this);
        // Keeps protocol in step with the checked radio button: 1 for TCP, 2 for UDP. Other ids
        // leave it unchanged.
        protocolGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.TCPbtn:
                    protocol = 1;
                    break;
                case R.id.UDPbtn:
                    protocol = 2;
                    break;
                default:
                    break;
                }
            }
        });

        // Defaults until loadDataInView reads the saved values on the first resume.
        link = 1;
        protocol = 1;

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Fires for setProgress in loadDataInView as well as for dragging. Taking focus pulls
            // it off the address fields; if dest_addr1 or dest_addr4 held it, their focus listener
            // hides the dropdown.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.requestFocus();
                writeOnDrawable(progress);
            }

        });
        // Starts with the dropdown hidden. recentIPList was already loaded by
        // initSrcDesinationView, so the height depends on its size.
        hideShowPopUP(true);
        // The index of the checked button picks the list: 0 shows the saved history and 1 a copy
        // of the activity's nearby addresses. The dropdown height becomes the single-row dimension
        // for fewer than two entries and the normal dimension otherwise. The new data is then
        // filtered by the typed destination prefix.
        radioGroupPopup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                View radioButton = radioGroup.findViewById(i);
                popUpindex = radioGroup.indexOfChild(radioButton);
                ViewGroup.LayoutParams params = popupWindow.getLayoutParams();
                params.width = LayoutParams.MATCH_PARENT;

                if (popUpindex == 0) {
                    if (recentIPList != null) {
                        if (recentIPList.size() < 2) {
                            params.height = (int) getResources().getDimension(R.dimen.recentIP_dropdown_single_height);
                        } else {
                            params.height = (int) getResources().getDimension(R.dimen.recentIP_dropdown_height);
                        }
                    }
                    popupWindow.setLayoutParams(params);
                    dropDownIpAdapter.setData(recentIPList);
                } else if (popUpindex == 1) {
                    // The adapter receives a new ArrayList holding the activity's nearby entries.
                    ArrayList<String> arr = new ArrayList<String>(((MeterActivity) getActivity()).getNearByList());
                    if (arr != null) {
                        if (arr.size() < 2) {
                            params.height = (int) getResources().getDimension(R.dimen.recentIP_dropdown_single_height);
                        } else {
                            params.height = (int) getResources().getDimension(R.dimen.recentIP_dropdown_height);
                        }
                    }
                    popupWindow.setLayoutParams(params);
                    dropDownIpAdapter.setData(arr);
                }

                // Re-applies the prefix filter to whichever list was just set, so switching lists
                // keeps the current narrowing.
                dropDownIpAdapter.getFilter().filter(getDestinationFilterString());

            }
        });
        return mView;
    }

    /**
     * Always resets the dropdown to the recent-address list and checks the recent button before
     * hiding or showing it, so opening the dropdown never starts on the nearby list. The adapter
     * check skips all of this until onCreateView has created the adapter. With true the dropdown
     * is GONE and takes no layout space; with false it is filtered by the typed destination prefix
     * and then shown.
     */
    protected void hideShowPopUP(boolean invisible) {
        if (dropDownIpAdapter != null) {
            ViewGroup.LayoutParams params = popupWindow.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;

            // A null history leaves the previous height in place.
            if (recentIPList != null) {
                if (recentIPList.size() < 2) {
                    params.height = (int) getResources().getDimension(R.dimen.recentIP_dropdown_single_height);
                } else {
                    params.height = (int) getResources().getDimension(R.dimen.recentIP_dropdown_height);
                }
            }
            popupWindow.setLayoutParams(params);
            dropDownIpAdapter.setData(recentIPList);
            popUpindex = 0;
            recentIpbtn.setChecked(true);
            if (invisible) {
                popupWindow.setVisibility(View.GONE);
            } else {
                if (dropDownIpAdapter != null) {
                    dropDownIpAdapter.getFilter().filter(getDestinationFilterString());
                }
                popupWindow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Load the data from preference file into the views. Called on the first
     * resume after onCreateView().
     */
    private void loadDataInView() {
        // Retrieve user preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored link string sets both toggles and link. A value that matches none of the
        // three names leaves both as they were.
        String linkState = prefs.getString("link", "Downlink");

        if (linkState.equalsIgnoreCase("Downlink")) {
            downlink_toggle.setChecked(true);
            uplink_toggle.setChecked(false);
            link = 1;
        } else if (linkState.equalsIgnoreCase("Uplink")) {
            downlink_toggle.setChecked(false);
            uplink_toggle.setChecked(true);
            link = 2;
        } else if (linkState.equalsIgnoreCase("both")) {
            downlink_toggle.setChecked(true);
            uplink_toggle.setChecked(true);
            link = 3;
        }

        // Any value other than "tcp", ignoring case, selects UDP.
        String protocolState = prefs.getString("protocol", "tcp");

        if (protocolState.equalsIgnoreCase("tcp")) {
            tcp.setChecked(true);
            protocol = 1;
        } else {
            udp.setChecked(true);
            protocol = 2;
        }
        // The duration is stored as seconds in text, while the seekbar holds seconds minus 10. The
        // default "10" is progress 0, and "30" is progress 20.
        final String scanTime = prefs.getString("scan_time", "10");
        seekbarvalue.setVisibility(View.INVISIBLE);
        seekBar.setProgress(Integer.parseInt(scanTime) - 10);

        // Positions the label again 50 ms later, from the seekbar's width at that time, after the
        // view has had a chance to lay out. The setProgress call above may already have placed it
        // through the change listener.
        handler.postDelayed(new Runnable() {
            public void run() {
                writeOnDrawable(Integer.parseInt(scanTime) - 10);
            }
        }, 50);
        String destinationValue;
        // Unless the last save marked the destination as edited, the detected destination replaces
        // the saved one. When nothing is detected a toast tells the user, and the fields keep
        // their text because setdestIP needs four parts.
        if (!prefs.getBoolean("isDEdited", false)) {
            destinationValue = getDestinationIP();
            if (destinationValue == null || destinationValue.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.cannot_get_wifi_info), Toast.LENGTH_SHORT);
            }
        } else {
            destinationValue = prefs.getString("server", "").trim();
            prefs.edit().putBoolean("isDEdited", false);
        }
        if (destinationValue != null) {
            // A split limit of 4 gives at most four parts. Text with fewer than three dots, such
            // as 10.0.1, gives fewer parts, and setdestIP ignores it.
            String[] dest = destinationValue.split("\\.", 4);
            setdestIP(dest);
        }

        String hostValue = null;
        // The detected source is used and saved as "host" unless the last save marked the source
        // as edited.
        boolean isEdited = prefs.getBoolean("isEdited", false);
        if (!isEdited) {
            hostValue = getSourceIP();
            if (hostValue == null || hostValue.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.cannot_get_wifi_info), Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("host", hostValue).commit();
            }
        }
        // Falls back to the saved host when the source was edited or detection returned nothing.
        if (hostValue == null || hostValue.length() <= 0) {
            hostValue = prefs.getString("host", "").trim();
        }
        String[] src = hostValue.split("\\.", 4);
        setsrcIP(src);

    }

    /**
     * Sets up the destination and source IP address fields.
     */
    private void initSrcDesinationView() {
        // Setting destination IP address field

        View destAddressView = mView.findViewById(R.id.adresslay);
        // The destination and source groups reuse one layout with the same child ids, so each
        // lookup is scoped to its own group's container.
        separator1 = (TextView) destAddressView.findViewById(R.id.config_separator1);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(separator1, Font.SEMI_BOLD);
        separator2 = (TextView) destAddressView.findViewById(R.id.config_separator2);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(separator2, Font.SEMI_BOLD);
        separator3 = (TextView) destAddressView.findViewById(R.id.config_separator3);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(separator3, Font.SEMI_BOLD);

        dest_addr1 = (EditText) destAddressView.findViewById(R.id.editText1);
        dest_addr2 = (EditText) destAddressView.findViewById(R.id.editText2);
        dest_addr3 = (EditText) destAddressView.findViewById(R.id.editText3);
        dest_addr4 = (EditText) destAddressView.findViewById(R.id.editText4);

        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(dest_addr1, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(dest_addr2, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(dest_addr3, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(dest_addr4, Font.SEMI_BOLD);

        // The history is read here so the first hideShowPopUP call can size the dropdown.
        recentIPList = getRecentIPList();
        // Only the first and the last destination fields are given these listeners. Focus or a
        // click shows the dropdown, and losing focus hides it.
        OnFocusChangeListener focusListener = new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    recentIpbtn.setChecked(true);
                    hideShowPopUP(false);
                } else {
                    hideShowPopUP(true);
                }
            }
        };
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideShowPopUP(false);
            }
        };
        dest_addr1.setOnFocusChangeListener(focusListener);
        dest_addr4.setOnFocusChangeListener(focusListener);

        dest_addr1.setOnClickListener(clickListener);
        dest_addr4.setOnClickListener(clickListener);

        // Tags identify the fields in the shared watcher, in changeEditTextFocus and in
        // updateNoteVisibility: 1 to 4 for destination, 5 to 8 for source.
        dest_addr1.setTag(1);
        dest_addr2.setTag(2);
        dest_addr3.setTag(3);
        dest_addr4.setTag(4);

        // The watchers are attached after the detected address is filled in, so this first fill
        // neither moves focus nor filters. With no detected destination, the destination fields
        // get no watchers and do not auto-advance.
        String serverIP = getDestinationIP();
        if (serverIP != null) {
            String[] dest_ip = serverIP.split("\\.", 4);
            setdestIP(dest_ip);
            dest_addr1.addTextChangedListener(new EditTextWatcher(dest_addr1));
            dest_addr2.addTextChangedListener(new EditTextWatcher(dest_addr2));
            dest_addr3.addTextChangedListener(new EditTextWatcher(dest_addr3));
            dest_addr4.addTextChangedListener(new EditTextWatcher(dest_addr4));
        }
        // Setting source IP address field
        View srcAddressView = mView.findViewById(R.id.adresslay2);
        separator1 = (TextView) srcAddressView.findViewById(R.id.config_separator1);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(separator1, Font.SEMI_BOLD);
        separator2 = (TextView) srcAddressView.findViewById(R.id.config_separator2);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(separator2, Font.SEMI_BOLD);
        separator3 = (TextView) srcAddressView.findViewById(R.id.config_separator3);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(separator3, Font.SEMI_BOLD);
        src_addr1 = (EditText) srcAddressView.findViewById(R.id.editText1);
        src_addr2 = (EditText) srcAddressView.findViewById(R.id.editText2);
        src_addr3 = (EditText) srcAddressView.findViewById(R.id.editText3);
        src_addr4 = (EditText) srcAddressView.findViewById(R.id.editText4);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(src_addr1, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(src_addr2, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(src_addr3, Font.SEMI_BOLD);
        FontManager.getInstance(getActivity().getApplicationContext()).setTypeface(src_addr4, Font.SEMI_BOLD);
        // Only the last source field shows a Done action on the keyboard.
        src_addr4.setImeOptions(EditorInfo.IME_ACTION_DONE);
        src_addr1.setTag(5);
        src_addr2.setTag(6);
        src_addr3.setTag(7);
        src_addr4.setTag(8);

        // The source watchers are attached before the fill below. Setting the detected source
        // therefore runs them: full three-digit octets advance focus, and updateNoteVisibility
        // shows or hides the note.
        src_addr1.addTextChangedListener(new EditTextWatcher(src_addr1));
        src_addr2.addTextChangedListener(new EditTextWatcher(src_addr2));
        src_addr3.addTextChangedListener(new EditTextWatcher(src_addr3));
        src_addr4.addTextChangedListener(new EditTextWatcher(src_addr4));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String localIP;
        // Uses the detected source unless the last save marked it as edited; in that case it uses
        // the saved host.
        if (!prefs.getBoolean("isEdited", false)) {
            localIP = getSourceIP();
        } else {
            localIP = prefs.getString("host", "");
        }
        if (localIP != null) {
            String[] src = localIP.split("\\.", 4);
            setsrcIP(src);
        }
    }

    /**
     * Set the values of source EditText fields
     * 
     * @param src_ip
     *            - IP is split and stored in String Array
     */
    private void setsrcIP(String[] src_ip) {
        // Fewer than four parts leaves the fields untouched. Because of the split limit of 4,
        // extra dots stay in the fourth part: 1.2.3.4.5 puts 4.5 in the last field, and the
        // attached watcher strips the dot to 45.
        if (src_ip.length > 3) {
            src_addr1.setText(src_ip[0]);
            src_addr2.setText(src_ip[1]);
            src_addr3.setText(src_ip[2]);
            src_addr4.setText(src_ip[3]);
        }
    }

    /**
     * Set the values of destination EditText fields
     * 
     * @param dest_ip
     *            - IP is split and stored in String Array
     */
    private void setdestIP(String[] dest_ip) {
        // Same four-part rule for the destination fields.
        if (dest_ip.length > 3) {
            dest_addr1.setText(dest_ip[0]);
            dest_addr2.setText(dest_ip[1]);
            dest_addr3.setText(dest_ip[2]);
            dest_addr4.setText(dest_ip[3]);
        }
    }

    /**
     * Get the destination IP from 4 separate edittext
     * 
     * @return - return ip address
     */
    private String getDestinationAddress() {
        // Joins all four fields with dots even when some are blank, so 10, blank, 0, 1 becomes
        // 10..0.1. saveSettingsData rejects such input before this value is saved.
        StringBuilder destination = new StringBuilder(dest_addr1.getText().toString());
        destination.append('.').append(dest_addr2.getText());
        destination.append('.').append(dest_addr3.getText());
        destination.append('.').append(dest_addr4.getText());
        return destination.toString();
    }

    /**
     * Builds the destination prefix typed so far, which filters the dropdown. Fields are joined
     * from the first one and stop at the first blank field, so 192, 168, blank, 5 yields 192.168.
     * A blank first field gives no prefix.
     */
    private String getDestinationFilterString() {
        StringBuilder destination = new StringBuilder();
        String s = destination.toString();

        // Joins the leading non-empty destination fields
        if (dest_addr1.getText().toString().trim().length() > 0) {
            destination.append(dest_addr1.getText());

            if (dest_addr2.getText().toString().trim().length() > 0) {
                destination.append('.').append(dest_addr2.getText());
                if (dest_addr3.getText().toString().trim().length() > 0) {
                    destination.append('.').append(dest_addr3.getText());
                    if (dest_addr4.getText().toString().trim().length() > 0) {
                        destination.append('.').append(dest_addr4.getText());
                        s = destination.toString();
                    } else {
                        s = destination.toString();
                    }
                } else {
                    s = destination.toString();
                }
            } else {
                s = destination.toString();
            }
        }
        return s;
    }

    /**
     * Stores the current settings in the preferences.
     */
    private void saveSettings() {
        // Set the user settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // All values go through one editor and one commit at the end. checkIsIpEdited has to run
        // after that commit because it reads the saved "server" value back.
        SharedPreferences.Editor editor = prefs.edit();

        // Store source IP address
        StringBuilder source = new StringBuilder(src_addr1.getText().toString());
        source.append('.').append(src_addr2.getText());
        source.append('.').append(src_addr3.getText());
        source.append('.').append(src_addr4.getText());

        // Start logging
        log.info(tag + " --------------------Configuration Saved--------------------");
        log.info(tag + " : Source Address = " + source.toString());
        // checkIsIpEdited may overwrite "host" with the detected address right after this save.
        editor.putString("host", source.toString());

        // Store destination IP address
        String destination = getDestinationAddress();
        saveDestination(prefs, editor, destination);
        log.info(tag + " : Destination Address = " + destination);

        // Progress plus 10 gives seconds, so progress 20 is saved as "30".
        editor.putString("scan_time", String.valueOf(seekBar.getProgress() + 10));

        editor.putBoolean("info", true);

        // link was refreshed from the toggles by isLinkSelected in saveSettingsData. A value
        // outside 1 to 3 writes no link.
        switch (link) {
        // Downlink
        case 1:
            editor.putString("link", "Downlink");
            log.info(tag + " : Link = Downlink");
            break;
        // Uplink
        case 2:
            editor.putString("link", "Uplink");
            log.info(tag + " : Link = Uplink");
            break;
        // Both
        case 3:
            editor.putString("link", "both");
            log.info(tag + " : Link = Both");
            break;
        }

        // Store link protocol
        switch (protocol) {
        case 1:
            editor.putString("protocol", "tcp");
            log.info(tag + " : Protocol = TCP");
            break;
        case 2:
            editor.putString("protocol", "udp");
            log.info(tag + " : Protocol = UDP");
            break;
        }
        log.info(tag + " : Test Duration =" + String.valueOf(seekBar.getProgress() + 10) + " sec");
        log.info(tag + " --------------------Configuration Saved--------------------");
        editor.commit();
        // check is source and destination IP has changed from its original
        checkIsIpEdited();
    }

    /**
     * Keeps the destinations newest first under "server" and "server1" to "server4". A destination
     * already in slot k moves to "server", and the entries before it shift down one: with server
     * A, server1 B and server2 C, saving C gives C, A, B. A new destination shifts each non-null
     * slot down and goes into "server". The old "server4" value is overwritten only when "server3"
     * was set.
     */
    private void saveDestination(SharedPreferences prefs, Editor editor, String destination) {
        String server_0 = prefs.getString("server", null);
        String server_1 = prefs.getString("server1", null);
        String server_2 = prefs.getString("server2", null);
        String server_3 = prefs.getString("server3", null);
        String server_4 = prefs.getString("server4", null);

        if (destination != null && server_0 != null && server_0.equals(destination)) {
            // Do nothing
        } else if (destination != null && server_1 != null && server_1.equals(destination)) {
            editor.putString("server", server_1);
            editor.putString("server1", server_0);
        } else if (destination != null && server_2 != null && server_2.equals(destination)) {
            editor.putString("server", server_2);
            editor.putString("server1", server_0);
            editor.putString("server2", server_1);
        } else if (destination != null && server_3 != null && server_3.equals(destination)) {
            editor.putString("server", server_3);
            editor.putString("server1", server_0);
            editor.putString("server2", server_1);
            editor.putString("server3", server_2);
        } else if (destination != null && server_4 != null && server_4.equals(destination)) {
            editor.putString("server", server_4);
            editor.putString("server1", server_0);
            editor.putString("server2", server_1);
            editor.putString("server3", server_2);
            editor.putString("server4", server_3);
        } else {
            if (server_0 != null)
                editor.putString("server1", server_0);
            if (server_1 != null)
                editor.putString("server2", server_1);
            if (server_2 != null)
                editor.putString("server3", server_2);
            if (server_3 != null)
                editor.putString("server4", server_3);
            editor.putString("server", destination);
        }

    }

    /**
     * Reads the five slots newest first and skips missing ones. A LinkedHashSet removes duplicates
     * while keeping the first, newest occurrence in its place.
     */
    private List<String> getRecentIPList() {
        List<String> list = new ArrayList<String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String server_0 = prefs.getString("server", null);
        if (server_0 != null) {
            list.add(server_0);
        }
        String server_1 = prefs.getString("server1", null);
        if (server_1 != null) {
            list.add(server_1);
        }
        String server_2 = prefs.getString("server2", null);
        if (server_2 != null) {
            list.add(server_2);
        }
        String server_3 = prefs.getString("server3", null);
        if (server_3 != null) {
            list.add(server_3);
        }
        String server_4 = prefs.getString("server4", null);
        if (server_4 != null) {
            list.add(server_4);
        }
        return new ArrayList<String>(new LinkedHashSet<String>(list));
    }

    /**
     * Checks that at least one link is selected and updates the link type.
     * 
     * @return true if uplink or downlink is selected
     */
    public boolean isLinkSelected() {
        boolean isLinkSelected = true;

        // With both toggles off the check fails and link keeps its value. Otherwise link follows
        // the pair: downlink only gives 1, both give 3, uplink only gives 2.
        if ((!uplink_toggle.isChecked() && !downlink_toggle.isChecked())) {
            isLinkSelected = false;
        } else if (!uplink_toggle.isChecked() && downlink_toggle.isChecked()) {
            link = 1;
        } else if ((uplink_toggle.isChecked() && downlink_toggle.isChecked())) {
            link = 3;
        } else {
            link = 2;
        }
        return isLinkSelected;
    }

    /**
     * Shows the note when the source fields hold the device's own IP.
     * 
     * @param ipAddressView
     */
    private void updateNoteVisibility(EditText ipAddressView) {
        // Only source fields, tagged 5 to 8, are handled. The note is visible exactly when the
        // joined source text equals the detected source. It is hidden otherwise, including when
        // detection returns null.
        switch ((Integer) ipAddressView.getTag()) {
        case 5:
        case 6:
        case 7:
        case 8:
            StringBuilder source = new StringBuilder(src_addr1.getText().toString());
            source.append('.').append(src_addr2.getText());
            source.append('.').append(src_addr3.getText());
            source.append('.').append(src_addr4.getText());
            String sourceIP = getSourceIP();
            if (source.toString().equals(sourceIP)) {
                noteview.setVisibility(View.VISIBLE);
            } else {
                noteview.setVisibility(View.INVISIBLE);

            }
            break;
        }
    }

    /**
     * Is source and destination IP are same
     * 
     * @return boolean
     */
    public boolean isSameIP() {
        // Compares the fields as text, one by one, so 10 and 010 count as different even though
        // they are the same number.
        boolean isSame = false;
        if (src_addr1.getText().toString().equalsIgnoreCase(dest_addr1.getText().toString())
                && src_addr2.getText().toString().equalsIgnoreCase(dest_addr2.getText().toString())
                && src_addr3.getText().toString().equalsIgnoreCase(dest_addr3.getText().toString())
                && src_addr4.getText().toString().equalsIgnoreCase(dest_addr4.getText().toString()))
            isSame = true;
        return isSame;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no receiver stays registered while the
        // fragment is paused.
        derigesterNetworkBroadcast();
        super.onPause();
    }

    /**
     * Check if Host(source) and server(destination) IP addresses are modified
     */
    private void checkIsIpEdited() {
        // isEdited becomes true when the typed source differs from the detected one, which
        // includes a null detection. When it is false, "host" and the source fields are reset to
        // the detected address; otherwise the typed source is kept as "host".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Editor editor = prefs.edit();
        StringBuilder source = new StringBuilder(src_addr1.getText().toString());
        source.append('.').append(src_addr2.getText());
        source.append('.').append(src_addr3.getText());
        source.append('.').append(src_addr4.getText());
        String sourceIP = getSourceIP();
        if (!source.toString().equals(sourceIP)) {
            editor.putBoolean("isEdited", true);
        } else {
            editor.putBoolean("isEdited", false);
        }
        // Committed before the flag is read back on the next line, which decides which source is
        // kept.
        editor.commit();
        boolean isEdited = prefs.getBoolean("isEdited", false);
        String srcIP;
        if (!isEdited) {
            srcIP = getSourceIP();
            if (srcIP != null) {
                editor.putString("host", getSourceIP());
                String[] src = srcIP.split("\\.", 4);
                setsrcIP(src);
            }
        } else {
            editor.putString("host", source.toString());
        }
        // isDEdited is true when the destination just saved differs from the detected one.
        // loadDataInView and onNetworkConnected then keep the saved destination instead of
        // replacing it.
        String destIP = getDestinationIP();
        String saved_destIP = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("server", "")
                .trim();
        if (!saved_destIP.equals(destIP)) {
            editor.putBoolean("isDEdited", true);
        } else {
            editor.putBoolean("isDEdited", false);
        }
        // A second commit stores the host and isDEdited values written after the first commit.
        editor.commit();
    }

    /**
     * Moves focus to the next address field.
     * 
     * @param mEditText
     */
    private void changeEditTextFocus(EditText mEditText) {
        // Collapses the dropdown first. Tags 1 to 3 and 5 to 7 move focus to the next field of the
        // same group. The last fields, 4 and 8, have no case, so focus stays on them.
        hideShowPopUP(true);
        switch ((Integer) mEditText.getTag()) {
        case 1:
            dest_addr2.requestFocus();
            break;
        case 2:
            dest_addr3.requestFocus();
            break;
        case 3:
            dest_addr4.requestFocus();
            break;
        case 5:
            src_addr2.requestFocus();
            break;
        case 6:
            src_addr3.requestFocus();
            break;
        case 7:
            src_addr4.requestFocus();
            break;
        }

    }

    /**
     * isValidSrcIP
     * 
     * @return true if all edittexts in source field are not empty and at most
     *         255
     */
    public boolean isValidSrcIP() {
        boolean isSrcValid = false;
        // Each field must be non-empty before it is parsed. && stops at the first failure, so
        // Integer.valueOf never receives blank text. A value of 256 in any field fails, and only
        // the upper bound is tested here.
        if ((src_addr1.getText().toString().length() > 0) && (Integer.valueOf(src_addr1.getText().toString()) <= 255)
                && (src_addr2.getText().toString().length() > 0) && (Integer.valueOf(src_addr2.getText().toString())
                        <= 255)
                && (src_addr3.getText().toString().length() > 0) && (Integer.valueOf(src_addr3.getText().toString())
                        <= 255)
                && (src_addr4.getText().toString().length() > 0) && (Integer.valueOf(src_addr4.getText().toString())
                        <= 255)) {
            isSrcValid = true;
        }
        return isSrcValid;
    }

    /**
     * isValidDestIP
     * 
     * @return true if all edittexts in destination field are not empty and at
     *         most 255
     */
    public boolean isValidDestIP() {
        boolean isDestValid = false;
        // Applies the same rule as isValidSrcIP to the destination fields.
        if ((dest_addr1.getText().toString().length() > 0) && (Integer.valueOf(dest_addr1.getText().toString()) <= 255)
                && (dest_addr2.getText().toString().length() > 0) && (Integer.valueOf(dest_addr2.getText().toString())
                        <= 255)
                && (dest_addr3.getText().toString().length() > 0) && (Integer.valueOf(dest_addr3.getText().toString())
                        <= 255)
                && (dest_addr4.getText().toString().length() > 0) && (Integer.valueOf(dest_addr4.getText().toString())
                        <= 255)) {
            isDestValid = true;
        }
        return isDestValid;
    }

    /**
     * isDestinationAddressEmpty
     * 
     * @return true if all edittext in destination field are empty
     */
    public boolean isDestinationAddressEmpty() {
        boolean isEmpty = false;
        // True only when every field is blank after trimming; a single filled field makes it
        // false.
        if ((dest_addr1.getText().toString().trim().length() <= 0)
                && (dest_addr2.getText().toString().trim().length() <= 0)
                && (dest_addr3.getText().toString().trim().length() <= 0)
                && (dest_addr4.getText().toString().trim().length() <= 0)) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * isSourceAddressEmpty
     * 
     * @return true if all edittext in source field are empty
     */
    public boolean isSourceAddressEmpty() {
        boolean isEmpty = false;
        // Same all-blank test on the source fields.
        if ((src_addr1.getText().toString().trim().length() <= 0) && (src_addr2.getText().toString().trim().length()
                <= 0)
                && (src_addr3.getText().toString().trim().length() <= 0)
                && (src_addr4.getText().toString().trim().length() <= 0)) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
     * (android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        downlink_toggle.setFocusableInTouchMode(true);
        // Records the toggle changed last, whether it was checked or unchecked. isLinkSelected
        // works out the real combination from both toggles before saving.
        switch (buttonView.getId()) {
        case R.id.downlinkbtn:
            link = 1;
            break;
        case R.id.uplinkbtn:
            link = 2;
            break;
        }
    }

    public void onBackPressed() {

    }

    @Override
    public void onNetworkConnected() {
        // Callback from the receiver registered in onResume. Detected values are written to
        // preferences only when the matching edited flag is unset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Editor editor = prefs.edit();
        StringBuilder source = new StringBuilder(src_addr1.getText().toString());
        source.append('.').append(src_addr2.getText());
        source.append('.').append(src_addr3.getText());
        source.append('.').append(src_addr4.getText());
        String srcIp = getSourceIP();
        // After a network change, the source and destination are refreshed from the network unless
        // the user edited them or no address is detected.
        if (!prefs.getBoolean("isEdited", false)) {
            if (srcIp != null) {
                editor.putString("host", getSourceIP());
                String[] src = srcIp.split("\\.", 4);
                setsrcIP(src);
                noteview.setVisibility(View.VISIBLE);
            } else {
                // With no detected source, the fields are refilled from the saved host.
                setsrcIP(prefs.getString("host", "").trim().split("\\.", 4));
            }
        }
        String destIp = getDestinationIP();
        // The destination is replaced only when it is not marked as edited and a non-empty address
        // is detected.
        if (!prefs.getBoolean("isDEdited", false) && destIp != null && destIp.length() > 0) {
            editor.putString("server", getDestinationIP());
            String[] dest = getDestinationIP().split("\\.", 4);
            setdestIP(dest);
        }
        // Rebuilt after the fields may have changed above, so the note reflects the current text.
        // A null detection hides it.
        StringBuilder source1 = new StringBuilder(src_addr1.getText().toString());
        source1.append('.').append(src_addr2.getText());
        source1.append('.').append(src_addr3.getText());
        source1.append('.').append(src_addr4.getText());
        if (source1.toString().equals(srcIp)) {
            noteview.setVisibility(View.VISIBLE);
        } else {
            noteview.setVisibility(View.INVISIBLE);
        }
        // Commits any host or server value written above.
        editor.commit();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Fills the destination fields from the chosen entry and moves focus to the first source
        // field. If dest_addr1 or dest_addr4 held focus, their focus listener then hides the
        // dropdown.
        String[] recent_IP = dropDownIpAdapter.getItem(position).split("\\.", 4);
        setdestIP(recent_IP);
        src_addr1.requestFocus();
    }

    public void setNearbyList(Vector<String> nearByList) {
        // Applied only while the nearby list is shown; otherwise nothing changes. The Vector
        // passed in is sorted in place before it reaches the adapter.
        if (popUpindex == 1 && dropDownIpAdapter != null) {

            // Sort the addresses numerically
            Collections.sort(nearByList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return toNumeric(lhs).compareTo(toNumeric(rhs));
                }

                Long toNumeric(String ip) {
                    Scanner sc = new Scanner(ip).useDelimiter("\\.");
                    Long result = (sc.nextLong() << 24) + (sc.nextLong() << 16) + (sc.nextLong() << 8)
                            + sc.nextLong();
                    sc.close();
                    return result;
                }
            });

            dropDownIpAdapter.setData(nearByList);

        }

    }

    /* Moves focus between the IP fields and limits their length */
    class EditTextWatcher implements TextWatcher {

        /**
         * The field this watcher serves; its tag decides the focus moves and whether the dropdown
         * is refiltered.
         */
        private EditText mEditText;

        public EditTextWatcher(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // A third digit moves focus on, and changeEditTextFocus also collapses the dropdown.
            if (s.length() == MAX_LIMIT) {
                changeEditTextFocus(mEditText);
            }
            updateNoteVisibility(mEditText);
            // Only the first and the last destination fields refilter the dropdown as text
            // changes; edits in the middle two do not.
            if ((Integer) mEditText.getTag() == 1 || (Integer) mEditText.getTag() == 4) {
                dropDownIpAdapter.getFilter().filter(getDestinationFilterString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing a dot strips every dot and jumps to the next field, so 192. becomes 192 and
            // focus moves on. The setText call re-enters this watcher, but the new text has no
            // dot, so it stops there.
            String ipText = s.toString();
            if (ipText.contains(".")) {
                mEditText.setText(ipText.replaceAll("\\.", ""));
                changeEditTextFocus(mEditText);

            } else if (ipText.length() > MAX_LIMIT) {
                StringBuilder myName = new StringBuilder(ipText);
                myName = myName.deleteCharAt(start);
                mEditText.setText(myName);
            }

        }

    }

}
