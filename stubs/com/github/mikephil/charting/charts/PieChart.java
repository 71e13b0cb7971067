// Stand-in for MPAndroidChart (not served here): a chart that draws its values as pie slices.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Draws the data set's entries as slices of a circle, each the entry's share of the total, going
 * clockwise from the rotation angle. Value texts (optionally as percentages) and the x labels are
 * drawn on the slices; a highlighted slice moves outwards. The legend lists the x labels.
 */
public class PieChart extends Chart<PieData> {

    /** Hole radius in percent of the pie radius. */
    private static final float HOLE_RADIUS_PERCENT = 50f;

    private boolean mDrawSliceText = true;
    private boolean mDrawHole = true;
    private boolean mUsePercentValues;
    private boolean mRotationEnabled = true;
    private float mRotationAngle = 270f;
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether each slice shows its x label.
     */
    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    /**
     * Whether the centre is left empty (a ring).
     */
    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    /**
     * When on, values are shown (and formatted) as percent of the total.
     */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    /**
     * Whether dragging turns the pie.
     */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public float getRotationAngle() {
        return mRotationAngle;
    }

    /**
     * Angle in degrees (clockwise from 3 o'clock) the first slice starts at.
     */
    public void setRotationAngle(float angle) {
        mRotationAngle = ((angle % 360f) + 360f) % 360f;
    }

    /**
     * Angle in degrees (clockwise from 3 o'clock) of a screen point around the pie's centre.
     */
    public float getAngleForPoint(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - mCircleBox.centerY(), x - mCircleBox.centerX()));
        return (float) ((angle + 360.0) % 360.0);
    }

    @Override
    public void notifyDataSetChanged() {
        calculateOffsets();
    }

    @Override
    protected void calculateOffsets() {
        float minOffset = Utils.convertDpToPixel(15f);
        float top = mExtraTop;
        float bottom = mExtraBottom;
        if (mData != null) {
            top += legendSpace(Legend.LegendVerticalAlignment.TOP);
            bottom += legendSpace(Legend.LegendVerticalAlignment.BOTTOM);
        }
        mViewPortHandler.restrainViewPort(Math.max(minOffset, mExtraLeft), Math.max(minOffset, top),
                Math.max(minOffset, mExtraRight), Math.max(minOffset, bottom));
        float diameter = Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight());
        float cx = mViewPortHandler.getContentRect().centerX();
        float cy = mViewPortHandler.getContentRect().centerY();
        mCircleBox.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
    }

    private float radius() {
        PieDataSet set = mData.getDataSet();
        // Room is left for a highlighted slice to move out.
        return Math.max(0f, mCircleBox.width() / 2f - (set == null ? 0f : set.getSelectionShift()));
    }

    /**
     * Sweep in degrees of each slice, with the y animation applied.
     */
    private float[] drawAngles() {
        PieDataSet set = mData.getDataSet();
        float sum = set.getYValueSum();
        float[] angles = new float[set.getEntryCount()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = sum == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getVal()) / sum * 360f * mPhaseY;
        }
        return angles;
    }

    private boolean isHighlighted(Entry e) {
        if (!valuesToHighlight()) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if (h.getXIndex() == e.getXIndex() && h.getDataSetIndex() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance from the centre at which value texts and the marker sit.
     */
    private float valueRadius() {
        float r = radius();
        return mDrawHole ? r * (1f + HOLE_RADIUS_PERCENT / 100f) / 2f : r * 0.65f;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        if (set == null || set.getEntryCount() == 0) {
            return;
        }
        float r = radius();
        float cx = mCircleBox.centerX();
        float cy = mCircleBox.centerY();
        float[] angles = drawAngles();
        float gapAngle = r == 0f ? 0f : (float) Math.toDegrees(set.getSliceSpace() / r);
        Paint paint = mRenderer.getPaintRender();
        paint.setStyle(Paint.Style.FILL);
        float angle = mRotationAngle;
        for (int i = 0; i < angles.length; i++) {
            Entry e = set.getEntryForIndex(i);
            float sweep = angles[i];
            if (sweep > gapAngle) {
                float shift = set.isHighlightEnabled() && isHighlighted(e) ? set.getSelectionShift() : 0f;
                double mid = Math.toRadians(angle + sweep / 2f);
                float dx = (float) (Math.cos(mid) * shift);
                float dy = (float) (Math.sin(mid) * shift);
                RectF oval = new RectF(cx - r + dx, cy - r + dy, cx + r + dx, cy + r + dy);
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle + gapAngle / 2f, sweep - gapAngle, true, paint);
            }
            angle += sweep;
        }
        if (mDrawHole) {
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setPathEffect(null);
            mLinePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, r * HOLE_RADIUS_PERCENT / 100f, mLinePaint);
        }
        drawSliceTexts(canvas, set, angles);
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet set, float[] angles) {
        boolean drawValues = set.isDrawValuesEnabled();
        if (!drawValues && !mDrawSliceText) {
            return;
        }
        List<String> labels = mData.getXVals();
        float sum = set.getYValueSum();
        float textRadius = valueRadius();
        float cx = mCircleBox.centerX();
        float cy = mCircleBox.centerY();
        applyValueTextStyle(set);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float angle = mRotationAngle;
        for (int i = 0; i < angles.length; i++) {
            Entry e = set.getEntryForIndex(i);
            double mid = Math.toRadians(angle + angles[i] / 2f);
            float x = cx + (float) Math.cos(mid) * textRadius;
            float y = cy + (float) Math.sin(mid) * textRadius;
            float value = mUsePercentValues && sum != 0f ? Math.abs(e.getVal()) / sum * 100f : e.getVal();
            String label = mDrawSliceText && e.getXIndex() >= 0 && e.getXIndex() < labels.size()
                    ? labels.get(e.getXIndex()) : null;
            if (drawValues && label != null) {
                canvas.drawText(formatValue(set, value, e, 0), x, y, mTextPaint);
                canvas.drawText(label, x, y + lineHeight, mTextPaint);
            } else if (drawValues) {
                canvas.drawText(formatValue(set, value, e, 0), x, y - (fm.ascent + fm.descent) / 2f, mTextPaint);
            } else if (label != null) {
                canvas.drawText(label, x, y - (fm.ascent + fm.descent) / 2f, mTextPaint);
            }
            angle += angles[i];
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getDataSet() == null) {
            return null;
        }
        PieDataSet set = mData.getDataSet();
        float distance = (float) Math.hypot(x - mCircleBox.centerX(), y - mCircleBox.centerY());
        if (distance > radius() + set.getSelectionShift()
                || (mDrawHole && distance < radius() * HOLE_RADIUS_PERCENT / 100f)) {
            return null;
        }
        float angle = ((getAngleForPoint(x, y) - mRotationAngle) % 360f + 360f) % 360f;
        float[] angles = drawAngles();
        float start = 0f;
        for (int i = 0; i < angles.length; i++) {
            if (angle >= start && angle < start + angles[i]) {
                return new Highlight(set.getEntryForIndex(i).getXIndex(), 0);
            }
            start += angles[i];
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Entry e, Highlight highlight) {
        PieDataSet set = mData.getDataSet();
        float[] angles = drawAngles();
        float angle = mRotationAngle;
        for (int i = 0; i < angles.length; i++) {
            if (set.getEntryForIndex(i) == e) {
                double mid = Math.toRadians(angle + angles[i] / 2f);
                float r = valueRadius();
                return new float[]{mCircleBox.centerX() + (float) Math.cos(mid) * r,
                        mCircleBox.centerY() + (float) Math.sin(mid) * r};
            }
            angle += angles[i];
        }
        return new float[]{mCircleBox.centerX(), mCircleBox.centerY()};
    }

    /**
     * The legend lists each slice's x label in the slice's colour.
     */
    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        if (set == null) {
            return;
        }
        List<String> xVals = mData.getXVals();
        for (int i = 0; i < set.getEntryCount(); i++) {
            int xIndex = set.getEntryForIndex(i).getXIndex();
            if (xIndex >= 0 && xIndex < xVals.size()) {
                labels.add(xVals.get(xIndex));
                colors.add(set.getColor(i));
            }
        }
    }
}
