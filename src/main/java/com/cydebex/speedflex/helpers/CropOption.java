/*
 * Plain holder pairing a label and icon with the Intent it launches.
 */
package com.cydebex.speedflex.helpers;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence	title;
	public Drawable		icon;
	public Intent		appIntent;
}
