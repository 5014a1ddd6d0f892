/*
 * Screen that shows the acknowledgment layout, sets its header text in FontManager's semi-bold
 * italic font, and closes itself when the preferences label area is tapped.
 */
package com.cydebex.speedflex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydebex.speedflex.utils.FontManager;

public class AcknowledgmentActivity extends Activity {

	private RelativeLayout preferencesLabelLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acknowledgment);
		TextView title = (TextView) findViewById(R.id.ackHeader);
		FontManager.getInstance(this).setTypeface(title, FontManager.Font.SEMI_BOLD_ITALIC);
		title.setText(getString(R.string.ack_text));
		preferencesLabelLayout = (RelativeLayout) findViewById(R.id.preferencesLabelLayout);

		preferencesLabelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing returns to the activity below, which is SettingsActivity when opened
				// from its acknowledgment row.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
