/*
 * Runs the speed-test screen: a tab host with configuration, run-test and reports tabs under a
 * toolbar whose menu button opens a popup of log, auto-save, share and settings actions. onCreate
 * builds the views and tabs, starts a background thread that starts the GPSTracker service and
 * calls the native zapd, opens the test-result data source, and on first launch shows a privacy
 * dialog. Clicks on the tab indicators are intercepted, so leaving the configuration tab needs
 * saveSettingsData to succeed and leaving the run-test tab is refused while a test runs. Between
 * onResume and onPause a connectivity receiver is registered; each onNetworkConnected callback
 * rebuilds nearByList from the ARP table through database lookups and pushes it to the
 * configuration tab.
 */
package com.cydebex.speedflex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydebex.application.RuckusApplication;
import com.cydebex.speedflex.async.DBListener;
import com.cydebex.speedflex.async.QueryParam;
import com.cydebex.speedflex.database.DBOperationAsyncTask;
import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.iplookup.ARPLookup;
import com.cydebex.speedflex.iplookup.ArpInfo;
import com.cydebex.speedflex.iplookup.OuiDetails;
import com.cydebex.speedflex.utils.Checks;
import com.cydebex.speedflex.utils.Constants;
import com.cydebex.speedflex.utils.FontManager;
import com.cydebex.speedflex.utils.GPSTracker;
import com.cydebex.speedflex.utils.MpermissionManager;
import com.cydebex.speedflex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * The speedflex test is initiated from this class.
 * </p>
 * <br>
 * . It contains three fragments implemented with the tabs
 * 
 * ConfigurationTab RunTestTab ReportTab
 */
@SuppressLint("InflateParams")
public class MeterActivity extends SuperActivity implements WiFiBroadcast.WiFiCallBack {

    /**
     * The three tags name the tabs in the order they are added (configuration, run test, reports);
     * fragments are found again with findFragmentByTag using these same strings, so a tag and its
     * fragment class must stay paired.
     */
    private static final String TAB_1_TAG = "tab_1";
    private static final String TAB_2_TAG = "tab_2";
    private static final String TAB_3_TAG = "tab_3";
    /**
     * Assigned in InitView only; it is null if the activity was already finishing there, which is
     * why several handlers test it before use.
     */
    private FragmentTabHost mTabHost;
    private final Logger log = Logger.getLogger(MeterActivity.class);
    /**
     * IP addresses of nearby devices, cleared on each onNetworkConnected and appended to by
     * database callbacks; the same Vector instance is passed to the configuration tab and returned
     * by getNearByList, so both see later additions.
     */
    private Vector<String> nearByList = new Vector<String>();
    /**
     * Declare the variable for the network receiver
     */
    private WiFiBroadcast networkBroadcast;
    /**
     * Scratch flag set by the menu click handler just before a preference update; the
     * storage-permission callback reads it later, so it carries the value from the most recent
     * click.
     */
    boolean isOn;
    TextView tv_title;
    Toolbar toolbar_top;
    ImageButton menuButton;
    /**
     * The menu window currently in use; displayPopupWindow replaces it with a new instance each
     * time, and the menu button uses isShowing on it to toggle between opening and dismissing.
     */
    private PopupWindow popup;
    private ActionBar mActionBar;

    static {
        // Runs once when the class is initialised, loading the native library so the native
        // methods below are bound before onCreate's thread calls zapd.
        System.loadLibrary("hello-jni");
    }

    /**
     * Native entry points implemented in the loaded library; of these, only zapd is invoked from
     * this class.
     */
    public native static void setCounterValue();

    public native static double getFinalAverageValue();

    public native void register();

    public native static void zapd();

    public native static void cancelZAP();

    /**
     * Takes every argument as a String and returns an int; it is not called from this class.
     */
    public native static int zap(String server, String port, String path,
            String zapFilename, String length, String command, String protocol,
            String outformat);

    /**
     * Sets the layout first because every findViewById below depends on it; then wires the menu
     * button, builds tabs, starts background work and handles the first-launch prompt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.landing_activity);

        menuButton = (ImageButton) findViewById(R.id.menuButton);
        toolbar_top = (Toolbar) findViewById(R.id.toolbar_top);
        tv_title = (TextView) findViewById(R.id.tv_title);

        // The menu button toggles the popup, except when the visible fragment is the run-test tab
        // with a test in progress, where only a toast is shown so the menu cannot interrupt the
        // test.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = null;
                // The fragment is looked up by the current tab tag, so it is whichever tab
                // fragment is showing.
                if (mTabHost != null && mTabHost.getCurrentTabTag() != null) {
                    fragment = getSupportFragmentManager()
                            .findFragmentByTag(mTabHost.getCurrentTabTag());
                }
                if (fragment != null && fragment instanceof RunTestTab) {
                    RunTestTab runFragment = (RunTestTab) fragment;
                    if (runFragment != null && runFragment.isTestRunning()) {
                        Utils.showToast(
                                getApplicationContext(),
                                getString(R.string.let_the_speedflex_test_complete_before_going_to_the_Menu_),
                                Toast.LENGTH_SHORT);
                    } else {
                        if (popup != null && popup.isShowing()) {
                            popup.dismiss();
                        } else {
                            displayPopupWindow(toolbar_top);
                        }
                    }
                } else {
                    if (popup != null && popup.isShowing()) {
                        popup.dismiss();
                    } else {
                        displayPopupWindow(toolbar_top);
                    }
                }
            }
        });
        // InitView must run before anything that looks up mTabHost; the database is opened here so
        // the tab fragments find it open.
        InitView();
        startZapDeamon();
        openDataBase();
        Checks.createHashMap();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The first-launch flag defaults to true when absent, so the privacy dialog appears on the
        // very first start; it is written back as false before the dialog shows, so leaving
        // without answering does not bring it back next time, and the application is asked to
        // delete its log file.
        if (sharedPreferences.getBoolean(getString(R.string.firstLaunch), true)) {
            if (!this.isFinishing()) {
                sharedPreferences.edit().putBoolean(getString(R.string.firstLaunch), false).commit();
            }
            showPrivacyAlert();
            ((RuckusApplication) getApplication()).deleteLogFile();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Stops the GPSTracker service that the background thread in startZapDeamon started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent service = new Intent(this, GPSTracker.class);
        stopService(service);
    }

    /**
     * GONE removes the tab bar from layout entirely; onBackPressed checks for this hidden state on
     * the reports tab to restore it.
     */
    void showHideTab(boolean show) {
        if (show) {
            mTabHost.setVisibility(View.VISIBLE);
        } else {
            mTabHost.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards a throughput value to the run-test fragment if it is attached; when it is not, the
     * value is dropped.
     */
    public void onReceiveThroughput(double speed) {
        RunTestTab runTestTab = (RunTestTab) getSupportFragmentManager()
                .findFragmentByTag(TAB_2_TAG);
        if (runTestTab != null) {
            runTestTab.onReceiveThroughput(speed);
        }

    }

    /**
     * Function to open the data base connection
     */
    private void openDataBase() {
        // Obtains the data source for this context and opens it; nothing in this class closes it.
        TestResultDataSource datasource = TestResultDataSource.getDataSource(this);
        datasource.open();
    }

    /**
     * Function to start the Zap deamon
     */
    private void startZapDeamon() {
        // startService and the native zapd both run on this new thread, so the UI thread does not
        // wait for zapd to return.
        Thread zapDeamonThread = new Thread() {

            @Override
            public void run() {
                Intent service = new Intent(MeterActivity.this, GPSTracker.class);
                startService(service);
                zapd();
            }
        };
        zapDeamonThread.start();
    }

    /**
     * Private function to set up the tabs and handle the click events on them
     */
    private void InitView() {
        // Skipped when the activity is already finishing, which leaves mTabHost null for the null
        // checks elsewhere.
        if (!this.isFinishing()) {
            mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            // Whenever the newly selected tab is not the reports tab, the reports fragment (if it
            // exists) has its data cleared, so reports are rebuilt on the next visit.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if (!MeterActivity.this.isFinishing()) {
                        if (!tabId.equals(TAB_3_TAG)) {
                            ReportTab fragment = (ReportTab) getSupportFragmentManager()
                                    .findFragmentByTag(TAB_3_TAG);
                            if (fragment != null) {
                                fragment.clearData();
                            }
                        }
                    }
                }
            });

            // setup must precede addTab, since it binds the host to the fragment manager and the
            // container that receives tab fragments.
            mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

            mTabHost.addTab(
                    setIndicator(this, mTabHost.newTabSpec(TAB_1_TAG),
                            R.drawable.tab_indicator, getString(R.string.configuration_tab),
                            R.drawable.config_image_selector), ConfigurationTab.class, null);

            mTabHost.addTab(
                    setIndicator(this, mTabHost.newTabSpec(TAB_2_TAG),
                            R.drawable.tab_indicator, getString(R.string.run_test_tab),
                            R.drawable.test_image_selector),
                    RunTestTab.class, null);

            mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec(TAB_3_TAG),
                    R.drawable.tab_indicator, getString(R.string.reports_tab),
                    R.drawable.report_image_selector), ReportTab.class, null);

            // Dividers are drawn only between tabs, with no padding.
            TabWidget tabWidget = mTabHost.getTabWidget();
            tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
            tabWidget.setDividerDrawable(R.drawable.seperator);
            tabWidget.setDividerPadding(0);
            // Indicator children follow addTab order, so index 0 is configuration, 1 run test, 2
            // reports; these click listeners replace the default switching, so every tab change
            // from a tap goes through the checks below.
            View view = tabWidget.getChildAt(0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MeterActivity.this.isFinishing()) {
                        String tabTag = null;
                        if (mTabHost != null && mTabHost.getCurrentTabTag() != null) {
                            tabTag = mTabHost.getCurrentTabTag();
                        }
                        // From the run-test tab, switching to configuration is refused while a
                        // test runs; the toast and analytics event record the refusal and the
                        // current tab stays.
                        if (tabTag.equals(TAB_2_TAG)) {
                            RunTestTab fragment = (RunTestTab) getSupportFragmentManager()
                                    .findFragmentByTag(tabTag);
                            if (fragment != null && fragment.isTestRunning()) {
                                Utils.showToast(
                                        getApplicationContext(),
                                        getString(R.string.let_the_speedflex_test_complete_before_going_to_the_Configuration_),
                                        Toast.LENGTH_SHORT);
                                sendAnalyticsEvent(MeterActivity.this, "Run test tab View",
                                        "Test should be completed before navigating to different tab",
                                        "Test not completed", null);
                            } else {
                                // The title is set by hand after each switch because the toolbar
                                // title is not tied to the tab host.
                                mTabHost.setCurrentTab(0);
                                setTitle(getString(R.string.speedflex_configuration));
                                sendAnalyticsEvent(MeterActivity.this, "Configuration tab View",
                                        "Configuration tab selected", "Configuration tab", null);
                            }
                        } else {
                            mTabHost.setCurrentTab(0);
                            setTitle(getString(R.string.speedflex_configuration));
                            sendAnalyticsEvent(MeterActivity.this, "Configuration tab View",
                                    "Configuration tab selected", "Configuration tab", null);

                        }

                    }

                }
            });

            view = tabWidget.getChildAt(1);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MeterActivity.this.isFinishing()) {
                        String tabTag = null;
                        if (mTabHost != null && mTabHost.getCurrentTabTag() != null) {
                            tabTag = mTabHost.getCurrentTabTag();
                        }
                        // Leaving the configuration tab requires saveSettingsData to return true;
                        // if it returns false, or the fragment is missing, the flag stays false
                        // and the user remains on configuration.
                        if (tabTag.equals(TAB_1_TAG)) {
                            ConfigurationTab fragment = (ConfigurationTab) getSupportFragmentManager()
                                    .findFragmentByTag(tabTag);

                            boolean isSettingDataStatus = false;
                            if (fragment != null) {
                                isSettingDataStatus = fragment.saveSettingsData();
                            }

                            if (isSettingDataStatus) {

                                mTabHost.setCurrentTab(1);
                                setTitle(getString(R.string.speedflex_test));
                                sendAnalyticsEvent(MeterActivity.this, "Run test tab View",
                                        "Run test tab selected", "Run test tab", null);
                            }
                        } else {
                            // From any other tab the run-test tab opens directly, with no save
                            // step.
                            mTabHost.setCurrentTab(1);
                            setTitle(getString(R.string.speedflex_test));
                            sendAnalyticsEvent(MeterActivity.this, "Run test tab View",
                                    "Run test tab selected", "Run test tab", null);
                        }
                    }
                }
            });
            view = tabWidget.getChildAt(2);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MeterActivity.this.isFinishing()) {
                        String tabTag = null;
                        if (mTabHost != null && mTabHost.getCurrentTabTag() != null) {
                            tabTag = mTabHost.getCurrentTabTag();
                        }
                        // The reports tab combines both guards: from configuration the settings
                        // must save, from run test no test may be running; from the reports tab
                        // itself it simply reselects.
                        if (tabTag.equals(TAB_1_TAG)) {
                            ConfigurationTab fragment = (ConfigurationTab) getSupportFragmentManager()
                                    .findFragmentByTag(tabTag);

                            boolean isSettingDataStatus = false;
                            if (fragment != null) {
                                isSettingDataStatus = fragment.saveSettingsData();
                            }

                            if (isSettingDataStatus) {

                                mTabHost.setCurrentTab(2);
                                setTitle(getString(R.string.speedflex_reports));
                                sendAnalyticsEvent(MeterActivity.this, "Speedflex reports tab View",
                                        "Speedflex reports tab selected", "Speedflex reports tab",
                                        null);
                            }
                        } else if (tabTag.equals(TAB_2_TAG)) {
                            RunTestTab fragment = (RunTestTab) getSupportFragmentManager()
                                    .findFragmentByTag(tabTag);
                            if (fragment != null && fragment.isTestRunning()) {
                                Utils.showToast(
                                        getApplicationContext(),
                                        getString(R.string.let_the_speedflex_test_complete_before_going_to_the_reports_),
                                        Toast.LENGTH_SHORT);
                                sendAnalyticsEvent(MeterActivity.this, "Run test tab View",
                                        "Test should be completed before navigating to different tab",
                                        "Test not completed", null);
                            } else {
                                mTabHost.setCurrentTab(2);
                                setTitle(getString(R.string.speedflex_reports));
                                sendAnalyticsEvent(MeterActivity.this, "Speedflex reports tab View",
                                        "Speedflex reports tab selected", "Speedflex reports tab",
                                        null);

                            }
                        } else {
                            mTabHost.setCurrentTab(2);
                            setTitle(getString(R.string.speedflex_reports));
                            sendAnalyticsEvent(MeterActivity.this, "Speedflex reports tab View",
                                    "Speedflex reports tab selected", "Speedflex reports tab", null);
                        }
                    }
                }
            });
            // default tab to run test
            mTabHost.setCurrentTab(1);
            // Run test is the starting tab, so its title is shown at launch.
            if (mTabHost.getCurrentTab() == 1) {
                setTitle(getString(R.string.speedflex_test));
            }
        }

    }

    /**
     * Function to set the title of fragments
     * 
     * @param titleStr - String
     */
    private void setTitle(String titleStr) {
        // The font is applied on every call; FontManager.getInstance is called with this activity
        // each time.
        FontManager.getInstance(this).setTypeface(tv_title, FontManager.Font.SEMI_BOLD_ITALIC);
        tv_title.setText(titleStr);

    }

    /**
     * Function to build the indicator view of a tab
     * 
     * @param ctx
     * @param spec
     * @param resid
     * @param text
     * @param iconResId
     * @return TabHost.TabSpec
     */
    private TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec, int resid,
            String text, int iconResId) {
        // Inflated with no parent, so the view's own layout parameters are resolved by the tab
        // widget that hosts it; the background drawable, label and icon make up the custom
        // indicator returned in the spec.
        View v = LayoutInflater.from(ctx).inflate(R.layout.tab_item, null);
        v.setBackgroundResource(resid);
        TextView tv = (TextView) v.findViewById(R.id.txt_tabtxt);
        FontManager.getInstance(ctx).setTypeface(tv, FontManager.Font.SEMI_BOLD);
        ImageView img = (ImageView) v.findViewById(R.id.img_tabtxt);
        tv.setText(text);
        img.setBackgroundResource(iconResId);

        return spec.setIndicator(v);
    }

    /**
     * Private function to show the privacy alert box, when user is run the test
     * for the first time
     */
    private void showPrivacyAlert() {

        // Builds the first-launch consent dialog from a custom layout; the answer decides the
        // kAnalyticsFlag preference.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.custom_alert_dialog, null);

        Button agreeBtn = (Button) layout.findViewById(R.id.agree);
        Button disagrebtn = (Button) layout.findViewById(R.id.disagree);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.privace_alert_ruckus));
        TextView msg = (TextView) layout.findViewById(R.id.msg);
        msg.setText(getString(R.string.alert_message_ruckus));
        TextView linktext = (TextView) layout.findViewById(R.id.link);
        linktext.setClickable(true);
        // LinkMovementMethod makes the anchor in the HTML-parsed text respond to taps instead of
        // being plain styled text.
        linktext.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.acme-networks.example/privacy'> http://www.acme-networks.example/privacy </a>";
        linktext.setText(Html.fromHtml(text));
        linktext.setLinkTextColor(getResources().getColor(R.color.highlightcolor));
        FontManager.getInstance(this).setTypeface(agreeBtn, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(disagrebtn, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(title, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(msg, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(linktext, FontManager.Font.REGULAR);

        builder.setInverseBackgroundForced(true);
        builder.setView(layout);
        final AlertDialog privacyAlert = builder.create();

        privacyAlert.setView(layout, 0, 0, 0, 0);
        privacyAlert.show();
        // Not cancelable, so back and outside touches cannot close it; only the two buttons
        // dismiss it.
        privacyAlert.setCancelable(false);
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(MeterActivity.this);
        // Agreeing stores true under kAnalyticsFlag; the commit is skipped if the activity is
        // finishing, but the analytics event and dismiss still run.
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!MeterActivity.this.isFinishing()) {
                    sharedPreferences.edit()
                            .putBoolean(getString(R.string.kAnalyticsFlag), true).commit();
                }
                sendAnalyticsEvent(MeterActivity.this, "Run test tab View",
                        "Agreed to Acme privacy policy to send statistics",
                        "Acme privacy policy agree", null);

                privacyAlert.dismiss();
            }
        });

        // Disagreeing stores false under the same key, then sends its own analytics event and
        // dismisses.
        disagrebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!MeterActivity.this.isFinishing()) {
                    sharedPreferences.edit()
                            .putBoolean(getString(R.string.kAnalyticsFlag), false).commit();
                }
                sendAnalyticsEvent(MeterActivity.this, "Run test tab View",
                        "Disagreed to Acme privacy policy to send statistics",
                        "Acme privacy policy disagree", null);

                privacyAlert.dismiss();
            }
        });

        builder.setTitle(getString(R.string.privace_alert_ruckus));
        builder.setIcon(R.drawable.icon);
        builder.setMessage(getString(R.string.alert_message_ruckus));
    }

    /**
     * Private function to show the exit alert if test is currently running
     */
    private void showAlert() {

        // Confirmation shown from onBackPressed when a test is running on the run-test tab;
        // answering yes cancels the test and closes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.custom_alert_dialog,
                (ViewGroup) findViewById(R.id.dialog_layout_root));

        Button agreeBtn = (Button) layout.findViewById(R.id.agree);
        agreeBtn.setText(getString(R.string.yes).toUpperCase(Locale.ENGLISH));
        Button disagrebtn = (Button) layout.findViewById(R.id.disagree);
        disagrebtn.setText(getString(R.string.no).toUpperCase(Locale.ENGLISH));
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.alert));
        TextView msg = (TextView) layout.findViewById(R.id.msg);
        msg.setText(getString(R.string.cancel_zap_test));

        FontManager.getInstance(this).setTypeface(agreeBtn, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(disagrebtn, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(title, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(msg, FontManager.Font.REGULAR);

        builder.setInverseBackgroundForced(true);
        builder.setView(layout);
        final AlertDialog backAlert = builder.create();
        backAlert.setView(layout, 0, 0, 0, 0);
        // Not cancelable, so the user must pick yes or no.
        backAlert.setCancelable(false);
        backAlert.show();

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backAlert.dismiss();
                // onBackPressed opens this dialog only when the run-test tab is current, so the
                // tag found here names the run-test fragment.
                String tabTag = mTabHost.getCurrentTabTag();
                RunTestTab fragment = (RunTestTab) getSupportFragmentManager()
                        .findFragmentByTag(tabTag);
                if (fragment != null) {

                    // The fragment is marked cancelled before the test is disabled and the
                    // throughput values are reset, then finish closes the activity; with no
                    // fragment, the activity still finishes.
                    fragment.isCanceled = true;
                    fragment.dissableZap();
                    fragment.resetThroughputValues();
                }
                finish();
            }
        });

        disagrebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAlert.dismiss();
            }
        });

        builder.setTitle(getString(R.string.privace_alert_ruckus));
        builder.setIcon(R.drawable.icon);
        builder.setMessage(getString(R.string.alert_message_ruckus));
    }

    /**
     * Function to scan the media
     * 
     * @param path - New generated File path
     */
    public void scanMedia(String path) {
        // Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI so the media scanner indexes
        // the newly written file.
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * On back pressed method called
     */
    @Override
    public void onBackPressed() {
        // Back handling depends on the current tab; only the branches that call
        // super.onBackPressed leave the activity.
        String tabTag = mTabHost.getCurrentTabTag();
        // On the reports tab with the tab bar hidden, back restores the tab bar and lets the
        // fragment step back, keeping the activity open.
        if (!(mTabHost.getVisibility() == View.VISIBLE) && tabTag.equals(TAB_3_TAG)) {
            showHideTab(true);
            ReportTab fragment = (ReportTab) getSupportFragmentManager().findFragmentByTag(tabTag);
            if (fragment != null) {
                fragment.onBackPressed();
            }
        } else if (tabTag.equals(TAB_2_TAG)) {
            RunTestTab fragment = (RunTestTab) getSupportFragmentManager().findFragmentByTag(tabTag);
            // A running test triggers the exit confirmation; otherwise the fragment's network
            // receiver is deregistered before the default back behaviour.
            if (fragment != null && fragment.isTestRunning()) {
                showAlert();
            } else {
                fragment.derigesterNetworkBroadcast();
                super.onBackPressed();
            }
        } else if (tabTag.equals(TAB_1_TAG)) {
            // The configuration fragment handles back first, then the activity performs the
            // default back action.
            ConfigurationTab fragment = (ConfigurationTab) getSupportFragmentManager()
                    .findFragmentByTag(tabTag);
            if (fragment != null) {
                fragment.onBackPressed();
            }
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Function to handle the call back of the Network receiver when the
     * network gets connected.
     */
    @Override
    public void onNetworkConnected() {

        // Clearing first means the list reflects only devices found after the latest connection.
        if (nearByList != null) {
            nearByList.clear();
        }
        loadListFromArp();

    }

    /**
     * Returns the live Vector, not a copy, so callers see later additions.
     */
    public Vector<String> getNearByList() {
        return nearByList;
    }

    /**
     * A new receiver is created on each call; onPause deregisters and nulls it, so resume/pause
     * pairs do not stack receivers.
     */
    private void registerNetworkBroadcast() {
        networkBroadcast = new WiFiBroadcast();
        networkBroadcast.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkBroadcast, intentFilter);

    }

    /**
     * To de-register the networkBroadcast
     */
    void derigesterNetworkBroadcast() {
        // The pending ARP lookup is cancelled before unregistering; nulling the field makes a
        // second call skip unregisterReceiver, which throws IllegalArgumentException for a
        // receiver not registered.
        ARPLookup.getARPLookupInstance().cancelLookup();
        if (networkBroadcast != null) {
            unregisterReceiver(networkBroadcast);

            networkBroadcast = null;
        }

    }

    /*
     * (non-Javadoc)
     * @see com.cydebex.speedflex.SuperActivity#onResume()
     */
    @Override
    protected void onResume() {
        // Tabs are re-enabled and the connectivity receiver is registered each time the activity
        // comes to the foreground.
        super.onResume();
        if (mTabHost != null && mTabHost.getTabWidget() != null) {
            mTabHost.getTabWidget().setEnabled(true);
        }
        registerNetworkBroadcast();

    }

    /*
     * (non-Javadoc)
     * @see com.cydebex.speedflex.SuperActivity#onPause()
     */
    @Override
    protected void onPause() {
        // Tabs are disabled while paused and the receiver is removed, mirroring onResume.
        super.onPause();
        if (mTabHost != null && mTabHost.getTabWidget() != null) {
            mTabHost.getTabWidget().setEnabled(false);
        }
        derigesterNetworkBroadcast();
    }

    private void displayPopupWindow(View anchorView) {
        // Each call builds a fresh popup; any exception while building it ends the method without
        // a message.
        popup = new PopupWindow(this);

        try {
            View layout = getLayoutInflater().inflate(R.layout.menu_layout, null);
            popup.setContentView(layout);

            // Set content width and height
            popup.setHeight((int) getResources().getDimension(R.dimen.popup_menu_height));
            int width = (int) getResources().getDimension(R.dimen.popup_menu_width);

            // Closes the popup window when touch outside of it - when looses focus
            popup.setBackgroundDrawable(getResources().getDrawable(
                    android.R.drawable.dialog_holo_light_frame));
            popup.setWidth(width);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            Rect location = locateView(anchorView);
            // The popup's right edge is aligned with the anchor's right edge and raised by a
            // margin; for an anchor with right 1080 and a popup width of 600, x is 480, and y is
            // the anchor bottom minus popup_menu_margin_Top.
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, location.right - width,
                    location.bottom
                            - (int) getResources().getDimension(R.dimen.popup_menu_margin_Top));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Both preferences default to false when never saved, and the toggles start from these
            // stored values.
            boolean logEnabled = prefs.getBoolean("log_enabled", false);
            boolean isAutoSaveEnabled = prefs.getBoolean("auto_save_enabled", false);
            final ToggleButton onOff = (ToggleButton) layout.findViewById(R.id.on_off);
            final ToggleButton autoSaveonOff = (ToggleButton) layout
                    .findViewById(R.id.auto_save_on_off);

            final TextView about = (TextView) layout.findViewById(R.id.tvAbout);
            final TextView auto_save = (TextView) layout.findViewById(R.id.auto_save_tv);
            final TextView share = (TextView) layout.findViewById(R.id.tvShare);
            final ImageButton share_button = (ImageButton) layout.findViewById(R.id.share);

            final TextView enableLog = (TextView) layout.findViewById(R.id.tvEnableLog);

            FontManager.getInstance(this).setTypeface(about, FontManager.Font.REGULAR);
            FontManager.getInstance(this).setTypeface(share, FontManager.Font.REGULAR);
            FontManager.getInstance(this).setTypeface(auto_save, FontManager.Font.REGULAR);
            FontManager.getInstance(this).setTypeface(enableLog, FontManager.Font.REGULAR);

            onOff.setChecked(logEnabled);
            autoSaveonOff.setChecked(isAutoSaveEnabled);

            // Handles the clicks on the menu items and dismisses the popup
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Every branch ends by dismissing the popup below, so each menu action closes
                    // the menu.
                    int id = v.getId();
                    switch (id) {
                        case R.id.about_layout:
                            // The about row opens SettingsActivity rather than showAbout.
                            startActivity(new Intent(MeterActivity.this, SettingsActivity.class));

                            break;
                        // A tap on the toggle has already flipped it, so isChecked gives the
                        // requested state; the log preference is only updated once storage
                        // permission is granted.
                        case R.id.on_off:
                            ToggleButton onOffTB = (ToggleButton) layout.findViewById(R.id.on_off);
                            isOn = onOffTB.isChecked();
                            MpermissionManager
                            .getInstance()
                            .checkPermission(
                                    MeterActivity.this,
                                    new MpermissionManager.PermissionType[] {
                                        MpermissionManager.PermissionType.STORAGE
                                    },
                                    new MpermissionManager.PermissionCallback() {

                                        @Override
                                        public void permissionDenied() {

                                        }

                                        @Override
                                        public void permissionDeniedWithNeverAskAgain() {
                                            MpermissionManager
                                            .getInstance()
                                            .showSnakBarPermissionAlert(
                                                    "Please enable Storage permission.");

                                        }

                                        @Override
                                        public void permissionAllowed() {
                                            updateLogPrefrences(layout, isOn);

                                        }
                                    });
                            break;
                        // A tap on the row does not flip the toggle, so the requested state is the
                        // opposite of its current one; this path writes the preference without a
                        // permission check.
                        case R.id.enable_log_layout:
                             onOffTB = (ToggleButton) layout.findViewById(R.id.on_off);
                            isOn = !onOffTB.isChecked();
                            updateLogPrefrences(layout, isOn);
                            break;
                        // Same rule as for logging: a toggle tap reads isChecked, a row tap (next
                        // case) reads the negation.
                        case R.id.auto_save_on_off:
                             onOffTB = (ToggleButton) layout
                            .findViewById(R.id.auto_save_on_off);
                            isOn = onOffTB.isChecked();
                            updateAutoSavePrefrences(layout, isOn);
                            break;
                        case R.id.auto_save_layout:
                            onOffTB = (ToggleButton) layout
                            .findViewById(R.id.auto_save_on_off);
                            isOn = !onOffTB.isChecked();
                            updateAutoSavePrefrences(layout, isOn);
                            break;
                        // If logging is on, it is switched off first so the log file is no longer
                        // being enabled for writing when it is shared; then the share flow runs.
                        case R.id.share_log_layout:
                        case R.id.share:
                            onOffTB = (ToggleButton) layout.findViewById(R.id.on_off);
                            isOn = onOffTB.isChecked();
                            if (isOn) {
                                updateLogPrefrences(layout, false);
                            }
                            shareLog();
                            break;
                        default:
                            break;
                    }

                    if (popup != null) {
                        popup.dismiss();
                    }

                }
            };
            share_button.setOnClickListener(clickListener);
            layout.findViewById(R.id.on_off).setOnClickListener(clickListener);
            layout.findViewById(R.id.share).setOnClickListener(clickListener);
            layout.findViewById(R.id.about_layout).setOnClickListener(clickListener);
            layout.findViewById(R.id.enable_log_layout).setOnClickListener(clickListener);
            layout.findViewById(R.id.auto_save_layout).setOnClickListener(clickListener);
            layout.findViewById(R.id.auto_save_on_off).setOnClickListener(clickListener);
            layout.findViewById(R.id.share_log_layout).setOnClickListener(clickListener);
        } catch (Exception e) {
        }

    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view; for a 200×50 view
     * at (40, 100) the rect is left 40, top 100, right 240, bottom 150.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        Rect location = null;
        if (v != null) {
            try {
                v.getLocationOnScreen(loc_int);
            } catch (NullPointerException npe) {
                return null;
            }
            location = new Rect();
            location.left = loc_int[0];
            location.top = loc_int[1];
            location.right = location.left + v.getWidth();
            location.bottom = location.top + v.getHeight();

        }

        return location;
    }

    private void loadListFromArp() {
        // The lookup reports back through the listener; each non-null entry starts its own
        // database query, so one ARP result can produce many asynchronous tasks.
        ARPLookup lookup = ARPLookup.getARPLookupInstance();
        lookup.lookUpArpTable(this, new ARPLookup.ArpLookupListener() {

            @Override
            public void onArpLookDone(List<ArpInfo> arpInfoList) {
                int size = arpInfoList.size();
                for (int i = 0; i < size; i++) {

                    ArpInfo info = arpInfoList.get(i);
                    if (info != null) {
                        fetchNearByListFromDB(info);
                    }

                }

            }
        });

    }

    private void fetchNearByListFromDB(ArpInfo arpInfo) {

        // One asynchronous query per ARP entry; a null or empty result adds nothing.
        DBOperationAsyncTask getNearbyAsync = new DBOperationAsyncTask(this, new DBListener() {

            @Override
            public void onReceive(ArrayList<?> resultList) {
                if (resultList != null) {
                    ArrayList<OuiDetails> arrayList = (ArrayList<OuiDetails>) resultList;
                    // Only the IP of the first returned row is appended, with no check for
                    // duplicates, and the whole list is pushed to the configuration tab again
                    // after each addition.
                    if (arrayList.size() > 0) {
                        nearByList.add(arrayList.get(0).getIpAddress());
                        ConfigurationTab fragment = (ConfigurationTab) getSupportFragmentManager()
                                .findFragmentByTag(TAB_1_TAG);
                        if (fragment != null) {
                            fragment.setNearbyList(nearByList);
                        }
                    }

                }

            }
        });
        // The VENDOR_NAME query is keyed by the ARP entry being looked up.
        QueryParam queryParam = new QueryParam();
        queryParam.queryID = QueryParam.MethodName.VENDOR_NAME;
        queryParam.arpInfo = arpInfo;
        getNearbyAsync.execute(queryParam);

    }

    private void updateLogPrefrences(View layout, boolean isOn) {
        // Enabling logging deletes and recreates the log file so each logging session starts
        // empty; a failure to create it is only printed.
        if (isOn) {
            new File(Constants.LOGGER_FILE_PATH).delete();
            try {
                new File(Constants.LOGGER_FILE_PATH).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("log_enabled", isOn);
        // The commit is skipped while finishing, but the application is still told the new logging
        // state and the change is logged.
        if (!this.isFinishing()) {
            editor.commit();
        }
        RuckusApplication application = (RuckusApplication) getApplication();
        application.enableDisableLog(isOn);
        log.info("Log enabled :: " + isOn);
    }

    /**
     * Stores the auto-save flag read back by displayPopupWindow; as with logging, the commit is
     * skipped while finishing.
     */
    private void updateAutoSavePrefrences(View layout, boolean isOn) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_save_enabled", isOn);
        if (!this.isFinishing()) {
            editor.commit();
        }
        log.info("Log enabled :: " + isOn);
    }

    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.about, null);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.about));
        TextView msg = (TextView) layout.findViewById(R.id.msg);
        msg.setText(getString(R.string.build_version));
        Button ok = (Button) layout.findViewById(R.id.ok);
        TextView linktext = (TextView) layout.findViewById(R.id.link);
        // The version name from package info is appended to the app name; if the package is not
        // found the link text keeps its layout default.
        PackageInfo pInfo;
        try {
            if (getPackageName() != null) {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                linktext.setText(getString(R.string.app_name) + " " + pInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        FontManager.getInstance(this).setTypeface(ok, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(title, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(msg, FontManager.Font.REGULAR);
        FontManager.getInstance(this).setTypeface(linktext, FontManager.Font.REGULAR);

        builder.setInverseBackgroundForced(true);
        builder.setView(layout);
        final AlertDialog aboutDialog = builder.create();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutDialog.dismiss();
            }
        });
        aboutDialog.setView(layout, 0, 0, 0, 0);
        aboutDialog.show();
        // Unlike the privacy and exit dialogs, this one may be dismissed by back or an outside
        // touch as well as by OK.
        aboutDialog.setCancelable(true);
        builder.setTitle(getString(R.string.privace_alert_ruckus));
        builder.setIcon(R.drawable.icon);
        builder.setMessage(getString(R.string.alert_message_ruckus));
    }

    private void shareLog() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The test is whether the log_enabled key exists at all, whatever its value, so sharing
        // proceeds once logging has ever been toggled and shows a toast otherwise.
        Map<String, ?> preferencesMap = sharedPreferences.getAll();

        if (preferencesMap.keySet().contains("log_enabled")) {
            MpermissionManager.getInstance().checkPermission(this, new MpermissionManager.PermissionType[] {
                MpermissionManager.PermissionType.STORAGE
            }, new MpermissionManager.PermissionCallback() {

                @Override
                public void permissionDenied() {
                }

                @Override
                public void permissionDeniedWithNeverAskAgain() {
                    MpermissionManager.getInstance().showSnakBarPermissionAlert(
                            "Please enable Storage permission.");

                }

                @Override
                public void permissionAllowed() {
                    // Sending with ACTION_SEND_MULTIPLE requires the attachments as an ArrayList
                    // of URIs under EXTRA_STREAM, even for the single log file here.
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("text/plain");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme SpeedFlex Logs");
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            Html.fromHtml("\n\n-Powered by Acme Networks"));
                    Uri myUri = Uri.parse(Constants.LOGGER_FILE_PATH);
                    File file = new File(myUri.toString());
                    // The log file is exposed through a FileProvider content URI under this
                    // authority so the receiving app can read it.
                    Uri uri = FileProvider.getUriForFile(MeterActivity.this,
                            "com.cydebex.speedflex.database.CachedFileProvider",
                            file);

                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(uri);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                    // The chooser lets the user pick the sending app; request code 1 is passed to
                    // startActivityForResult.
                    startActivityForResult(Intent.createChooser(emailIntent, "Choose application"),
                            1);
                }
            });

        } else {
            Utils.showToast(getApplicationContext(), getString(R.string.enable_log_toast),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lets other code hide the toolbar menu button; GONE also removes the space it takes.
     */
    public void hidemenuIcon() {
        menuButton.setVisibility(View.GONE);
    }

    public void showMenuIcon() {
        menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * finish is called before the superclass transition so the activity is marked finishing either
     * way.
     */
    @Override
    public void supportFinishAfterTransition() {
        finish();
        super.supportFinishAfterTransition();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onRequestPermissionsResult(int,
     * java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All permission results go to MpermissionManager, which runs the callbacks given to
        // checkPermission in the log toggle and shareLog.
        MpermissionManager.getInstance().onRequestPermissionResultCallback(requestCode, permissions,
                grantResults);
    }

}
