/*
 * A ProgressBar drawn rotated 180 degrees about its centre, so it shows both flipped and reversed;
 * a horizontal bar fills from the opposite end.
 */
package com.cydebex.speedflex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class InverseProgressBar extends ProgressBar {


    public InverseProgressBar(Context context) {
        super(context);
    }

    public InverseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // save and restore keep the rotation from leaking into later drawing on the same canvas.
        canvas.save();
        float py = getHeight() / 2.0F;
        float px = getWidth() / 2.0F;
        canvas.rotate(180.0F, px, py);
        super.onDraw(canvas);
        canvas.restore();
    }
}
