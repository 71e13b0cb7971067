// Stand-in for MPAndroidChart (not served here): a chart that draws its values as bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws each entry as a bar from 0 to its value, centred on its x index, and marks highlighted
 * bars with an overlay.
 */
public class BarChart extends BarLineChartBase<BarData> {

    /** Share of an x step a bar fills. */
    private static final float BAR_WIDTH = 0.85f;

    private boolean mDrawValueAboveBar = true;
    private boolean mHighlightFullBarEnabled;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When on, value texts go above the bars, otherwise inside their tops.
     */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /**
     * When on, a highlighted bar's overlay covers the whole content height, not just the bar.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    @Override
    protected void calcXRange(int xValCount) {
        // Bars take a whole step each, so half a step is left at either end.
        mXChartMin = -0.5f;
        mDeltaX = Math.max(1f, xValCount);
    }

    private RectF barRect(Entry e) {
        float x = pixelX(e.getXIndex());
        float half = pixelsPerX() * BAR_WIDTH / 2f;
        float value = e.getVal() * mPhaseY;
        float y0 = pixelY(0f, mAxisLeft);
        float y1 = pixelY(value, mAxisLeft);
        return new RectF(x - half, Math.min(y0, y1), x + half, Math.max(y0, y1));
    }

    @Override
    protected void drawData(Canvas canvas) {
        Paint paint = mRenderer.getPaintRender();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            int count = visibleCount(set);
            for (int j = 0; j < count; j++) {
                paint.setColor(set.getColor(j));
                canvas.drawRect(barRect(set.getEntryForIndex(j)), paint);
            }
        }
    }

    @Override
    protected void drawHighlights(Canvas canvas) {
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setPathEffect(null);
        mLinePaint.setColor(HIGHLIGHT_COLOR);
        mLinePaint.setAlpha(120);
        for (Highlight h : mIndicesToHighlight) {
            BarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            BarEntry e = set.getEntryForXIndex(h.getXIndex());
            if (e == null) {
                continue;
            }
            RectF rect = barRect(e);
            if (mHighlightFullBarEnabled) {
                rect.top = mViewPortHandler.contentTop();
                rect.bottom = mViewPortHandler.contentBottom();
            }
            canvas.drawRect(rect, mLinePaint);
        }
        mLinePaint.setAlpha(255);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float gap = Utils.convertDpToPixel(4.5f);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            applyValueTextStyle(set);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            int count = visibleCount(set);
            for (int j = 0; j < count; j++) {
                BarEntry e = set.getEntryForIndex(j);
                RectF rect = barRect(e);
                if (!mViewPortHandler.isInBounds(rect.centerX(), mViewPortHandler.contentTop())) {
                    continue;
                }
                // The bar's end away from 0 is where its value text goes.
                boolean topIsEnd = (e.getVal() >= 0) != mAxisLeft.isInverted();
                float y;
                if (topIsEnd) {
                    y = mDrawValueAboveBar ? rect.top - gap - fm.descent : rect.top + gap - fm.ascent;
                } else {
                    y = mDrawValueAboveBar ? rect.bottom + gap - fm.ascent : rect.bottom - gap - fm.descent;
                }
                canvas.drawText(formatValue(set, e.getVal(), e, i), rect.centerX(), y, mTextPaint);
            }
        }
    }

    @Override
    protected float[] getMarkerPosition(Entry e, Highlight highlight) {
        RectF rect = barRect(e);
        boolean topIsEnd = (e.getVal() >= 0) != mAxisLeft.isInverted();
        return new float[]{rect.centerX(), topIsEnd ? rect.top : rect.bottom};
    }
}
