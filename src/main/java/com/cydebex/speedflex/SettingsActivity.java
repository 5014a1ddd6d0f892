/*
 * About screen that shows a header and a build line made of the app name, a space and the
 * installed versionName. It applies FontManager fonts to its labels, opens AcknowledgmentActivity
 * when the bottom row is tapped, and closes on the back button.
 */
package com.cydebex.speedflex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydebex.speedflex.utils.FontManager;

public class SettingsActivity extends Activity {

	private RelativeLayout acknowledgment;

	private ImageView backButton;

	private TextView version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settingscreen);

		TextView title = (TextView) findViewById(R.id.prefLabel);
		FontManager.getInstance(this).setTypeface(title, FontManager.Font.SEMI_BOLD_ITALIC);
		title.setText(getString(R.string.about));

		backButton = (ImageView) findViewById(R.id.back_button);

		TextView buildText = (TextView) findViewById(R.id.buildText);

		TextView build = (TextView) findViewById(R.id.build);

		PackageInfo pInfo;

		try {
			// Flags 0 requests only the basic package fields, which include versionName; if the
			// lookup throws NameNotFoundException the build view keeps its layout text.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			build.setText(getString(R.string.app_name) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView ack = (TextView) findViewById(R.id.ack);

		FontManager.getInstance(this).setTypeface(buildText, FontManager.Font.REGULAR);
		FontManager.getInstance(this).setTypeface(build, FontManager.Font.REGULAR);
		FontManager.getInstance(this).setTypeface(ack, FontManager.Font.REGULAR);

		acknowledgment = (RelativeLayout) findViewById(R.id.abtRelLayoutBottom);

		acknowledgment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started on top of this screen, so finishing the acknowledgment screen returns
				// here.
				startActivity(new Intent(SettingsActivity.this, AcknowledgmentActivity.class));
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
