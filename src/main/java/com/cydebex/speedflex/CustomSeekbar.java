package com.cydebex.speedflex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The test-duration bar of the configuration tab.
 */
public class CustomSeekbar extends SeekBar {

	public CustomSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
