/*
 * Runs a Wi-Fi throughput test against a configured server from a fragment tab, showing it live on
 * a dial, a countdown ring and one bar graph per direction. A start click checks permissions,
 * Wi-Fi and settings, builds a TestResultDTO in setup, and launches a ZapTest whose
 * ProgressUpdateListener callbacks feed throughput values. The first value of a pass starts a
 * one-second Timer, and on the UI thread that timer moves the dial, the graph and the countdown.
 * For the "both" link setting, a first pass in the testlink direction is followed from
 * onZAPTestSuccess by an uplink pass, tracked through the static LINK, testlink and the both flag.
 * Finished reports can be saved to the database, captured or shared from a swipeable pop-up, while
 * stop clicks, task errors and network loss all end in cancelOngoingZap and resetMeterUI.
 */
package com.cydebex.speedflex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydebex.application.RuckusApplication;
import com.cydebex.speedflex.async.ProgressUpdateListener;
import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.utils.Checks;
import com.cydebex.speedflex.utils.Constants;
import com.cydebex.speedflex.utils.FontManager;
import com.cydebex.speedflex.utils.InverseProgressBar;
import com.cydebex.speedflex.utils.MpermissionManager;
import com.cydebex.speedflex.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Handles start and stop clicks, test progress callbacks and two broadcast callbacks for network
 * state. meterActivty must be set by onAttach before onCreateView, because preferences, the
 * toolbar lookup and every swipe listener go through it.
 */
public class RunTestTab extends SuperFragment implements View.OnClickListener,
		ProgressUpdateListener, NetworkBroadcast.ICallback, WiFiBroadcast.WiFiCallBack {

	private final Logger LOG = Logger.getLogger(RunTestTab.class);
	private final String TAG = RunTestTab.class.getName();

	/**
	 * True only while a two-direction run still has its second pass to do. It is set in setup and
	 * onPreExecute, and cleared when setup runs again for the uplink pass. It is volatile and read
	 * and written through synchronized accessors.
	 */
	private volatile boolean both;

	/**
	 * Static, so every instance shares it. It is 1 for a downlink pass, 2 for uplink, and 3 for
	 * both or any other link value, set in setup and onPreExecute. It stays 0 only until the first
	 * pass is prepared, which is the one case where updateTimmerUI draws forward progress.
	 */
	static private int LINK;
	/**
	 * Direction used for the first pass of a "both" run; onPreExecute copies it into link.
	 */
	public static String testlink = "Downlink";

	private MeterActivity meterActivty;

	// Scan duration in seconds
	private int time = 0;

	/**
	 * Non-null exactly while a per-second update timer exists. onReceiveThroughput treats null as
	 * meaning this is the first reading of a pass, and cancelTimmer sets it back to null.
	 */
	private Timer mTimmer;
	private TimerTask mTimmerTask;

	private Dial mDial;
	private TextView perSecondView;
	private TextView unitReadingView;
	private TextView speedReadingView;
	private ImageButton startButton;
	private ImageButton stopButton;

	/**
	 * Only the most recent task is kept here; startTest replaces it, and every cancellation path
	 * calls both setZapRunning(false) and cancel(true) on it.
	 */
	private ZapTest zapTest;

	private SharedPreferences prefs;
	/**
	 * result is rebuilt by each setup call and handed to ZapTest. uplinkResult and downlinkResult
	 * hold the finished per-direction reports delivered by the update callbacks, until saveResult
	 * stores and clears them.
	 */
	private TestResultDTO result, uplinkResult, downlinkResult;
	private NetworkBroadcast networkBroadcast;
	private WiFiBroadcast networkBroadcastWIFI;
	private View mView;
	private ImageView uplinkHeadingImg, downlinkHeadingImg;
	private Bitmap screenShotBitmap, screenShotBitmap2;
	private InverseProgressBar countdownBar;
	private TextView countdownText, countdownTextUnit, sourceIPLabel,
			destinationIPLabel, downlinkHeading, downlinkThroughPutValue,
			downlinkThroughPutUnitMB, uplinkHeading, uplinkThroughPutValue,
			uplinkThroughPutUnitMB;
	/**
	 * Filled from preferences by setup; link is later narrowed to one direction by onPreExecute.
	 */
	private String protocol, link, server, host, function, scan_time,
			current_time, current_date;
	/**
	 * Holds "both" during the first pass of a two-direction run and is empty otherwise; setup logs
	 * it in place of the current link.
	 */
	private String mainlink = "";
	/**
	 * Timer ticks elapsed in the current pass; setup resets it to 0 and each tick passes it to the
	 * dial's progress drawing.
	 */
	private int currentCountdownTime;

	/**
	 * Start of the whole run, taken at the start click and stamped on every saved entry, so both
	 * passes of a "both" run share one time.
	 */
	private long testTime;

	private View uplinkGraph, downlinkGraph, testCompletePopUp;
	private LinearLayout layoutSourceDestContainer, graphAddressView,
			upLinkThroughputView, downLinkThroughputView,
			testCompleteSaveLayout;
	private BarGraph mUplinkBarGraph;
	private BarGraph mDownlinkBarGraph;
	private RelativeLayout graphLayoutDownLink, graphLayoutUpLink,
			progressLayout;
	/**
	 * Latest throughput from onReceiveThroughput; the timer reads it once per second.
	 */
	private float value_to_update;

	/**
	 * isAutoSaveEnabled is read once at the start click, and onZAPTestSuccess uses it to choose
	 * between saving at once and offering Save.
	 */
	private boolean isRunning, isAutoSaveEnabled;

	/**
	 * Created with the fragment. onReceiveThroughput posts its button changes through it, and
	 * onZAPTestSuccess delays its result handling on it.
	 */
	private Handler handler = new Handler();

	private View actionBarV;

	/**
	 * Auto-hide timer for the result pop-up. A cancelled Timer accepts no new tasks, so
	 * startAutoHidePopup builds a new one each time.
	 */
	private Timer timerHideTestCompletePopUp;

	/**
	 * Per-pass start time taken in setup and stored in result, unlike testTime which covers the
	 * whole run.
	 */
	private long test_time;

	/**
	 * Raised by the stop button, task errors and network loss. A timer tick that sees it cancels
	 * the timer, and onZAPTestSuccess then skips the second pass and the pop-up.
	 */
	protected boolean isCanceled;

	@Override
	public void onDestroy() {
		// Stops any test and removes the per-test receiver before the view goes away.
		cancelOngoingZap(false);
		derigesterNetworkBroadcast();
		super.onDestroy();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.info(TAG + ": onCreateView start");
		mView = inflater.inflate(R.layout.run_test, null);

		mDial = (Dial) mView.findViewById(R.id.meter2);

		startButton = (ImageButton) mView.findViewById(R.id.startTestButton);
		stopButton = (ImageButton) mView.findViewById(R.id.stopTestButton);

		uplinkHeadingImg = (ImageView) mView.findViewById(R.id.uplinkHeadingImg);

		countdownBar = (InverseProgressBar) mView
				.findViewById(R.id.circle_progress_bar);

		progressLayout = (RelativeLayout) mView
				.findViewById(R.id.progress_layout);

		countdownText = (TextView) mView.findViewById(R.id.countdownText);
		countdownTextUnit = (TextView) mView
				.findViewById(R.id.countdownTextUnit);

		graphAddressView = (LinearLayout) mView
				.findViewById(R.id.addressGraphView);

		FontManager.getInstance(getActivity()).setTypeface(countdownText,
				FontManager.Font.SEMI_BOLD);

		FontManager.getInstance(getActivity()).setTypeface(countdownTextUnit,
				FontManager.Font.SEMI_BOLD);

		perSecondView = (TextView) mView.findViewById(R.id.persecond);
		unitReadingView = (TextView) mView.findViewById(R.id.units);
		speedReadingView = (TextView) mView.findViewById(R.id.speed);

		FontManager.getInstance(getActivity()).setTypeface(perSecondView,
				FontManager.Font.LIGHT_ITALIC);

		FontManager.getInstance(getActivity()).setTypeface(unitReadingView,
				FontManager.Font.BOLD);

		FontManager.getInstance(getActivity()).setTypeface(speedReadingView,
				FontManager.Font.BOLD);

		sourceIPLabel = (TextView) mView.findViewById(R.id.sourceIPLabel);

		destinationIPLabel = (TextView) mView
				.findViewById(R.id.destinationIPLabel);

		downlinkHeading = (TextView) mView.findViewById(R.id.downlinkHeading);
		downlinkHeadingImg = (ImageView) mView
				.findViewById(R.id.downlinkHeadingImg);

		downlinkThroughPutValue = (TextView) mView
				.findViewById(R.id.downlinkThroughPutValue);
		downlinkThroughPutUnitMB = (TextView) mView
				.findViewById(R.id.downlinkThroughPutUnitMB);

		graphLayoutDownLink = (RelativeLayout) mView
				.findViewById(R.id.downLinkGraph);

		downLinkThroughputView = (LinearLayout) mView
				.findViewById(R.id.downlink_throughput_area);

		FontManager.getInstance(getActivity()).setTypeface(
				downlinkThroughPutValue, FontManager.Font.BOLD);
		FontManager.getInstance(getActivity()).setTypeface(
				downlinkThroughPutUnitMB, FontManager.Font.BOLD);

		FontManager.getInstance(getActivity()).setTypeface(downlinkHeading,
				FontManager.Font.SEMI_BOLD);

		uplinkHeading = (TextView) mView.findViewById(R.id.uplinkHeading);

		uplinkHeadingImg = (ImageView) mView.findViewById(R.id.uplinkHeadingImg);

		uplinkThroughPutValue = (TextView) mView
				.findViewById(R.id.uplinkThroughPutValue);
		uplinkThroughPutUnitMB = (TextView) mView
				.findViewById(R.id.uplinkThroughPutUnitMB);

		upLinkThroughputView = (LinearLayout) mView
				.findViewById(R.id.uplink_throughput_area);

		graphLayoutUpLink = (RelativeLayout) mView
				.findViewById(R.id.graphLayoutUpLink);

		FontManager.getInstance(getActivity()).setTypeface(uplinkThroughPutValue,
				FontManager.Font.BOLD);
		FontManager.getInstance(getActivity()).setTypeface(uplinkThroughPutUnitMB,
				FontManager.Font.BOLD);

		FontManager.getInstance(getActivity()).setTypeface(uplinkHeading,
				FontManager.Font.SEMI_BOLD);

		layoutSourceDestContainer = (LinearLayout) mView
				.findViewById(R.id.layoutSourceDestContainer);

		startButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);

		// meterActivty comes from onAttach, which the fragment lifecycle runs before onCreateView.
		prefs = PreferenceManager.getDefaultSharedPreferences(meterActivty);

		// A fresh view starts outside any two-direction run.
		setBoth(false);

		testCompletePopUp = mView.findViewById(R.id.testCompletePopUp);

		actionBarV = findActionBar();

		testCompletePopUp = mView.findViewById(R.id.testCompletePopUp);
		initTestCompletePopoutLayout();

		timerHideTestCompletePopUp = new Timer();

		// Idle state: the dial sits at zero and the three labels show the start texts until a test
		// begins.
		mDial.setValue(0);

		speedReadingView.setText(getString(R.string.start_zap_text));

		unitReadingView.setText(getString(R.string.ruckus));

		perSecondView.setText(getString(R.string.speedflex));

		// Highlights the heading of each direction the saved link setting will test; "both"
		// highlights the two, and any other value leaves the layout colours.
		String link = prefs.getString("link", "");

		if (link.equals("Downlink")) {
			enableDownlinkTitles();

		} else if (link.equals("Uplink")) {
			enableUplinkTitles();
		} else if (link.equals("both")) {
			enableDownlinkTitles();
			enableUplinkTitles();
		}
		
		
		// Swipe handling on the result pop-up stays off until a test completes.
		dissableResultPopUp();

		// On devices whose model string contains this prefix, both buttons get a bottom margin of
		// dimen_50dp. The params are changed before the view is first laid out.
		if (Build.MODEL.contains("SM-G900")) {
			RelativeLayout.LayoutParams startLp = (RelativeLayout.LayoutParams) startButton.getLayoutParams();
			startLp.bottomMargin = (int) getResources().getDimension(
					R.dimen.dimen_50dp);
			RelativeLayout.LayoutParams stoptLp = (RelativeLayout.LayoutParams) stopButton.getLayoutParams();
			stoptLp.bottomMargin = (int) getResources().getDimension(
					R.dimen.dimen_50dp);
		}
		
		LOG.info(TAG + ": onCreateView end");
		return mView;
	}

	/**
	 * A test counts as running while its AsyncTask is pending or running; with no task, or a
	 * finished one, the result is false.
	 */
	boolean isTestRunning() {
		if (zapTest != null
				&& (zapTest.getCurrentStatus() == AsyncTask.Status.PENDING || zapTest
						.getCurrentStatus() == AsyncTask.Status.RUNNING)) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up the toolbar in the host activity; the result can be null, and several callers check
	 * for that.
	 */
	public ViewGroup findActionBar() {
		return (ViewGroup) meterActivty.findViewById(R.id.toolbar_top);

	}

	// initalize the top and bottom graphs for both uplink and downlink
	private void initGraphs() {

		// Each call discards the previous graphs and builds two empty ones, restoring the
		// placeholder background that updateGraph turns transparent once data arrives.
		graphLayoutUpLink.setBackgroundResource(R.drawable.graph_placeholder);
		graphLayoutDownLink.setBackgroundResource(R.drawable.graph_placeholder);

		graphLayoutDownLink.removeAllViews();
		graphLayoutUpLink.removeAllViews();

		mDownlinkBarGraph = new BarGraph(meterActivty);
		mUplinkBarGraph = new BarGraph(meterActivty);
		
		
		
		downlinkGraph = mDownlinkBarGraph.init();
		uplinkGraph = mUplinkBarGraph.init();

		graphLayoutDownLink.addView(downlinkGraph);
		graphLayoutUpLink.addView(uplinkGraph);

		// The x-axis maximum is the scan time in seconds, matching the number of one-second timer
		// ticks. scan_time defaults to "10", and a non-numeric value makes parseInt throw.
		String progress = prefs.getString("scan_time", "10");
		int scanTime = Integer.parseInt(progress);

		mDownlinkBarGraph.updateXAxisMax(scanTime);
		mUplinkBarGraph.updateXAxisMax(scanTime);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Returning to the tab mid-test keeps the live display; otherwise the countdown and meter
		// are reset to idle.
		if (!isTestRunning()) {
			String progress = prefs.getString("scan_time", "10");
			int scanTime = Integer.parseInt(progress);
			initProgressBar(scanTime);
			resetMeterUI();
		}
	}

	@Override
	public void onResume() {
		// The Wi-Fi receiver that keeps host and server in sync exists only while the fragment is
		// resumed; onPause removes it.
		registerNetworkBroadcastWIFI();
		super.onResume();
	}

	@Override
	public void onPause() {
		derigesterNetworkBroadcastWIFI();
		super.onPause();
	}

	/**
	 * Fills the ring: max and progress both equal the scan seconds, so updateMeter can count it
	 * down by one per tick. A negative value still sets the bar but leaves the text unchanged.
	 */
	private void initProgressBar(int progress) {

		countdownBar.setMax(progress);
		countdownBar.setProgress(progress);
		if (progress >= 0) {
			countdownText.setText(String.valueOf(progress));
		}
	}

	/**
	 * Takes the remaining seconds. With a 10 second scan the ticks bring it to 9, 8 and so on; at
	 * 3 the countdown starts blinking, and at 0 its layout is hidden and the animation cleared.
	 * resetMeterUI passes 0 to hide it.
	 */
	private void updateProgressBar(int progress) {
		if (countdownBar != null) {
			countdownBar.setProgress(progress);
		}
		if (progress >= 0) {
			if (countdownText != null)
				countdownText.setText(String.valueOf(progress));

		}

		if (progress == 3) {
			LOG.info(TAG + ": Progress timmer blinking started");
			startBlinkingProgressBar();
		}

		if (progress == 0) {
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
				progressLayout.clearAnimation();
			}
		}

	}

	/**
	 * Builds a share image from the toolbar stacked over the graph and address area.
	 */
	private Bitmap takeCropScreenShot() {
		LOG.info(TAG + ": Bitmap cropping started");

		// For the capture only, the menu icon is hidden and the source and destination labels are
		// shown and filled from preferences. Both are restored once the toolbar has been captured.
		meterActivty.hidemenuIcon();
		layoutSourceDestContainer.setVisibility(View.VISIBLE);

		String source = prefs.getString("host", "");
		sourceIPLabel.setText(source);

		String destination = prefs.getString("server", "");
		destinationIPLabel.setText(destination);

		View v = graphAddressView;
		// The bitmap is taken from the drawing cache before caching is switched off, because
		// switching it off destroys that cache.
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		screenShotBitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		v = findActionBar();
		Bitmap bitmap = null;

		// Without a toolbar no image is combined and null is returned; the share handler then
		// shows the screenshot_fail toast.
		if (v != null) {
			v.setDrawingCacheEnabled(true);
			v.buildDrawingCache(true);
			screenShotBitmap2 = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);

			bitmap = combineImages(screenShotBitmap2, screenShotBitmap);

			layoutSourceDestContainer.setVisibility(View.INVISIBLE);
			meterActivty.showMenuIcon();
			LOG.info(TAG + ": Bitmap cropping complete");

		}
		return bitmap;
	}

	/**
	 * Captures the whole window from the root view, with the same temporary label and menu-icon
	 * changes as the cropped capture; the result is also kept in screenShotBitmap.
	 */
	private Bitmap takeCompleteScreenShot() {

		meterActivty.hidemenuIcon();
		layoutSourceDestContainer.setVisibility(View.VISIBLE);

		String source = prefs.getString("host", "");
		sourceIPLabel.setText(source);

		String destination = prefs.getString("server", "");
		destinationIPLabel.setText(destination);

		View v = mView.getRootView();
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		screenShotBitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		layoutSourceDestContainer.setVisibility(View.INVISIBLE);
		meterActivty.showMenuIcon();
		return screenShotBitmap;

	}

	/**
	 * Stacks the first bitmap above the second on a white canvas with a 50 pixel gap. Example: a
	 * 1080x168 toolbar over a 1080x900 graph gives a 1080x1118 image, with the graph drawn from y
	 * = 218. The width comes from the first bitmap only, so any wider part of the second is cut
	 * off.
	 */
	public Bitmap combineImages(Bitmap firstBitmap, Bitmap secondBitmap) {
		Bitmap cs = null;

		int height = firstBitmap.getHeight() + secondBitmap.getHeight() + 50;
		int width = firstBitmap.getWidth();

		cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);

		comboImage.drawColor(Color.WHITE);
		comboImage.drawBitmap(firstBitmap, 0f, 0f, null);
		comboImage.drawBitmap(secondBitmap, 0f,
				firstBitmap.getHeight() + 50, null);

		return cs;
	}

	/**
	 * Removes the swipe listeners from the toolbar and the pop-up; it acts only while the fragment
	 * is added.
	 */
	private void dissableResultPopUp() {
		if (isAdded()) {

			if (findActionBar() != null)
				findActionBar().setOnTouchListener(null);

			testCompletePopUp.setOnClickListener(null);
			testCompletePopUp.setOnTouchListener(null);
		}
	}

	/**
	 * Installs swipe listeners so that a downward swipe on the toolbar reopens the result pop-up
	 * and an upward swipe hides it. Only an uncancelled successful run calls this.
	 */
	private void enableResultPopUp() {
		if (isAdded()) {

			if (findActionBar() != null)
				findActionBar().setOnTouchListener(
						new CustomSwipeListener(meterActivty));

		}

		testCompletePopUp.setOnTouchListener(new CustomSwipeListener(
				meterActivty));

	}

	/**
	 * Cancels any pending auto-hide before collapsing, so a queued hide cannot fire later.
	 */
	protected void hidePopup() {
		if (timerHideTestCompletePopUp != null) {
			timerHideTestCompletePopUp.cancel();
		}
		Utils.collapse(testCompletePopUp, meterActivty);
	}

	// Shows the result popup and hides it again after five seconds
	protected void startAutoHidePopup() {
		// Any pending hide is cancelled first, so a reopened pop-up gets the full
		// Constants.HIDE_TEST_COMPLETE_POPUP_TIME delay.
		if (timerHideTestCompletePopUp != null) {
			timerHideTestCompletePopUp.cancel();
		}
		Utils.expand(testCompletePopUp, meterActivty);
		timerHideTestCompletePopUp = new Timer();
		timerHideTestCompletePopUp.schedule(new TimerTask() {
			@Override
			public void run() {
				if (timerHideTestCompletePopUp != null) {
					Utils.collapse(testCompletePopUp, meterActivty);
				}
			}
		}, Constants.HIDE_TEST_COMPLETE_POPUP_TIME);
	}

	/**
	 * Fades the countdown layout in and out every 500 ms without end, until stopBlinkingProgress
	 * or updateProgressBar at 0 clears it. It runs from the start click until the first reading,
	 * and again from 3 seconds left.
	 */
	private void startBlinkingProgressBar() {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setStartOffset(1);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		if (progressLayout != null)
			progressLayout.startAnimation(anim);
	}

	/**
	 * Posts the clear to the UI thread, as onReceiveThroughput does for its button changes.
	 */
	private void stopBlinkingProgress() {
		meterActivty.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressLayout.clearAnimation();

			}
		});
		
		
		
	}

	/**
	 * Gives each pop-up action, both the buttons and the layouts around them, its own
	 * CustomSwipeListener, so taps and swipes are handled in one place without click listeners.
	 */
	private void initTestCompletePopoutLayout() {

		LinearLayout testCompleteScreenshotLayout = (LinearLayout) mView
				.findViewById(R.id.screenshot_layout);
		ImageButton testCompleteScreenshot = (ImageButton) mView
				.findViewById(R.id.testCompleteScreenshot);

		LinearLayout testCompleteShareLayout = (LinearLayout) mView
				.findViewById(R.id.share_layout);
		ImageButton testCompleteSave = (ImageButton) mView
				.findViewById(R.id.testCompleteSave);
		ImageButton testCompleteShare = (ImageButton) mView
				.findViewById(R.id.testCompleteShare);

		testCompleteSaveLayout = (LinearLayout) mView
				.findViewById(R.id.save_layout);

		TextView saveTitle = (TextView) mView.findViewById(R.id.save_title);
		TextView screenShotTitle = (TextView) mView
				.findViewById(R.id.screen_shot_title);
		TextView shareTitle = (TextView) mView.findViewById(R.id.share_title);

		FontManager.getInstance(getActivity()).setTypeface(saveTitle,
				FontManager.Font.SEMI_BOLD);
		FontManager.getInstance(getActivity()).setTypeface(screenShotTitle,
				FontManager.Font.SEMI_BOLD);
		FontManager.getInstance(getActivity()).setTypeface(shareTitle,
				FontManager.Font.SEMI_BOLD);

		testCompleteShare.setOnTouchListener(new CustomSwipeListener(
				meterActivty));
		testCompleteSave.setOnTouchListener(new CustomSwipeListener(
				meterActivty));
		testCompleteScreenshot.setOnTouchListener(new CustomSwipeListener(
				meterActivty));

		testCompleteScreenshotLayout.setOnTouchListener(new CustomSwipeListener(
				meterActivty));
		testCompleteSaveLayout.setOnTouchListener(new CustomSwipeListener(
				meterActivty));
		testCompleteShareLayout.setOnTouchListener(new CustomSwipeListener(
				meterActivty));

	}

	/**
	 * Called with each throughput reading. Only the first call of a pass, when no timer exists,
	 * swaps start for stop, starts the timer and ends the start-up blinking; later calls only
	 * replace the stored value. createTimmer resets that value to 0, so the first tick shows 0
	 * unless another reading has arrived.
	 */
	public void onReceiveThroughput(double throughput) {
		value_to_update = (float) throughput;
		if (mTimmer == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					startButton.setVisibility(View.GONE);
					startButton.setEnabled(true);
					stopButton.setVisibility(View.VISIBLE);
				}
			});

			createTimmer();
			stopBlinkingProgress();
		}
	}

	/**
	 * Switches the uplink heading, icon, value and unit between active colours and the disabled
	 * grey. It does nothing once the fragment is detached, because getResources needs a host.
	 */
	private void enableUplinkViews(boolean enable) {
		if (isAdded()) {
			if (enable) {
				uplinkHeading.setTextColor(getResources().getColor(
						R.color.black));
				uplinkHeadingImg
						.setImageResource(R.drawable.uplink_select);
				uplinkThroughPutValue.setTextColor(getResources().getColor(
						R.color.black));
				uplinkThroughPutUnitMB.setTextColor(getResources().getColor(
						R.color.thumbcolor));
			} else {
				uplinkHeading.setTextColor(getResources().getColor(
						R.color.graph_dissabled_color));
				uplinkHeadingImg.setImageResource(R.drawable.uplink);
				uplinkThroughPutValue.setTextColor(getResources().getColor(
						R.color.graph_dissabled_color));
				uplinkThroughPutUnitMB.setTextColor(getResources().getColor(
						R.color.graph_dissabled_color));
			}
		}
	}

	/**
	 * Unlike enableUplinkViews, this changes only the heading and icon and has no isAdded check;
	 * onCreateView calls it while the fragment is attached.
	 */
	private void enableUplinkTitles() {
		uplinkHeading.setTextColor(getResources().getColor(R.color.black));
		uplinkHeadingImg.setImageResource(R.drawable.uplink_select);
	}

	private void enableDownlinkTitles() {
		downlinkHeading.setTextColor(getResources().getColor(R.color.black));
		downlinkHeadingImg.setImageResource(R.drawable.downlink_select);
	}

	/**
	 * Downlink counterpart of enableUplinkViews, with the same detached check.
	 */
	private void enableDownlinkViews(boolean enable) {
		if (isAdded()) {
			if (enable) {
				downlinkHeading.setTextColor(getResources().getColor(
						R.color.black));
				downlinkHeadingImg
						.setImageResource(R.drawable.downlink_select);
				downlinkThroughPutValue.setTextColor(getResources().getColor(
						R.color.black));
				downlinkThroughPutUnitMB.setTextColor(getResources().getColor(
						R.color.thumbcolor));
			} else {
				downlinkHeading.setTextColor(getResources().getColor(
						R.color.graph_dissabled_color));
				downlinkHeadingImg.setImageResource(R.drawable.downlink);
				downlinkThroughPutValue.setTextColor(getResources().getColor(
						R.color.graph_dissabled_color));
				downlinkThroughPutUnitMB.setTextColor(getResources().getColor(
						R.color.graph_dissabled_color));
			}
		}

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

		case R.id.startTestButton:

			// Location and storage must both be granted first. A plain denial does nothing, and a
			// permanent one shows a snackbar asking for both.
			MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.LOCATION, MpermissionManager.PermissionType.STORAGE },new  MpermissionManager.PermissionCallback(){

				@Override
				public void permissionDenied() {

				}

				@Override
				public void permissionDeniedWithNeverAskAgain() {
					MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Location & Storage permission.");

				}

				@Override
				public void permissionAllowed() {
					// Storage is checked again directly; createSFlexDirectory, which makes
					// Constants.DATA_DIR_PATH, runs only when write access is granted.
					if (PermissionChecker.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						createSFlexDirectory();
						LOG.info(TAG + ": StartButton clicked start");
						ConnectivityManager connManager = (ConnectivityManager) meterActivty
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mWifi = connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// A test needs a connected Wi-Fi network; without one, only the
						// wifi_dissabled toast and an analytics event follow.
						if (!mWifi.isConnected()) {
							LOG.info(TAG + ": Wi-Fi network unavailable.");
							Utils.showToast(meterActivty,
									getString(R.string.zap_test_wifi_dissabled),
									Toast.LENGTH_SHORT);
							if (getActivity() != null)
								sendAnalyticsEvent(
										getActivity().getApplicationContext(),
										"Run test tab",
										"Wifi should be enable to establish connection",
										"WIFI disabled", null);

						}
						// If details not inserted into Settings tab,
						// do not initiate test
						else if (!prefs.getBoolean("info", true)) {
							LOG.info(TAG
									+ ": Details not entered in configuration page");
							Utils.showToast(
									meterActivty,
									getString(R.string.please_enter_details_in_the_settings_page),
									Toast.LENGTH_SHORT);
							if (getActivity() != null)
								sendAnalyticsEvent(
										getActivity().getApplicationContext(),
										"Run test tab",
										"Configuration details should not be empty",
										"Empty Configuration details", null);

						} else {

							LOG.info(TAG
									+ ": ------- Test settings validation started ------");
							// setup builds the new result and shows its own toast for each
							// failure, so nothing more is shown here when it returns false.
							boolean isValidated = setup();
							LOG.info(TAG
									+ ": -------  Test settings validation complete ------- ");

							if (isValidated) {
								// The run is prepared in this order: clear the cancel flag, read
								// auto-save and the run start time, drop results from the last
								// run, hide and disable the old pop-up, rebuild the graphs, then
								// start the countdown and the task. Unsaved results from the
								// previous run are lost at this point.
								isCanceled = false;
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								isAutoSaveEnabled = prefs.getBoolean(
										"auto_save_enabled", false);
								testTime = System.currentTimeMillis();

								discardPreviousResults();

								hidePopup();

								dissableResultPopUp();

								initGraphs();

								// The countdown blinks while waiting for the first reading, and
								// that reading stops it.
								startBlinkingProgressBar();
								String progress = prefs
										.getString("scan_time", "10");

								initProgressBar(Integer.parseInt(progress));

								// The average-throughput areas stay hidden until populateResultUI
								// shows the direction that finished.
								upLinkThroughputView
										.setVisibility(View.INVISIBLE);
								downLinkThroughputView
										.setVisibility(View.INVISIBLE);

								startTest();

								speedReadingView
										.setText(getString(R.string.default_throughtput));
								unitReadingView
										.setText(getString(R.string.mb_unit));
								perSecondView
										.setText(getString(R.string.persecond));

								FontManager.getInstance(getActivity())
										.setTypeface(perSecondView,
												FontManager.Font.LIGHT);

								meterActivty.register();

							}

							LOG.info(TAG + ": StartButton clicked end");
						}
					} else {
						Utils.showToast(meterActivty,
								getString(R.string.storage_permission_dissabled),
								Toast.LENGTH_SHORT);

					}

				}
			});


			break;

		// Stop rebuilds empty greyed graphs, disables itself and raises isCanceled before
		// cancelling, so a timer tick or success callback already queued sees the flag.
		case R.id.stopTestButton:

			LOG.info(TAG + ": StoptButton clicked start");
			initGraphs();
			disableBothGraphs();
			stopButton.setEnabled(false);
			isCanceled = true;
			dissableZap();
			resetThroughputValues();
			resetMeterUI();
			LOG.info(TAG + ": StoptButton clicked end");

			break;
		default:
			break;
		}
	}

	/**
	 * Called at each start so saveResult cannot store reports from an earlier run.
	 */
	private void discardPreviousResults() {
		uplinkResult = null;
		downlinkResult = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		meterActivty = (MeterActivity) activity;
	}

	/**
	 * Removes the per-test receiver, then cancels the task without a toast.
	 */
	public void dissableZap() {
		derigesterNetworkBroadcast();
		cancelOngoingZap(false);
	}

	/**
	 * Reads and checks settings in a fixed order: server, host, the IP format of each, scan time,
	 * protocol, function and link. It stops at the first empty or invalid one with its own toast
	 * and returns false. On success result holds the settings, Wi-Fi frequency, channel, link
	 * speed, RSSI, location and output path, and time, both and LINK are updated. Missing external
	 * storage only produces a warning.
	 */
	public boolean setup() {

		double latitude = 0.0;
		double longitude = 0.0;
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Utils.showToast(meterActivty,
					getString(R.string.cannot_get_access_to_storage),
					Toast.LENGTH_SHORT);
		}

		result = new TestResultDTO();

		// With the info flag off nothing is read; the configuration-page toast is shown and false
		// returned.
		if (prefs.getBoolean("info", true)) {
			server = prefs.getString("server", "");
			if (server.equalsIgnoreCase("")) {
				Utils.showToast(meterActivty,
						getString(R.string.error_fetching_ip_address_of_server),
						Toast.LENGTH_SHORT);
				return false;
			}

			host = prefs.getString("host", "");
			if (host.equalsIgnoreCase("")) {
				Utils.showToast(meterActivty,
						getString(R.string.error_fetching_ip_address_of_client),
						Toast.LENGTH_SHORT);
				return false;
			}

			if (!Checks.validate(server)) {
				Utils.showToast(meterActivty,
						getString(R.string.invalid_ip_address_of_server),
						Toast.LENGTH_SHORT);
				return false;
			}

			if (!Checks.validate(host)) {
				Utils.showToast(meterActivty,
						getString(R.string.invalid_ip_address_of_client),
						Toast.LENGTH_SHORT);
				return false;
			}

			scan_time = prefs.getString("scan_time", "10");
			if (scan_time.equalsIgnoreCase("")) {
				Utils.showToast(meterActivty,
						getString(R.string.invalid_scan_time_selected),
						Toast.LENGTH_SHORT);
				return false;
			}

			protocol = prefs.getString("protocol", "tcp");
			if (protocol.equalsIgnoreCase("")) {
				Utils.showToast(meterActivty,
						getString(R.string.invalid_protocol_selected),
						Toast.LENGTH_SHORT);
				return false;
			}

			function = prefs.getString("function", "zap");
			if (function == null || function.equalsIgnoreCase("")) {
				Utils.showToast(meterActivty,
						getString(R.string.cannot_get_the_selected_function),
						Toast.LENGTH_SHORT);
				return false;
			}

			link = prefs.getString("link", "Downlink");
			if (link.equalsIgnoreCase("")) {
				Utils.showToast(meterActivty,
						getString(R.string.cannot_get_the_selected_link),
						Toast.LENGTH_SHORT);
				return false;
			}

			result.setLink(link);

			// For "both", LINK becomes 3 here, and onPreExecute later narrows the link to a single
			// direction.
			if (result.getLink().equalsIgnoreCase("both")) {
				LINK = 3;
				setBoth(true);
			} else
				setBoth(false);

			// Date and time code
			SimpleDateFormat date = new SimpleDateFormat("HH_mm_ss",
					Locale.ENGLISH);

			// Calendar is used to get current system date
			Calendar calendar = Calendar.getInstance();
			// Example: a test started at 14:05:09 gives current_time "14_05_09". current_date uses
			// the MMddyyyy pattern, and the two fill Constants.OUTPUT_FILE_PATH_2 in that order.
			current_time = date.format(calendar.getTime());
			test_time = calendar.getTimeInMillis();
			SimpleDateFormat date1 = new SimpleDateFormat("MMddyyyy",
					Locale.ENGLISH);
			current_date = date1.format(new Date());

			// time fixes the timer's end: createTimmer stops updating time * 1000 ms after the
			// first reading.
			if (scan_time != null)
				time = Integer.parseInt(scan_time);

			/*
			 * Obtain the WifiManager to extract the details of the current
			 * connection
			 */
			WifiManager wifimanager = (WifiManager) meterActivty
					.getSystemService(Context.WIFI_SERVICE);

			WifiInfo info = wifimanager.getConnectionInfo();

			List<ScanResult> results = wifimanager.getScanResults();

			if (info != null) {
				String BSSID = info.getBSSID();
				String SSID = info.getSSID();
				// getSSID reports a UTF-8 network name in double quotes, so "\"lab\"" becomes lab
				// before it is compared with the scan results.
				if (SSID != null && SSID.length() > 0
						&& SSID.startsWith("\"") && SSID.endsWith("\"")) {
					SSID = SSID.substring(1, SSID.length() - 1);
				}
				// Finds the scan entry of the connected access point by SSID and then BSSID. The
				// first match sets frequency and channel and stops the loop, and each non-matching
				// entry sets the frequency to N/A. With no match the frequency ends as N/A; with
				// an empty scan list neither value is set.
				for (int i = 0; i < results.size(); i++) {
					if (SSID == null
							|| results.get(i).SSID.trim().equals(SSID.trim())) {
						if (results.get(i).BSSID.trim().equals(BSSID.trim())) {
							result.setFrequency(results.get(i).frequency + "");
							int wifichannel = Checks.getChannelFromFrequency(Integer
									.valueOf(result.getFrequency()));
							result.setWifichannel(wifichannel + "");
							break;
						}
					}
					result.setFrequency("N/A");
				}
				// Link speed (Mbps) and RSSI (dBm) are stored as strings.
				int sdkspeed = info.getLinkSpeed();
				result.setSdkspeed(Float.toString(sdkspeed));
				int rssi = info.getRssi();

				result.setReadingsRSSI(Integer.toString(rssi));

			} else {

				Utils.showToast(meterActivty,
						getString(R.string.cannot_get_wifi_info),
						Toast.LENGTH_SHORT);
				return false;
			}

			// Latitude and longitude stay 0.0 when the application object has no location yet.
			RuckusApplication app = (RuckusApplication) meterActivty
					.getApplication();

			if (app.getLocation() != null) {
				latitude = app.getLocation().getLatitude();
				longitude = app.getLocation().getLongitude();
				result.setLatitude(latitude);
				result.setLongitude(longitude);
			}

			result.setLatitude(latitude);
			result.setLongitude(longitude);

			result.setTest_time(test_time);

			// Set the output file path
			result.setFilepath(String.format(Constants.OUTPUT_FILE_PATH_2,
					current_time, current_date));

			result.setDestinationIP(server);
			result.setSourceIP(host);
			result.setScanTime(scan_time);
			result.setProtocol(protocol);
			result.setFunction(function);
			result.setName("Report ");
			// Each report gets a random image colour from Checks and a packet-loss field of "0".
			String imagecolour = Checks.getRandomImage();
			result.setImagecolour(imagecolour);
			result.setSpeed_pktloss("0");

			// Countdown ticks restart for every pass, including the second pass of a "both" run.
			currentCountdownTime = 0;

			sourceIPLabel.setText(host);
			destinationIPLabel.setText(server);

			LOG.info(TAG + ": Source IP = " + result.getSourceIP());
			LOG.info(TAG + ": Destination IP = " + result.getDestinationIP());
			LOG.info(TAG + ": Scan Time = " + result.getScanTime());
			LOG.info(TAG + ": Test Time = " + result.getTest_time());
			LOG.info(TAG + ": Protocol  = " + result.getProtocol());
			// During a "both" run, the log shows "both" rather than the direction of the current
			// pass.
			if (mainlink.equalsIgnoreCase("")) {
				LOG.info(TAG + ": Link  = " + result.getLink());
			} else {
				LOG.info(TAG + ": Link  = " + mainlink);
			}

			LOG.info(TAG + ": Latitude  " + result.getLatitude());
			LOG.info(TAG + ": Longitude  " + result.getLongitude());

			return true;

		} else {
			Utils.showToast(
					meterActivty,
					getString(R.string.please_enter_details_in_Configuration_page),
					Toast.LENGTH_SHORT);
		}
		return false;
	}

	/**
	 * Per-test receiver for supplicant and connectivity changes; startTest registers a new
	 * instance, and derigesterNetworkBroadcast removes it.
	 */
	private void registerNetworkBroadcast() {
		networkBroadcast = new NetworkBroadcast();
		networkBroadcast.setCallback(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		meterActivty.registerReceiver(networkBroadcast, intentFilter);
	}

	/**
	 * Calls after the first do nothing, because the reference is nulled once it is unregistered.
	 */
	public void derigesterNetworkBroadcast() {
		if (networkBroadcast != null) {
			meterActivty.unregisterReceiver(networkBroadcast);
			networkBroadcast = null;
		}
	}

	/**
	 * Counterpart for the Wi-Fi receiver tied to onResume and onPause; repeated calls do nothing.
	 */
	private void derigesterNetworkBroadcastWIFI() {
		if (networkBroadcastWIFI != null) {
			getActivity().unregisterReceiver(networkBroadcastWIFI);
			networkBroadcastWIFI = null;
		}
	}

	/**
	 * Each onResume registers a new WiFiBroadcast that reports connectivity changes to this
	 * fragment.
	 */
	private void registerNetworkBroadcastWIFI() {
		networkBroadcastWIFI = new WiFiBroadcast();
		networkBroadcastWIFI.setCallback(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(networkBroadcastWIFI, intentFilter);
	}

	/**
	 * Starts a Timer that fires at once and then every second, and each tick moves to the UI
	 * thread so every view change happens there. A tick before endTime draws the dial progress,
	 * counts the tick and calls updateMeter. The first tick at or after endTime, or any tick after
	 * a cancel, cancels the timer. Example: with a 10 second scan, ticks at about 0 to 9 s update
	 * the meter and the tick near 10 s ends it.
	 */
	private void createTimmer() {

		value_to_update = 0f;
		// Create timer and timer task objects
		mTimmer = new Timer();
		long currentTime = System.currentTimeMillis();
		// endTime counts from the first reading, not from the start click.
		final long endTime = currentTime + time * 1000;
		mTimmerTask = new TimerTask() {

			@Override
			public void run() {
				if (meterActivty != null) {

					meterActivty.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							long currentTime = System.currentTimeMillis();
							if (currentTime < endTime) {

								if (isCanceled) {
									cancelTimmer();
									return;
								}

								updateTimmerUI(currentCountdownTime);
								currentCountdownTime++;

								updateMeter();

							} else {
								cancelTimmer();
							}
						}
					});
				}
			}

		};

		// Start the timer
		mTimmer.schedule(mTimmerTask, 0, 1000);

		if (getActivity() != null)
			sendAnalyticsEvent(getActivity().getApplicationContext(),
					"Run test tab", "Test is started successfully",
					"Test Started", null);
	}

	/**
	 * Readings under 1000 use Utils' double-zero formatter and larger ones the single-zero
	 * formatter. The formatted text is parsed back, so the graph, dial and label all show the same
	 * figure. Each call also takes one second off the countdown ring.
	 */
	private void updateMeter() {
		String updated_value;
		if (value_to_update < 1000) {
			updated_value = Utils.getDoubleZeroFormatter().format(
					value_to_update);
		} else
			updated_value = Utils.getSingleZeroFormatter().format(
					value_to_update);

		updateGraph(updated_value);
		mDial.setValue(Float.parseFloat(updated_value));
		speedReadingView.setText(updated_value);
		updateProgressBar(countdownBar.getProgress() - 1);
	}

	private void updateGraph(String updated_value) {

		// Adds a bar to the graph of the current direction and clears that graph's placeholder;
		// for LINK 3 or 0 it only highlights both directions and draws no bar.
		if (LINK == 2) {
			LOG.info(TAG + ": Updating uplink graph, LINK = 2");
			enableUplinkViews(true);
			mUplinkBarGraph.updateGraph(Float.parseFloat(updated_value));
			graphLayoutUpLink.setBackgroundColor(Color.TRANSPARENT);
		}

		else if (LINK == 1) {
			LOG.info(TAG + ": Updating uplink graph, LINK = 1");
			enableDownlinkViews(true);
			mDownlinkBarGraph.updateGraph(Float.parseFloat(updated_value));
			graphLayoutDownLink.setBackgroundColor(Color.TRANSPARENT);

		} else {
			enableDownlinkViews(true);
			enableUplinkViews(true);

		}

	}

	/**
	 * Puts both average values back to the default text; the areas themselves stay hidden until
	 * the next result.
	 */
	void resetThroughputValues() {
		downlinkThroughPutValue.setText(meterActivty.getResources().getString(
				R.string.default_throughtput));
		uplinkThroughPutValue.setText(meterActivty.getResources().getString(
				R.string.default_throughtput));
	}

	/**
	 * Greys both direction panels, used by the stop and failure paths after the graphs are
	 * rebuilt.
	 */
	private void disableBothGraphs() {
		enableUplinkViews(false);
		enableDownlinkViews(false);
	}

	/*
	 * Method that cancels the running ZapTest.
	 */
	public void cancelOngoingZap(boolean isNotError) {
		// Disables start while the task is stopped; resetMeterUI at the end enables it again.
		// Passing true adds the cancelled toast, and every caller in this class passes false.
		if (startButton != null) {
			startButton.setClickable(false);
			startButton.setEnabled(false);
		}

		if (zapTest != null) {
			zapTest.setZapRunning(false);
			// Both the task's own running flag and AsyncTask cancellation with interruption are
			// used.
			zapTest.cancel(true);
		}

		if (isNotError)
			Utils.showToast(meterActivty,
					getString(R.string.zap_test_cancelled), Toast.LENGTH_SHORT);

		cancelTimmer();
		resetMeterUI();
		// Then tells the activity through its static cancelZAP and sends a stop analytics event.
		MeterActivity.cancelZAP();
		
		if (getActivity() != null)
			sendAnalyticsEvent(getActivity().getApplicationContext(),
					"Run test tab", "Running Test is stopped", "Test Stopped",
					null);

	}

	/**
	 * Draws forward progress only while LINK is still 0; once any pass is prepared, inverse
	 * progress is drawn.
	 */
	private void updateTimmerUI(int currentTime) {
		if (LINK == 0)
			mDial.drawProgress(currentTime);
		else
			mDial.drawInverseProgress(currentTime);

	}

	/**
	 * A cancelled Timer cannot be reused, so the field is nulled; the next reading then builds a
	 * new timer in onReceiveThroughput.
	 */
	private void cancelTimmer() {
		if (mTimmer != null) {
			mTimmer.cancel();
			mTimmer = null;
		}
	}

	/**
	 * mkdir creates only the last level of the path, so its parent must already exist.
	 */
	private void createSFlexDirectory() {
		File speedflex = new File(Constants.DATA_DIR_PATH);
		if (!speedflex.exists()) {
			speedflex.mkdir();
		}
	}

	public synchronized boolean isBoth() {
		return both;
	}

	public synchronized void setBoth(boolean both) {
		this.both = both;
	}

	/**
	 * Called when the task starts; marks the run as active and zeroes the dial.
	 */
	@Override
	public void onUIUpdateOnStart() {
		isRunning = true;
		mDial.setValue(0f);

	}

	@Override
	public void onPreExecute(TestResultDTO result) {

		// First pass of a "both" run: the link becomes testlink, and mainlink remembers "both".
		if (link.equalsIgnoreCase("both")) {
			setBoth(true);
			link = testlink;
			mainlink = "both";
		} else if (mainlink.equalsIgnoreCase("both")
				&& testlink.equalsIgnoreCase("Uplink")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("link", "both");
			editor.commit();
			mainlink = "";
		} else {
			mainlink = "";
		}
		// Maps the now single-direction link to LINK: Uplink gives 2, Downlink 1, and anything
		// else 3.
		if (link.equalsIgnoreCase("Uplink")) {
			LINK = 2;
		} else if (link.equalsIgnoreCase("Downlink")) {
			LINK = 1;
		} else {
			LINK = 3;
		}

		// The parameter shadows the result field, so this sets the link on the DTO the task passes
		// in.
		result.setLink(link);

	}

	@Override
	public void onZAPTestError(final int error_code) {
		if (isAdded()) {
			LOG.info(TAG + ": onZAPTestError start");
			// If the error has occured due to an interrupted test, then stop
			// the test and handle accordingly.
			if (getActivity() != null && meterActivty != null) {
				meterActivty.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (RunTestTab.this.isAdded()) {
								startButton.setVisibility(View.VISIBLE);
								stopButton.setVisibility(View.GONE);
								stopButton.setEnabled(true);
								dissableResultPopUp();

								initGraphs();
								disableBothGraphs();
								stopButton.setEnabled(false);
								isCanceled = true;
								cancelOngoingZap(false);
								resetThroughputValues();
								resetMeterUI();
								startButton.setVisibility(View.VISIBLE);
								stopButton.setVisibility(View.GONE);
								stopButton.setEnabled(true);

								speedReadingView
										.setText(getString(R.string.default_throughtput));

								String progress = prefs.getString("scan_time",
										"10");
								int scanTime = Integer.parseInt(progress);
								initProgressBar(scanTime);
								String message;
								if (error_code < 9) {
									message = getString(R.string.socket_conn_error);
									if (getActivity() != null)
										sendAnalyticsEvent(getActivity()
												.getApplicationContext(),
												"Run test tab",
												"Connection is not established",
												"Connection Error", null);
								} else if (error_code < 11)
									message = getString(R.string.unable_get_res);
								else
									message = getString(R.string.error_occured);
								speedReadingView
										.setText(getString(R.string.default_throughtput));
								Utils.showToast(RunTestTab.this.meterActivty,
										message, Toast.LENGTH_SHORT);
								LOG.info(TAG + ":ERROR Code message ="
										+ message);
							}
						} catch (IllegalStateException e) {
							// ignore
						}
					}
				});
			}
		}
	}

	@Override
	public void onNetworkDisconnected() {

		LOG.info(TAG + ": onNetworkDisconnected start");
		LOG.info(TAG + ": WI-FI disconnected");
		// If the error has occured due to an interrupted test, then stop
		// the test and handle accordingly.

		derigesterNetworkBroadcast();

		if (isTestRunning()) {

			initGraphs();
			disableBothGraphs();
			stopButton.setEnabled(false);
			isCanceled = true;
			cancelOngoingZap(false);
			resetThroughputValues();
			resetMeterUI();
			startButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
			stopButton.setEnabled(true);

			speedReadingView.setText(getString(R.string.default_throughtput));

			String progress = prefs.getString("scan_time", "10");
			int scanTime = Integer.parseInt(progress);
			initProgressBar(scanTime);
			Utils.showToast(meterActivty,
					getString(R.string.zap_test_cancelled), Toast.LENGTH_SHORT);
		}
		LOG.info(TAG + ": onNetworkDisconnected stop");
	}

	/**
	 * Returns to idle without touching results: start enabled, per-test receiver removed, task
	 * cancelled, dial at zero, countdown hidden and timer stopped. It runs from many paths and
	 * allows a null task, dial or button.
	 */
	private void resetMeterUI() {

		if (startButton != null) {
			startButton.setClickable(true);
			startButton.setEnabled(true);
		}

		derigesterNetworkBroadcast();

		if (zapTest != null) {
			zapTest.setZapRunning(false);
			zapTest.cancel(true);
		}

		if (mDial != null) {
			mDial.setValue(0f);
			mDial.drawProgress(0);
		}

		updateProgressBar(0);
		isRunning = false;

		cancelTimmer();
	}

	@Override
	public void onZAPTestSuccess() {
		LOG.info(TAG + ": onZAPTestSuccess start");
		cancelTimmer();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				populateResultUI(result.getLink(), result);

				String progress = prefs.getString("scan_time", "10");
				initProgressBar(Integer.parseInt(progress));

				if (RunTestTab.this.isBoth() && !isCanceled) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("link", "Uplink");
					editor.commit();
					setup();
					editor.putString("link", "both");
					editor.commit();
					startTest();
				} else {
					if (!isCanceled) {
						LOG.info(TAG + ": ZAP test complete");

						if (isAutoSaveEnabled) {

							LOG.info(TAG
									+ ": Auto save is enabled , Report saved");
							testCompleteSaveLayout.setVisibility(View.GONE);
							saveResult();
						} else {
							testCompleteSaveLayout.setVisibility(View.VISIBLE);
						}
						enableResultPopUp();
						startAutoHidePopup();
						resetMeterUI();
					}
					startButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.GONE);
					stopButton.setEnabled(true);
				}

				isCanceled = false;

				LOG.info(TAG + ": onZAPTestSuccess end");
			}
		}, 100);

	}

	/**
	 * The average comes from the result's signal-strength reading, formatted the same way as the
	 * live meter. Only Downlink or Uplink results update a panel, which is shown only if the run
	 * was not cancelled, although its value and graph repaint either way. The large label shows
	 * the average for any link value.
	 */
	private void populateResultUI(String link, TestResultDTO result) {

		if (isAdded()) {
			double avgSingal = Double.parseDouble(result
					.getReadingsSignalStrength());

			String averageValue;
			if (avgSingal < 1000) {
				averageValue = Utils.getDoubleZeroFormatter().format(avgSingal);
			} else
				averageValue = Utils.getSingleZeroFormatter().format(avgSingal);
			LOG.info(TAG + ": Average throughput value " + averageValue);

			if (result.getLink().equalsIgnoreCase("Downlink")) {

				if (!isCanceled) {
					downLinkThroughputView.setVisibility(View.VISIBLE);
				}

				downlinkThroughPutValue.setText(averageValue);

				mDownlinkBarGraph.repaint();

			} else if (result.getLink().equalsIgnoreCase("Uplink")) {

				if (!isCanceled) {
					upLinkThroughputView.setVisibility(View.VISIBLE);
				}

				uplinkThroughPutValue.setText(averageValue);

				mUplinkBarGraph.repaint();
			}

			speedReadingView.setText(averageValue);
		}

	}

	/**
	 * Builds a new ZapTest around the current result with this fragment as listener, registers the
	 * per-test receiver and runs the task. The countdown layout is shown again here because
	 * updateProgressBar hid it at 0.
	 */
	private void startTest() {
		LOG.info(TAG + ": ZapTest started");
		progressLayout.setVisibility(View.VISIBLE);
		startButton.setEnabled(false);

		isRunning = true;

		zapTest = new ZapTest(meterActivty, this, result);

		registerNetworkBroadcast();
		zapTest.setZapRunning(true);
		zapTest.execute();

	}

	/**
	 * Writes the bitmap as a PNG under a fixed name, so each share overwrites the last, then
	 * offers it through a chooser. The URI comes from FileProvider under the given authority,
	 * which must match a provider the app declares, and the read grant lets the receiving app open
	 * the file.
	 */
	void shareVia(Bitmap bitmap) {

		File myDir = new File(Constants.OUTPUT_FILE_PATH_SCREENSHOTS);
		myDir.mkdirs();
		String fname = "share_screenshot.png";

		File imagePath = new File(myDir, fname);

		String filePath = imagePath.getAbsolutePath();

		try {
			FileOutputStream fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Ruckus SpeedFlex Screenshot");
			
			shareIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml("\n\n-Powered by Ruckus Wireless"));
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity().getApplicationContext(), 
					"com.cydebex.speedflex.database.CachedFileProvider", new File(filePath)));
			shareIntent.setType("image/png");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, "send"));

		} catch (FileNotFoundException e) {
			Utils.showToast(meterActivty,
					getString(R.string.screenshot_file_fail),
					Toast.LENGTH_SHORT);
		} catch (IOException e) {
			Utils.showToast(meterActivty,
					getString(R.string.screenshot_file_fail),
					Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Stores whichever direction reports exist under one new ID, getLastID() plus one. A "both"
	 * run therefore becomes two entries that share an ID and the run start time; for example, a
	 * last ID of 41 gives both entries 42. Each report is cleared once stored, so saving again
	 * before a new test adds nothing.
	 */
	private void saveResult() {

		TestResultDataSource datasource = TestResultDataSource
				.getDataSource(meterActivty);
		int tmpTestID = datasource.getLastID() + 1;

		if (uplinkResult != null) {
			LOG.info(TAG + ": Uplink test report saved");
			uplinkResult.setTestID(tmpTestID);
			uplinkResult.setTest_time(testTime);
			datasource.createEntry(uplinkResult);
			uplinkResult = null;
		}

		if (downlinkResult != null) {
			LOG.info(TAG + ": Downlink test report saved");
			downlinkResult.setTestID(tmpTestID);
			downlinkResult.setTest_time(testTime);
			datasource.createEntry(downlinkResult);
			downlinkResult = null;
		}
		
		if (getActivity() != null)
			sendAnalyticsEvent(getActivity().getApplicationContext(),
					"Run test tab", "Test is saved successfully",
					"Test Saved", null);

	}

	/**
	 * Saves a JPEG at quality 90 named "SF-" plus the current milliseconds, deleting any file of
	 * that name first. Any exception while writing returns false. On success the labels container
	 * is hidden again and the activity's scanMedia receives the path.
	 */
	public boolean saveBitmap(Bitmap finalBitmap) {

		File myDir = new File(Constants.OUTPUT_FILE_PATH_SCREENSHOTS);
		myDir.mkdirs();
		String fname = "SF-" + System.currentTimeMillis() + ".jpg";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream out = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			sendAnalyticsEvent(getActivity().getApplicationContext(),
					"Run test tab", "Screenshot is taken successfully",
					"Screenshot taken", null);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		layoutSourceDestContainer.setVisibility(View.INVISIBLE);

		meterActivty.scanMedia(file.getAbsolutePath());
		return true;

	}

	@Override
	public void updateUpLinkTest(TestResultDTO result) {
		uplinkResult = result;
		if (result != null)
			LOG.info(TAG + ": Uplink test complete on Source = "
					+ result.getSourceIP() + ", Destination = "
					+ result.getDestinationIP());
	}

	@Override
	public void updateDownLinkTest(TestResultDTO result) {
		// Downlink counterpart: keeps the report for saveResult, and null clears it.
		downlinkResult = result;
		if (result != null)
			LOG.info(TAG + ": Downlink test complete on Source = "
					+ result.getSourceIP() + ", Destination = "
					+ result.getDestinationIP());
	}

	@Override
	public void onNetworkConnected() {

		// source and destination sync

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();

		if (!prefs.getBoolean("isEdited", false)) {

			String localIP = getSourceIP();
			if (localIP != null && localIP.length() > 0)
				editor.putString("host", localIP);

		}

		if (!prefs.getBoolean("isDEdited", false)) {
			String destinationIP = getDestinationIP();
			if (destinationIP != null && destinationIP.length() > 0)
				editor.putString("server", destinationIP);
		}

		editor.commit();

	}

	/**
	 * One instance per view. onTouch records the touched view before handing the event to the
	 * inherited gestureDetector, so the swipe, press and click callbacks act on that view; they
	 * rely on a touch having set it first.
	 */
	private class CustomSwipeListener extends OnSwipeTouchListener {

		private View view;

		public CustomSwipeListener(Context ctx) {
			super(ctx);
		}

		/**
		 * An upward swipe hides the pop-up and cancels its auto-hide.
		 */
		public void onSwipeTop() {
			hidePopup();
		}

		/**
		 * A downward swipe reopens the pop-up only when the touched view has the toolbar's class,
		 * so swipes on the pop-up itself cannot reopen it.
		 */
		public void onSwipeBottom() {
			if (findActionBar() != null) {

				if (view.getClass().equals(findActionBar().getClass())) {
					startAutoHidePopup();
				}
			}

		}

		@Override
		public void onTouchDown() {

			// Shows the pressed state on the three action buttons only; each click handler clears
			// it.
			switch (view.getId()) {

			case R.id.testCompleteShare:
			case R.id.testCompleteScreenshot:
			case R.id.testCompleteSave:

				view.setPressed(true);
				break;
			}
		}

		@Override
		public void onClick() {

			switch (view.getId()) {

			case R.id.testCompleteShare:
			case R.id.share_layout:
				// Sharing needs storage permission; a plain denial does nothing, and the pop-up is
				// made invisible before the capture.
				MpermissionManager.getInstance().checkPermission(getActivity(), new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.STORAGE },new  MpermissionManager.PermissionCallback(){

					@Override
					public void permissionDenied() {

					}

					@Override
					public void permissionDeniedWithNeverAskAgain() {
						MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Storage permission.");

					}

					@Override
					public void permissionAllowed() {
						testCompletePopUp.setVisibility(View.INVISIBLE);
						Bitmap bitmap = takeCropScreenShot();
						if (bitmap != null)
							shareVia(bitmap);
						else
							Utils.showToast(meterActivty,
									getString(R.string.screenshot_fail),
									Toast.LENGTH_SHORT);
						hidePopup();
						view.setPressed(false);
						LOG.info(TAG + ": Test share started");

					}
				});

				
				break;

			case R.id.screenshot_layout:
			case R.id.testCompleteScreenshot:
				LOG.info(TAG + ": Screenshot creation start");
				// The pop-up is made invisible before the whole window is captured, so it does not
				// appear in the image.
				testCompletePopUp.setVisibility(View.INVISIBLE);
				boolean saved = saveBitmap(takeCompleteScreenShot());
				layoutSourceDestContainer.setVisibility(View.INVISIBLE);

				// The toast reports the result from saveBitmap, which is false when writing
				// failed.
				Utils.showToast(meterActivty,
						getString(saved ? R.string.screenShotText : R.string.screenshot_fail), Toast.LENGTH_SHORT);
				hidePopup();
				view.setPressed(false);
				LOG.info(TAG + ": Screenshot creation end");
				break;

			case R.id.save_layout:
			case R.id.testCompleteSave:
				LOG.info(TAG + ": Test report save start");
				// Manual save from the pop-up, whose Save layout is shown only when auto-save was
				// off at the start click.
				hidePopup();
				saveResult();

				Utils.showToast(meterActivty, getString(R.string.report_saved),
						Toast.LENGTH_SHORT);

				view.setPressed(false);

				LOG.info(TAG + ": Test report saved successfully");
				break;

			}

		}

		/**
		 * Returns whatever the gesture detector returns, so events it does not consume are passed
		 * on.
		 */
		public boolean onTouch(View v, MotionEvent event) {

			view = v;
			return gestureDetector.onTouchEvent(event);

		}

	}

}
