/*
 * Launch screen that starts the TestFairy session, opens the test-result database and shows a
 * full-screen splash with a gradient on its bottom text. It then waits for OUILookup to finish
 * parsing its file before moving on to MeterActivity. If a launcher intent arrives while the app
 * already has a task, it finishes at once instead. Until a permission result has been saved, it
 * first asks for location and storage permission through MpermissionManager, and MeterActivity
 * opens whatever the outcome. Back press cancels the lookup's tasks and exits.
 */
package com.cydebex.speedflex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.iplookup.OUILookup;
import com.cydebex.speedflex.iplookup.OuiDetails;
import com.cydebex.speedflex.utils.MpermissionManager;
import com.testfairy.TestFairy;

import java.util.List;

public class SpeedFlexSplash extends Activity {

	private TextView splashBottomText;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		super.onCreate(savedInstanceState);
		TestFairy.begin(this,getString(R.string.test_fairy_key));

		// Must precede setContentView, which fixes the window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.speedflex_splash);

		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		openDataBase();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		splashBottomText = (TextView) findViewById(R.id.splashBottomText);

		// Vertical gradient between the two colors from y 0 to 20 px; CLAMP keeps the end color
		// for any text below 20 px.
		Shader textShader = new LinearGradient(0, 0, 0, 20, new int[] { Color.parseColor("#f5d02f"), Color.parseColor("#ffa224") }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
		splashBottomText.getPaint().setShader(textShader);

		if (!isTaskRoot()) {
			// Android launched another instance of the root activity into an
			// existing task, so just quietly finish and go away, dropping the
			// user back into the activity at the top of the stack
			Intent intent = getIntent();
			String originalAction = intent.getAction();
			boolean originalIsMain = ((originalAction != null) && originalAction.equals(Intent.ACTION_MAIN));
			boolean isMain = intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&  originalIsMain;
			// Only a launcher start is dropped; other intents continue
			if(isMain) {
				finish();
				return;
			}
		}

		// The listener is registered before parsing starts, so the completion callback has a
		// target.
		OUILookup ouiLookup = OUILookup.getOUILookupInstance();
		OUILookup.LookupEventListener listener = new OUILookup.LookupEventListener() {
			@Override
			public void onOUIFileParsingDone(List<OuiDetails> ouiList) {
				// The flag turns true once any permission result has come back, so the request is
				// shown only until the user first answers it.
				if(isPermissionRequestMade()){
					Intent i = new Intent(SpeedFlexSplash.this, MeterActivity.class);
					startActivity(i);
					finish();
				} else {
					// All three outcomes start MeterActivity and finish, so the app proceeds with
					// or without the permissions.
					MpermissionManager.getInstance().checkPermission(SpeedFlexSplash.this, new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.LOCATION, MpermissionManager.PermissionType.STORAGE}, new MpermissionManager.PermissionCallback() {
						@Override
						public void permissionDenied() {
							Intent i = new Intent(SpeedFlexSplash.this, MeterActivity.class);
							startActivity(i);
							finish();
						}

						@Override
						public void permissionDeniedWithNeverAskAgain() {
							Intent i = new Intent(SpeedFlexSplash.this, MeterActivity.class);
							startActivity(i);
							finish();
						}

						@Override
						public void permissionAllowed() {
							Intent i = new Intent(SpeedFlexSplash.this, MeterActivity.class);
							startActivity(i);
							finish();
						}
					});
				}
			}
		};
		ouiLookup.registerLookupEvent(listener);
		ouiLookup.parseOUIFile(getBaseContext());
	}

	private void openDataBase() {
		TestResultDataSource datasource = TestResultDataSource.getDataSource(SpeedFlexSplash.this);
		datasource.open();
	}

	@Override
	public void onBackPressed() {
		OUILookup ouiLookup = OUILookup.getOUILookupInstance();
		ouiLookup.cancelTasks();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Saved before forwarding, for every request code and regardless of grantResults, so any
		// answer counts as the request having been made.
		updatePermissionPreference(true);
		MpermissionManager.getInstance().onRequestPermissionResultCallback(requestCode, permissions, grantResults);
	}

	private void updatePermissionPreference(boolean enabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("permission_enabled", enabled);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}

	private boolean isPermissionRequestMade() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so a fresh install asks for permissions.
		return prefs.getBoolean("permission_enabled", false);
	}
}
