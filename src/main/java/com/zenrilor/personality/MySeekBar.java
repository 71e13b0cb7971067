/*
 * Extends a seek bar with text labels drawn over the standard widget. In normal mode it marks a
 * reference value, set by setDefaultProgress, with a small dot and a label below the track, and it
 * labels the current value above the thumb. Both labels are aligned to the view's left or right
 * edge when centering would push them out. In tag mode, chosen by progressTag, only the current
 * value offset by 13 is drawn above the thumb. Paints are built in init, which must run again
 * whenever the mode changes because the label size depends on it.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;

public class MySeekBar extends AppCompatSeekBar {
    public static String TAG = MySeekBar.class.getSimpleName();
    Paint defaultThumbPaint, defaultTextPaint, progressTextPaint;
    /**
     * Theme colors are read once at construction, and init reuses these stored values each time it
     * rebuilds the paints.
     */
    int defaultThumbColor = ThemeManager.getTextOnBackgroundSecondary(),
            defaultTextColor = ThemeManager.getTextOnBackgroundPrimary();
    private Rect defaultTextBounds, progressTextBounds;
    private int defaultProgress = 0, defaultTextX, progressTextX;
    private final float scale;
    boolean isTag = false;

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = context.getResources().getDisplayMetrics().density;
        init();
    }

    public float dip(final float dip) { return (dip * this.scale + 0.5f); }

    void init() {
        defaultTextBounds = new Rect();
        progressTextBounds = new Rect();
        defaultThumbPaint = new Paint();
        defaultThumbPaint.setAntiAlias(true);
        defaultThumbPaint.setColor(defaultThumbColor);
        defaultThumbPaint.setStyle(Paint.Style.FILL);
        defaultTextPaint = new Paint();
        defaultTextPaint.setAntiAlias(true);
        defaultTextPaint.setColor(defaultTextColor);
        defaultTextPaint.setTextSize(dip(10f));
        defaultTextPaint.setTextAlign(Paint.Align.CENTER);
        defaultTextPaint.setStyle(Paint.Style.FILL);
        progressTextPaint = new Paint();
        progressTextPaint.setAntiAlias(true);
        progressTextPaint.setColor(defaultTextColor);
        // The size is scaled from 14 dp in tag mode and 10 dp otherwise, which is why progressTag
        // re-runs init.
        progressTextPaint.setTextSize(dip( isTag ? 14f : 10f));
        progressTextPaint.setTextAlign(Paint.Align.CENTER);
        progressTextPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw initial text
        super.onDraw(canvas);
        if (!isTag) {
            // Convert the progress to coordinates.
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Maps the reference value to an x inside the padding: width 400 with 20 padding on
            // each side, default 50 and max 100 give 360 * 0.5 + 20 = 200.
            defaultTextX = (int)(availableWidth * ((double)defaultProgress / (double)getMax())) + getPaddingLeft();
            defaultTextPaint.getTextBounds(getContext().getString(R.string.we_think__) + defaultProgress + "%", 0, (getContext().getString(R.string.we_think__) + defaultProgress + "%").length(), defaultTextBounds);
            // The dot is skipped while the thumb is within 6 of the reference value, so it does
            // not sit under the thumb.
            if (getProgress() < defaultProgress - 6 || defaultProgress + 6 < getProgress())
                canvas.drawCircle(defaultTextX, getHeight() / 2, dip(4f), defaultThumbPaint);
            Log.d(TAG, "onDraw: width=" + defaultTextBounds.width() + ". centerX=" + defaultTextBounds.centerX());
            // The centerX of the measured bounds, roughly half the text width, decides whether
            // centered text would overflow an edge; if so, the text is aligned to that edge
            // instead.
            if (defaultTextX < defaultTextBounds.centerX()) {
                defaultTextPaint.setTextAlign(Paint.Align.LEFT);
                defaultTextX = 0;
            } else if (defaultTextX > getWidth() - defaultTextBounds.centerX()) {
                defaultTextPaint.setTextAlign(Paint.Align.RIGHT);
                defaultTextX = getWidth();
            } else
                defaultTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getContext().getString(R.string.we_think__) + defaultProgress + "%", defaultTextX, getHeight() / 2 + dip(18f), defaultTextPaint);
        }
        // draw progress text
        if (!isTag && getProgress() >= defaultProgress - 1 && defaultProgress + 1 >= getProgress())
            return;
        // Tag mode shows the bare number getProgress() + 13; normal mode shows a percentage
        // prefixed by a string resource.
        String progressText = isTag ? String.valueOf(13 + getProgress()) : getContext().getString(R.string.you_think__) + getProgress() + "%";
        progressTextPaint.getTextBounds(progressText, 0, progressText.length(), progressTextBounds);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        progressTextX = (int)(availableWidth * ((double)getProgress() / (double)getMax())) + getPaddingLeft();
        // Uses the same edge alignment as the lower label, with one extra pixel of margin on each
        // side.
        if (progressTextX < progressTextBounds.centerX() + 1) {
            progressTextPaint.setTextAlign(Paint.Align.LEFT);
            progressTextX = 0;
        }
        else if (progressTextX > getWidth() - 1 - progressTextBounds.centerX()) {
            progressTextPaint.setTextAlign(Paint.Align.RIGHT);
            progressTextX = getWidth();
        } else
            progressTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progressText, progressTextX, getHeight() / 2 - dip(14f), progressTextPaint);
    }

    public void progressTag(boolean flag) {
        // when set, only the progress value is drawn, with a larger text size
        isTag = flag;
        init();
    }

    /**
     * Also moves the thumb to the same value, so the upper label stays hidden until the thumb is
     * at least 2 away.
     */
    public void setDefaultProgress(int progress) {
        defaultProgress = progress;
        setProgress(progress);
    }
}
