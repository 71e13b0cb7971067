// Stand-in for MPAndroidChart (not served here): shared base of line and bar charts.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart with an x axis of indexes and left/right value axes. It draws the grid, axis lines,
 * labels and limit lines around the data its subclass draws, and can be zoomed and panned through
 * the view port's touch matrix. Data is plotted against the left axis.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /** x value at the content's left edge (at scale 1) and the x span the content shows. */
    protected float mXChartMin;
    protected float mDeltaX = 1f;
    private final DecimalFormat mAxisFormat = new DecimalFormat("###,###,##0.##");
    private final List<Runnable> mPendingViewJobs = new ArrayList<>();
    private int mGridBackgroundColor;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mHighlightPerDragEnabled = true;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Kept as the colour of the area behind the grid; the grid background itself is only drawn
     * when switched on, which this chart is not.
     */
    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public int getGridBackgroundColor() {
        return mGridBackgroundColor;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return mHighlightPerDragEnabled;
    }

    // ---- ranges and offsets ----

    /**
     * Sets mXChartMin and mDeltaX for xValCount x values. Points sit on the content edges.
     */
    protected void calcXRange(int xValCount) {
        mXChartMin = 0f;
        mDeltaX = Math.max(1f, xValCount - 1);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData != null) {
            calcXRange(mData.getXValCount());
            mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
            mAxisRight.calculate(mData.getYMin(), mData.getYMax());
        }
        calculateOffsets();
    }

    @Override
    protected void calculateOffsets() {
        float left = mExtraLeft;
        float top = mExtraTop;
        float right = mExtraRight;
        float bottom = mExtraBottom;
        if (mData != null) {
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
                left += maxYLabelWidth(mAxisLeft) + mAxisLeft.getXOffset();
            }
            if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
                right += maxYLabelWidth(mAxisRight) + mAxisRight.getXOffset();
            }
            if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
                float labelSpace = xLabelBox()[1] + mXAxis.getYOffset();
                if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                    bottom += labelSpace;
                } else {
                    top += labelSpace;
                }
            }
            top += legendSpace(Legend.LegendVerticalAlignment.TOP);
            bottom += legendSpace(Legend.LegendVerticalAlignment.BOTTOM);
        }
        float minOffset = Utils.convertDpToPixel(15f);
        mViewPortHandler.restrainViewPort(Math.max(minOffset, left), Math.max(minOffset, top),
                Math.max(minOffset, right), Math.max(minOffset, bottom));
        mViewPortHandler.refresh(mViewPortHandler.getMatrixTouch(), this, false);
    }

    /**
     * Recomputes the offsets the chart parts need.
     */
    public void resetViewPortOffsets() {
        calculateOffsets();
        invalidate();
    }

    // ---- value <-> pixel ----

    /**
     * Screen x of an x value, with zoom and pan applied.
     */
    protected float pixelX(float x) {
        return mViewPortHandler.contentLeft()
                + (x - mXChartMin) / mDeltaX * mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX()
                + mViewPortHandler.getTransX();
    }

    /**
     * Share (0 top, 1 bottom) of the unzoomed content height a value of the axis sits at.
     */
    private float yFraction(float y, YAxis axis) {
        float range = axis.getAxisRange() == 0f ? 1f : axis.getAxisRange();
        return axis.isInverted()
                ? (y - axis.getAxisMinimum()) / range
                : (axis.getAxisMaximum() - y) / range;
    }

    /**
     * Screen y of a value of the axis, with zoom and pan applied.
     */
    protected float pixelY(float y, YAxis axis) {
        return mViewPortHandler.contentTop()
                + yFraction(y, axis) * mViewPortHandler.contentHeight() * mViewPortHandler.getScaleY()
                + mViewPortHandler.getTransY();
    }

    /**
     * Width on screen of one x step.
     */
    protected float pixelsPerX() {
        return mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX() / mDeltaX;
    }

    /**
     * The x index under a screen x, limited to the data.
     */
    protected int xIndexAt(float px) {
        float x = mXChartMin + (px - mViewPortHandler.contentLeft() - mViewPortHandler.getTransX()) / pixelsPerX();
        int index = Math.round(x);
        return Math.max(0, Math.min(mData.getXValCount() - 1, index));
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getXValCount() == 0) {
            return null;
        }
        int xIndex = xIndexAt(x);
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            Entry e = mData.getDataSetByIndex(i).getEntryForXIndex(xIndex);
            if (e == null) {
                continue;
            }
            float distance = Math.abs(pixelY(e.getVal(), mAxisLeft) - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best < 0 ? null : new Highlight(xIndex, best);
    }

    @Override
    protected float[] getMarkerPosition(Entry e, Highlight highlight) {
        return new float[]{pixelX(e.getXIndex()), pixelY(e.getVal() * mPhaseY, mAxisLeft)};
    }

    // ---- zoom and pan ----

    /**
     * Zooms by the factors around the screen point (x, y).
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
        matrix.postScale(scaleX, scaleY, x - mViewPortHandler.contentLeft(), y - mViewPortHandler.contentTop());
        mViewPortHandler.refresh(matrix, this, true);
    }

    /**
     * Shows all data again.
     */
    public void fitScreen() {
        mViewPortHandler.refresh(mViewPortHandler.fitScreen(), this, false);
        calculateOffsets();
        postInvalidate();
    }

    /**
     * Limits zooming so that between minXRange and maxXRange x steps are visible.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        mViewPortHandler.setMinMaxScaleX(mDeltaX / maxXRange, mDeltaX / minXRange);
        invalidate();
    }

    /**
     * Pans so the x index is at the content's left edge (as far as the data allows).
     */
    public void moveViewToX(final float xIndex) {
        runWhenSized(() -> {
            Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
            float[] values = new float[9];
            matrix.getValues(values);
            values[Matrix.MTRANS_X] = -(xIndex - mXChartMin) * pixelsPerX();
            matrix.setValues(values);
            mViewPortHandler.refresh(matrix, this, true);
        });
    }

    /**
     * Pans, animated over the duration, so the x index and the value of the axis are centred.
     */
    public void moveViewToAnimated(final float xIndex, final float yValue, final YAxis.AxisDependency axis, final long duration) {
        runWhenSized(() -> {
            YAxis yAxis = axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
            final float startX = mViewPortHandler.getTransX();
            final float startY = mViewPortHandler.getTransY();
            final float endX = -((xIndex - mXChartMin) * pixelsPerX() - mViewPortHandler.contentWidth() / 2f);
            final float endY = -(yFraction(yValue, yAxis) * mViewPortHandler.contentHeight()
                    * mViewPortHandler.getScaleY() - mViewPortHandler.contentHeight() / 2f);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            animator.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
                float[] values = new float[9];
                matrix.getValues(values);
                values[Matrix.MTRANS_X] = startX + (endX - startX) * f;
                values[Matrix.MTRANS_Y] = startY + (endY - startY) * f;
                matrix.setValues(values);
                mViewPortHandler.refresh(matrix, this, true);
            });
            animator.start();
        });
    }

    /**
     * Runs the view change now, or once the chart has its size.
     */
    private void runWhenSized(Runnable job) {
        if (mViewPortHandler.hasChartDimens()) {
            job.run();
        } else {
            mPendingViewJobs.add(job);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mViewPortHandler.hasChartDimens()) {
            List<Runnable> jobs = new ArrayList<>(mPendingViewJobs);
            mPendingViewJobs.clear();
            for (Runnable job : jobs) {
                job.run();
            }
        }
    }

    // ---- drawing ----

    /**
     * Draws the data sets inside the content area.
     */
    protected abstract void drawData(Canvas canvas);

    /**
     * Draws the highlighted values inside the content area.
     */
    protected abstract void drawHighlights(Canvas canvas);

    /**
     * Draws the value texts.
     */
    protected abstract void drawValues(Canvas canvas);

    @Override
    protected void drawChart(Canvas canvas) {
        canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        drawGrid(canvas);
        drawLimitLines(canvas);
        drawData(canvas);
        if (valuesToHighlight()) {
            drawHighlights(canvas);
        }
        canvas.restore();
        drawAxisLines(canvas);
        drawYLabels(canvas, mAxisLeft);
        drawYLabels(canvas, mAxisRight);
        drawXLabels(canvas);
        drawValues(canvas);
    }

    private void applyAxisTextStyle(AxisBase axis, Paint.Align align) {
        mTextPaint.setTextAlign(align);
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setTextSize(axis.getTextSize());
        mTextPaint.setColor(axis.getTextColor());
    }

    private float yLabelValue(YAxis axis, int i) {
        return axis.getAxisMinimum() + i * (axis.getAxisMaximum() - axis.getAxisMinimum()) / (axis.getLabelCount() - 1);
    }

    private float maxYLabelWidth(YAxis axis) {
        applyAxisTextStyle(axis, Paint.Align.LEFT);
        float max = 0f;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            max = Math.max(max, mTextPaint.measureText(mAxisFormat.format(yLabelValue(axis, i))));
        }
        return max;
    }

    /**
     * {width, height} of the box the widest x label takes once turned by the rotation angle.
     */
    private float[] xLabelBox() {
        applyAxisTextStyle(mXAxis, Paint.Align.CENTER);
        float width = 0f;
        for (String label : mData.getXVals()) {
            width = Math.max(width, mTextPaint.measureText(label));
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float height = fm.descent - fm.ascent;
        double angle = Math.toRadians(mXAxis.getLabelRotationAngle());
        float boxWidth = (float) (Math.abs(width * Math.cos(angle)) + Math.abs(height * Math.sin(angle)));
        float boxHeight = (float) (Math.abs(width * Math.sin(angle)) + Math.abs(height * Math.cos(angle)));
        return new float[]{boxWidth, boxHeight};
    }

    /**
     * Every how many x indexes a label (and x grid line) is drawn, so labels do not overlap.
     */
    private int xLabelStep() {
        float needed = xLabelBox()[0] + Utils.convertDpToPixel(4f);
        float perX = pixelsPerX();
        return perX <= 0f ? 1 : Math.max(1, (int) Math.ceil(needed / perX));
    }

    private void drawGrid(Canvas canvas) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setPathEffect(null);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(mXAxis.getGridColor());
            int step = xLabelStep();
            for (int i = 0; i < mData.getXValCount(); i += step) {
                float x = pixelX(i);
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
                continue;
            }
            mLinePaint.setColor(axis.getGridColor());
            for (int i = 0; i < axis.getLabelCount(); i++) {
                float y = pixelY(yLabelValue(axis, i), axis);
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            for (LimitLine line : axis.getLimitLines()) {
                if (!line.isEnabled()) {
                    continue;
                }
                mLinePaint.setColor(line.getLineColor());
                mLinePaint.setStrokeWidth(line.getLineWidth());
                mLinePaint.setPathEffect(line.getDashPathEffect());
                float y = pixelY(line.getLimit(), axis);
                Path path = new Path();
                path.moveTo(mViewPortHandler.contentLeft(), y);
                path.lineTo(mViewPortHandler.contentRight(), y);
                canvas.drawPath(path, mLinePaint);
            }
        }
        mLinePaint.setPathEffect(null);
    }

    private void drawAxisLines(Canvas canvas) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setPathEffect(null);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getGridColor());
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisLeft.getGridColor());
            float x = mViewPortHandler.contentLeft();
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisRight.getGridColor());
            float x = mViewPortHandler.contentRight();
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        boolean left = axis == mAxisLeft;
        applyAxisTextStyle(axis, left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float x = left ? mViewPortHandler.contentLeft() - axis.getXOffset()
                : mViewPortHandler.contentRight() + axis.getXOffset();
        for (int i = 0; i < axis.getLabelCount(); i++) {
            float value = yLabelValue(axis, i);
            float y = pixelY(value, axis);
            if (y < mViewPortHandler.contentTop() - 1f || y > mViewPortHandler.contentBottom() + 1f) {
                continue;
            }
            canvas.drawText(mAxisFormat.format(value), x, y - (fm.ascent + fm.descent) / 2f, mTextPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        float boxHeight = xLabelBox()[1];
        int step = xLabelStep();
        applyAxisTextStyle(mXAxis, Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float centerY = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mViewPortHandler.contentBottom() + mXAxis.getYOffset() + boxHeight / 2f
                : mViewPortHandler.contentTop() - mXAxis.getYOffset() - boxHeight / 2f;
        List<String> labels = mData.getXVals();
        for (int i = 0; i < labels.size(); i += step) {
            float x = pixelX(i);
            if (x < mViewPortHandler.contentLeft() - 1f || x > mViewPortHandler.contentRight() + 1f) {
                continue;
            }
            canvas.save();
            canvas.rotate(mXAxis.getLabelRotationAngle(), x, centerY);
            canvas.drawText(labels.get(i), x, centerY - (fm.ascent + fm.descent) / 2f, mTextPaint);
            canvas.restore();
        }
    }

    /**
     * How many entries of a set the x animation currently shows.
     */
    protected int visibleCount(DataSet<?> set) {
        return Math.min(set.getEntryCount(), (int) Math.ceil(set.getEntryCount() * mPhaseX));
    }
}
