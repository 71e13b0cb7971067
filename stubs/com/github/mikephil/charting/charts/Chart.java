// Stand-in for MPAndroidChart (not served here): the base chart view.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws its data on a Canvas. It keeps the data, the highlighted values, the legend,
 * the description, the marker and the touch and selection listeners; subclasses work out the
 * content area, draw the data and find the value under a touch.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    /** Colour of highlight lines and overlays. */
    protected static final int HIGHLIGHT_COLOR = Color.rgb(255, 187, 115);

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final DataRenderer mRenderer = new DataRenderer();
    protected final Legend mLegend = new Legend();
    /** Text of values, labels, legend and description. */
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Grid, axis, highlight and legend-square strokes and fills. */
    protected final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Highlight[] mIndicesToHighlight;
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected float mExtraLeft;
    protected float mExtraTop;
    protected float mExtraRight;
    protected float mExtraBottom;
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.0");
    private ChartTouchListener mChartTouchListener;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private MarkerView mMarkerView;
    private boolean mDrawMarkerViews = true;
    private boolean mHighlightPerTapEnabled = true;
    private boolean mTouchEnabled = true;
    private String mDescription = "";
    private String mNoDataText = "No chart data available.";
    /** False until the offsets are worked out for the current data, which the next draw does. */
    private boolean mOffsetsCalculated;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mChartTouchListener = new ChartTouchListener(this);
        mTextPaint.setTextSize(Utils.convertDpToPixel(10f));
    }

    /**
     * Recomputes ranges and the content area after the data or the settings changed.
     */
    public abstract void notifyDataSetChanged();

    /**
     * Sets the content area inside the view from the offsets the chart parts need.
     */
    protected abstract void calculateOffsets();

    /**
     * The highlight for the value under (x, y), or null when there is none.
     */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /**
     * Screen position {x, y} of a highlighted entry, where its marker is drawn.
     */
    protected abstract float[] getMarkerPosition(Entry e, Highlight highlight);

    /**
     * Draws the data and the highlights.
     */
    protected abstract void drawChart(Canvas canvas);

    /**
     * Null clears the chart.
     */
    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        notifyDataSetChanged();
        // Legend settings made after this call still count: the offsets are worked out again
        // before the first draw.
        mOffsetsCalculated = false;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /**
     * Removes the data and the highlights.
     */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public int getXValCount() {
        return mData == null ? 0 : mData.getXValCount();
    }

    public float getYMin() {
        return mData == null ? 0f : mData.getYMin();
    }

    public float getYMax() {
        return mData == null ? 0f : mData.getYMax();
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Text drawn in the bottom right corner; empty draws none.
     */
    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    /**
     * Text shown while there is no data.
     */
    public void setNoDataText(String text) {
        mNoDataText = text == null ? "" : text;
    }

    /**
     * Extra space around the content, in dp.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = Utils.convertDpToPixel(left);
        mExtraTop = Utils.convertDpToPixel(top);
        mExtraRight = Utils.convertDpToPixel(right);
        mExtraBottom = Utils.convertDpToPixel(bottom);
        calculateOffsets();
    }

    public void setMarkerView(MarkerView markerView) {
        mMarkerView = markerView;
    }

    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTapEnabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /**
     * Highlights the given values without telling the selection listener; null clears.
     */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /**
     * Highlights the entry at xIndex of a data set and tells the selection listener. An index
     * outside the data clears the highlight.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (mData == null || xIndex < 0 || dataSetIndex < 0 || xIndex >= mData.getXValCount()
                || dataSetIndex >= mData.getDataSetCount()) {
            highlightValue(null, true);
        } else {
            highlightValue(new Highlight(xIndex, dataSetIndex), true);
        }
    }

    /**
     * Highlights one value (null or a value without entry clears), optionally telling the
     * selection listener.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high != null && mData != null) {
            e = mData.getEntryForHighlight(high);
        }
        if (e == null) {
            high = null;
            mIndicesToHighlight = null;
        } else {
            mIndicesToHighlight = new Highlight[]{high};
        }
        invalidate();
        if (callListener && mSelectionListener != null) {
            if (high == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high.getDataSetIndex(), high);
            }
        }
    }

    protected boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    /**
     * Draws the data from left to right over the given time.
     */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        mPhaseX = 0f;
        animator.start();
    }

    /**
     * Draws the data from left to right and grows the values from 0, each over its own time.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f);
        animatorY.setDuration(durationMillisY);
        animatorY.addUpdateListener(a -> {
            mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        mPhaseY = 0f;
        animatorY.start();
        animateX(durationMillisX);
    }

    /**
     * Stops the parent from taking over the touch stream, e.g. a scrolling list.
     */
    public void disableScroll() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Lets the parent take over the touch stream again.
     */
    public void enableScroll() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        return mChartTouchListener.onTouch(this, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
        notifyDataSetChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSetCount() == 0) {
            if (!mNoDataText.isEmpty()) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setColor(Color.rgb(247, 189, 51));
                mTextPaint.setTypeface(null);
                mTextPaint.setTextSize(Utils.convertDpToPixel(12f));
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        if (!mOffsetsCalculated) {
            calculateOffsets();
            mOffsetsCalculated = true;
        }
        drawChart(canvas);
        drawMarkers(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
    }

    /**
     * Value text for an entry: the data set's formatter, or one decimal by default.
     */
    protected String formatValue(DataSet<?> set, float value, Entry e, int dataSetIndex) {
        ValueFormatter formatter = set.getValueFormatter();
        return formatter != null
                ? formatter.getFormattedValue(value, e, dataSetIndex, mViewPortHandler)
                : mDefaultFormat.format(value);
    }

    protected void applyValueTextStyle(DataSet<?> set) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(null);
        mTextPaint.setTextSize(set.getValueTextSize());
        mTextPaint.setColor(set.getValueTextColor());
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarkerView == null || !mDrawMarkerViews || !valuesToHighlight()) {
            return;
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (Highlight h : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(h);
            if (e == null) {
                continue;
            }
            float[] pos = getMarkerPosition(e, h);
            if (!mViewPortHandler.isInBounds(pos[0], pos[1])) {
                continue;
            }
            mMarkerView.refreshContent(e, h);
            mMarkerView.measure(unspecified, unspecified);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
            mMarkerView.draw(canvas, pos[0], pos[1]);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription.isEmpty()) {
            return;
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setTypeface(null);
        mTextPaint.setTextSize(Utils.convertDpToPixel(8f));
        mTextPaint.setColor(Color.BLACK);
        float margin = Utils.convertDpToPixel(10f);
        canvas.drawText(mDescription, getWidth() - mViewPortHandler.offsetRight() - margin,
                getHeight() - mViewPortHandler.offsetBottom() - margin, mTextPaint);
    }

    // ---- legend ----

    /**
     * Labels and colours the legend shows: by default each data set with a non-empty label.
     */
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<?> set = mData.getDataSetByIndex(i);
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                labels.add(set.getLabel());
                colors.add(set.getColor());
            }
        }
    }

    private void applyLegendTextStyle() {
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTypeface(mLegend.getTypeface());
        mTextPaint.setTextSize(mLegend.getTextSize());
        mTextPaint.setColor(mLegend.getTextColor());
    }

    private float legendFormSize() {
        return Utils.convertDpToPixel(8f);
    }

    private float legendEntryWidth(String label) {
        return legendFormSize() + Utils.convertDpToPixel(5f) + mTextPaint.measureText(label);
    }

    /**
     * Splits the entries into lines: one line, or as many as needed to fit the chart width when
     * word wrap is on. Each line is {first index, end index}.
     */
    private List<int[]> legendLines(List<String> labels) {
        List<int[]> lines = new ArrayList<>();
        float maxWidth = getWidth() - 2 * Math.abs(mLegend.getXOffset());
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        int start = 0;
        float width = 0f;
        for (int i = 0; i < labels.size(); i++) {
            float w = legendEntryWidth(labels.get(i));
            float needed = i == start ? w : width + space + w;
            if (mLegend.isWordWrapEnabled() && i > start && needed > maxWidth) {
                lines.add(new int[]{start, i});
                start = i;
                width = w;
            } else {
                width = needed;
            }
        }
        if (start < labels.size()) {
            lines.add(new int[]{start, labels.size()});
        }
        return lines;
    }

    private float legendLineHeight() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return Math.max(fm.descent - fm.ascent, legendFormSize());
    }

    /**
     * Height the legend takes (without its y offset), at most maxSizePercent of the chart; 0 when
     * it is off or has no entries.
     */
    protected float legendHeight() {
        if (mData == null || !mLegend.isEnabled()) {
            return 0f;
        }
        List<String> labels = new ArrayList<>();
        collectLegendEntries(labels, new ArrayList<Integer>());
        if (labels.isEmpty()) {
            return 0f;
        }
        applyLegendTextStyle();
        int lineCount = legendLines(labels).size();
        float height = lineCount * legendLineHeight()
                + (lineCount - 1) * Utils.convertDpToPixel(mLegend.getYEntrySpace());
        return Math.min(height, getHeight() * mLegend.getMaxSizePercent());
    }

    /**
     * Space the legend takes at the top or bottom of the chart, offset included.
     */
    protected float legendSpace(Legend.LegendVerticalAlignment side) {
        float height = legendHeight();
        return height > 0f && mLegend.getVerticalAlignment() == side ? height + mLegend.getYOffset() : 0f;
    }

    private void drawLegend(Canvas canvas) {
        float height = legendHeight();
        if (height <= 0f) {
            return;
        }
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegendEntries(labels, colors);
        applyLegendTextStyle();
        List<int[]> lines = legendLines(labels);
        float lineHeight = legendLineHeight();
        float form = legendFormSize();
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        float top;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                top = mLegend.getYOffset();
                break;
            case CENTER:
                top = (getHeight() - height) / 2f;
                break;
            default:
                top = getHeight() - mLegend.getYOffset() - height;
                break;
        }
        canvas.save();
        canvas.clipRect(0f, top, getWidth(), top + height);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float y = top;
        for (int[] line : lines) {
            float lineWidth = 0f;
            for (int i = line[0]; i < line[1]; i++) {
                lineWidth += legendEntryWidth(labels.get(i)) + (i > line[0] ? space : 0f);
            }
            float x;
            switch (mLegend.getHorizontalAlignment()) {
                case CENTER:
                    x = (getWidth() - lineWidth) / 2f + mLegend.getXOffset();
                    break;
                case RIGHT:
                    x = getWidth() - mLegend.getXOffset() - lineWidth;
                    break;
                default:
                    x = mLegend.getXOffset();
                    break;
            }
            float centerY = y + lineHeight / 2f;
            for (int i = line[0]; i < line[1]; i++) {
                mLinePaint.setStyle(Paint.Style.FILL);
                mLinePaint.setPathEffect(null);
                mLinePaint.setColor(colors.get(i));
                canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, mLinePaint);
                float textX = x + form + Utils.convertDpToPixel(5f);
                canvas.drawText(labels.get(i), textX, centerY - (fm.ascent + fm.descent) / 2f, mTextPaint);
                x += legendEntryWidth(labels.get(i)) + space;
            }
            y += lineHeight + Utils.convertDpToPixel(mLegend.getYEntrySpace());
        }
        canvas.restore();
    }
}
