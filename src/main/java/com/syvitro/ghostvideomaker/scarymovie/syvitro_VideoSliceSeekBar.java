/*
 * A two-thumb range bar that maps progress values in 0..maxValue onto x pixels. calculateCorrds
 * and progressAt convert between progress and pixels across the view's width minus one thumb
 * radius at each end, so each thumb is drawn whole. A touch picks a thumb on down and moves it on
 * move, then redraws and notifies the listener. setSliceBlocked(true) swallows all touches. The
 * playing thumb is only drawn between videoPlayingProgress and removeVideoStatusThumb.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over the video's length in milliseconds with two thumbs that mark the slice, and a third
 * thumb that shows the playing position while a video plays.
 */
public class syvitro_VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        /**
         * Receives both thumb values after every drag step and on each notifySeekBarValueChanged
         * call.
         */
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    private static final int SELECT_THUMB_NONE = 0;
    public static final int SELECT_THUMB_LEFT = 1;
    private static final int SELECT_THUMB_RIGHT = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /**
     * With the right thumb also at 100, the whole range is selected until the caller sets its own
     * values.
     */
    private int maxValue = 100;
    private int leftProgress;
    private int rightProgress = 100;
    private int progressVideo;
    private boolean isVideoStatusDisplay;
    private boolean blocked;
    private int selectedThumb = SELECT_THUMB_NONE;
    private SeekBarChangeListener listener;

    public syvitro_VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10 dp in pixels; e.g. a density of 2 gives a 20 px radius.
        thumbRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        // Existing thumb values are neither re-clamped nor redrawn here, so set the progress after
        // the maximum.
        this.maxValue = maxValue;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public void setLeftProgress(int progress) {
        // Clamped against the current maxValue, so a value above it lands on the bar's end.
        leftProgress = clamp(progress);
        invalidate();
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setRightProgress(int progress) {
        rightProgress = clamp(progress);
        invalidate();
    }

    /**
     * Each value is clamped to 0..maxValue on its own; unlike a drag, this does not keep left at
     * or below right.
     */
    public void setProgress(int left, int right) {
        setLeftProgress(left);
        setRightProgress(right);
    }

    public int getSelectedThumb() {
        return selectedThumb;
    }

    public void setSliceBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * The value is not clamped, so a position past maxValue is drawn beyond the track.
     */
    public void videoPlayingProgress(int progress) {
        isVideoStatusDisplay = true;
        progressVideo = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        isVideoStatusDisplay = false;
        invalidate();
    }

    public void notifySeekBarValueChanged() {
        if (listener != null)
            listener.SeekBarValueChanged(leftProgress, rightProgress);
    }

    // The x pixel of a progress on the bar.
    public int calculateCorrds(int progress) {
        // E.g. width 220, radius 10, maximum 30000: the bar is 200 px, so progress 15000 maps to
        // 10 + 200 * 15000 / 30000 = 110. The product is a float, so large millisecond values
        // don't overflow int.
        return (int) (thumbRadius + barWidth() * progress / maxValue);
    }

    private float barWidth() {
        // Before layout the width is 0, so every progress maps to thumbRadius.
        return Math.max(0, getWidth() - 2 * thumbRadius);
    }

    private int clamp(int progress) {
        return Math.max(0, Math.min(maxValue, progress));
    }

    private int progressAt(float x) {
        float width = barWidth();
        // The inverse of calculateCorrds: x = 110 on the bar above gives (110 - 10) * 30000 / 200
        // = 15000. A zero width returns 0 rather than dividing by zero.
        return width == 0 ? 0 : clamp((int) ((x - thumbRadius) * maxValue / width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        int left = calculateCorrds(leftProgress);
        int right = calculateCorrds(rightProgress);

        // The track stroke is half the thumb radius, so the thumbs stand out from it.
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        // A grey track spans the whole bar, with the slice drawn over it in orange between the two
        // thumbs.
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(255, 140, 0));
        canvas.drawLine(left, y, right, y, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(left, y, thumbRadius, paint);
        canvas.drawCircle(right, y, thumbRadius, paint);
        if (isVideoStatusDisplay) {
            paint.setColor(Color.RED);
            // The playing position is drawn at half size, so it sits inside a slice thumb when the
            // two coincide.
            canvas.drawCircle(calculateCorrds(progressVideo), y, thumbRadius / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while blocked still consumes the gesture, so no view below receives it.
        if (blocked)
            return true;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb within two radii of the touch is taken.
                float toLeft = Math.abs(x - calculateCorrds(leftProgress));
                float toRight = Math.abs(x - calculateCorrds(rightProgress));
                // E.g. radius 10 with the left thumb at x 10: a touch at 25 is 15 away, within 20,
                // so the left thumb is taken. On a tie, when the thumbs overlap, the left one
                // wins.
                if (Math.min(toLeft, toRight) > 2 * thumbRadius)
                    selectedThumb = SELECT_THUMB_NONE;
                else if (toLeft <= toRight)
                    selectedThumb = SELECT_THUMB_LEFT;
                else
                    selectedThumb = SELECT_THUMB_RIGHT;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each thumb stops at the other, so left stays at or below right after every move.
                if (selectedThumb == SELECT_THUMB_LEFT)
                    leftProgress = Math.min(progressAt(x), rightProgress);
                else if (selectedThumb == SELECT_THUMB_RIGHT)
                    rightProgress = Math.max(progressAt(x), leftProgress);
                else
                    break;
                invalidate();
                notifySeekBarValueChanged();
                break;
            // Up, cancel and every other action drop the selection, so the next move does nothing
            // until a new down.
            default:
                selectedThumb = SELECT_THUMB_NONE;
                invalidate();
                break;
        }
        return true;
    }
}
