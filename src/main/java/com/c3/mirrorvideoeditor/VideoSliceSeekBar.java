/*
 * Draws a track with two thumbs and an optional red playhead line, turning milliseconds into
 * pixels through toX and pixels back into milliseconds in onTouchEvent. A touch moves whichever
 * thumb lay nearer at ACTION_DOWN, clamped so the thumbs stay within 0..maxValue and at least
 * progressMinDiff apart. Each thumb change, by touch or by setter, redraws the bar and reports
 * both values to the listener, while playhead updates only redraw.
 */
package com.c3.mirrorvideoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a slice of the clip. All values are milliseconds of the clip.
 */
public class VideoSliceSeekBar extends View {

	public interface SeekBarChangeListener {
		void SeekBarValueChanged(int leftThumb, int rightThumb);
	}

	private SeekBarChangeListener listener;
	private int maxValue = 100;
	private int leftProgress;
	private int rightProgress;
	private int progressMinDiff;
	private boolean sliceBlocked;
	/**
	 * -1 means no playhead line is drawn; see onDraw.
	 */
	private int videoProgress = -1;
	private boolean draggingLeft;
	/**
	 * Ten density-independent units in pixels; the track is also inset by this much at each end,
	 * so a thumb at 0 or maxValue still fits inside the view.
	 */
	private final float thumbRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = 10 * getResources().getDisplayMetrics().density;
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setProgressMinDiff(int progressMinDiff) {
		this.progressMinDiff = progressMinDiff;
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public int getRightProgress() {
		return rightProgress;
	}

	/**
	 * Unlike a drag, this setter and setRightProgress do not clamp to 0..maxValue or to
	 * progressMinDiff.
	 */
	public void setLeftProgress(int leftProgress) {
		this.leftProgress = leftProgress;
		notifyChanged();
	}

	public void setRightProgress(int rightProgress) {
		this.rightProgress = rightProgress;
		notifyChanged();
	}

	public void setSliceBlocked(boolean sliceBlocked) {
		this.sliceBlocked = sliceBlocked;
	}

	public void videoPlayingProgress(int progress) {
		videoProgress = progress;
		invalidate();
	}

	public void removeVideoStatusThumb() {
		videoProgress = -1;
		invalidate();
	}

	private void notifyChanged() {
		invalidate();
		if (listener != null) {
			listener.SeekBarValueChanged(leftProgress, rightProgress);
		}
	}

	/**
	 * Linear map onto the inset track: with width 220 px, radius 10 and maxValue 4000, progress
	 * 2000 gives 10 + 200 * 2000 / 4000 = 110.
	 */
	private float toX(int progress) {
		return thumbRadius + (getWidth() - 2 * thumbRadius) * progress / maxValue;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A blocked bar still consumes the touch, so nothing beneath receives it, but both thumbs
		// stay where they are.
		if (sliceBlocked) {
			return true;
		}
		float x = event.getX();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The thumb is chosen only on ACTION_DOWN and kept through the moves that follow; on a
			// tie the left thumb wins.
			draggingLeft = Math.abs(x - toX(leftProgress)) <= Math.abs(x - toX(rightProgress));
		}
		// Inverse of toX, rounded: on the same 220 px bar, x 110 gives (110 - 10) * 4000 / 200 =
		// 2000.
		int value = Math.round((x - thumbRadius) * maxValue / (getWidth() - 2 * thumbRadius));
		if (draggingLeft) {
			// With right at 4000 and a minimum gap of 400, left is capped at 3600; anything left
			// of the track becomes 0.
			leftProgress = Math.max(0, Math.min(value, rightProgress - progressMinDiff));
		} else {
			// Mirrors the left clamp: the right thumb stays at least progressMinDiff above left
			// and never passes maxValue.
			rightProgress = Math.min(maxValue, Math.max(value, leftProgress + progressMinDiff));
		}
		notifyChanged();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 2);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(33, 150, 243));
		canvas.drawLine(toX(leftProgress), y, toX(rightProgress), y, paint);
		paint.setColor(Color.rgb(13, 71, 161));
		canvas.drawCircle(toX(leftProgress), y, thumbRadius, paint);
		canvas.drawCircle(toX(rightProgress), y, thumbRadius, paint);
		// The playhead is drawn last, so it lies over the thumbs.
		if (videoProgress >= 0) {
			paint.setColor(Color.RED);
			canvas.drawLine(toX(videoProgress), 0, toX(videoProgress), getHeight(), paint);
		}
	}
}
