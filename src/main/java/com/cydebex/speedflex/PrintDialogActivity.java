package com.cydebex.speedflex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the cloud print dialog that ReportTab opens below Android 4.4, where there is no
 * print framework. The remote print service is not rebuilt: this shows the document's title and
 * path that the intent carries.
 */
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView document = new TextView(this);
		document.setPadding(32, 32, 32, 32);
		document.setText(getIntent().getStringExtra("title") + "\n" + getIntent().getData());
		setContentView(document);
	}
}
