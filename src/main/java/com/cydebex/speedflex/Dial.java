/*
 * Draws a speedometer: a grey 270-degree arc, 60 ticks on it lit from one end by a seconds count,
 * and a needle placed on a log scale. setValue only sets a target. Each onDraw steps a damped
 * spring from the current value toward that target by the real time since the last step, then
 * calls invalidate again until the needle settles, so drawing itself drives the animation. The
 * spring state is kept across recreation in a Bundle.
 */
package com.cydebex.speedflex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.cydebex.speedflex.utils.Constants;

/**
 * The live throughput dial. The needle swings on a logarithmic scale from 0 to 10,000 Mbps and
 * eases towards the value last set; a ring of 60 ticks, one a second, shows the seconds elapsed,
 * filled from the start (drawProgress) or from the end (drawInverseProgress).
 */
public class Dial extends View {

	/**
	 * Canvas angles run clockwise from three o'clock, so the scale starts lower left at 135
	 * degrees and ends lower right at 405 (that is, 45) degrees.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;
	private static final double SCALE_MAX_MBPS = 10000d;
	private static final int TICKS = 60;
	/**
	 * With stiffness 40 and damping 12 the damping ratio is 12 / (2 × √40) ≈ 0.95, just under
	 * critical, so the needle can overshoot slightly before it settles.
	 */
	private static final float STIFFNESS = 40f;
	private static final float DAMPING = 12f;

	private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	/**
	 * currentValue is where the needle is drawn and targetValue is where it is heading, both in
	 * Mbps and never negative.
	 */
	private float currentValue;
	private float targetValue;
	private float dialVelocity;
	private float dialAcceleration;
	private long lastDialMoveTime;
	private boolean dialInitialized;
	private int progressTicks;
	private boolean inverse;

	public Dial(Context context) {
		this(context, null);
	}

	public Dial(Context context, AttributeSet attrs) {
		super(context, attrs);
		scalePaint.setStyle(Paint.Style.STROKE);
		scalePaint.setColor(Color.rgb(238, 238, 238));
		tickPaint.setStrokeWidth(3f);
		needlePaint.setColor(Color.rgb(255, 90, 7));
		needlePaint.setStrokeWidth(5f);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** Moves the needle to the throughput in Mbps. */
	public void setValue(float value) {
		// Negative input is clamped to 0, which also keeps log10(1 + value) defined in angleOf.
		// The first value jumps straight there instead of swinging up from 0, and resetting the
		// clock means the next frame steps only by the time since this call.
		targetValue = Math.max(0f, value);
		if (!dialInitialized) {
			currentValue = targetValue;
			dialInitialized = true;
		}
		lastDialMoveTime = SystemClock.uptimeMillis();
		invalidate();
	}

	/** Fills the first seconds ticks of the ring. */
	public void drawProgress(int seconds) {
		progressTicks = seconds;
		inverse = false;
		invalidate();
	}

	/** Fills seconds ticks of the ring, counting back from its end. */
	public void drawInverseProgress(int seconds) {
		progressTicks = seconds;
		inverse = true;
		invalidate();
	}

	/**
	 * Maps Mbps to an angle by log10(1 + v) / log10(1 + 10000). For example, 0 gives 135°, 99
	 * gives about half the sweep (135 + 135 = 270°), and 10,000 or more is capped at 405°.
	 */
	private float angleOf(float value) {
		double fraction = Math.log10(1 + value) / Math.log10(1 + SCALE_MAX_MBPS);
		return START_ANGLE + SWEEP_ANGLE * (float) Math.min(1d, fraction);
	}

	private void moveNeedle() {
		long now = SystemClock.uptimeMillis();
		// The step is capped at 0.1 s, so after a long gap between frames the spring moves as if
		// only 0.1 s had passed instead of jumping far past the target.
		float seconds = Math.min(0.1f, (now - lastDialMoveTime) / 1000f);
		lastDialMoveTime = now;
		dialAcceleration = STIFFNESS * (targetValue - currentValue) - DAMPING * dialVelocity;
		// Velocity is updated before position, so the new velocity is what moves the needle in
		// this step.
		dialVelocity += dialAcceleration * seconds;
		currentValue = Math.max(0f, currentValue + dialVelocity * seconds);
		// Once the needle is within 0.01 of the target and nearly still, it snaps to the target
		// and no further frame is requested; otherwise invalidate keeps frames coming.
		if (Math.abs(targetValue - currentValue) < 0.01f && Math.abs(dialVelocity) < 0.01f) {
			currentValue = targetValue;
			dialVelocity = 0f;
		} else {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Sizes follow the shorter side. For 280 px that gives stroke 20 and radius 120, ticks
		// from 110 to 130, and a needle from 55 to 100 out from the centre. Taking a stroke off
		// the radius keeps the arc's outer edge inside the view.
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 14f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = size / 2f - stroke;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		scalePaint.setStrokeWidth(stroke);
		canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, scalePaint);

		for (int tick = 0; tick < TICKS; tick++) {
			// Normal mode lights ticks 0 to n-1, while inverse lights the last n, so 10 lights
			// ticks 50 to 59. A count of 60 or more lights every tick.
			boolean lit = inverse ? tick >= TICKS - progressTicks : tick < progressTicks;
			tickPaint.setColor(lit ? Color.rgb(255, 162, 36) : Color.rgb(204, 204, 204));
			// Dividing by 59 puts tick 0 on the start of the arc and tick 59 on its end.
			double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * tick / (TICKS - 1));
			float outer = radius + stroke / 2f;
			float inner = outer - stroke;
			canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
					cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, tickPaint);
		}

		// Each frame advances the spring before the needle is drawn.
		moveNeedle();
		double needle = Math.toRadians(angleOf(currentValue));
		float length = radius - stroke;
		canvas.drawLine(cx + (float) Math.cos(needle) * length * 0.55f, cy + (float) Math.sin(needle) * length * 0.55f,
				cx + (float) Math.cos(needle) * length, cy + (float) Math.sin(needle) * length, needlePaint);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable(Constants.KEY_SUPERSTATE, super.onSaveInstanceState());
		state.putFloat(Constants.KEY_CURRENT_VALUE, currentValue);
		state.putFloat(Constants.KEY_TARGET_VALUE, targetValue);
		state.putLong(Constants.KEY_LAST_DIAL_MOVE_TIME, lastDialMoveTime);
		state.putFloat(Constants.KEY_DIAL_ACCELERATION, dialAcceleration);
		state.putFloat(Constants.KEY_DIAL_VELOCITY, dialVelocity);
		state.putBoolean(Constants.KEY_DIAL_INITIALIZED, dialInitialized);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable saved) {
		// The state must be the Bundle built in onSaveInstanceState.
		Bundle state = (Bundle) saved;
		super.onRestoreInstanceState(state.getParcelable(Constants.KEY_SUPERSTATE));
		currentValue = state.getFloat(Constants.KEY_CURRENT_VALUE);
		targetValue = state.getFloat(Constants.KEY_TARGET_VALUE);
		lastDialMoveTime = state.getLong(Constants.KEY_LAST_DIAL_MOVE_TIME);
		dialAcceleration = state.getFloat(Constants.KEY_DIAL_ACCELERATION);
		dialVelocity = state.getFloat(Constants.KEY_DIAL_VELOCITY);
		dialInitialized = state.getBoolean(Constants.KEY_DIAL_INITIALIZED);
	}
}
