// Stand-in for MPAndroidChart (not served here): turns touches on a chart into chart gestures.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Touch handling of a chart: taps highlight (a second tap on the same value clears it), drags pan
 * a bar/line chart (or highlight while it is not zoomed, if highlight-per-drag is on) and turn a
 * pie chart, pinches and double taps zoom a bar/line chart. Every step is reported to the chart's
 * OnChartGestureListener.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * The gesture a touch sequence performed last.
     */
    public enum ChartGesture {
        NONE,
        DRAG,
        PINCH_ZOOM,
        ROTATE,
        SINGLE_TAP,
        DOUBLE_TAP,
        LONG_PRESS,
        FLING
    }

    private final Chart<?> mChart;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private Highlight mLastHighlighted;
    private MotionEvent mCurrentEvent;

    public ChartTouchListener(Chart<?> chart) {
        mChart = chart;
        mGestureDetector = new GestureDetector(chart.getContext(), this);
        mScaleDetector = new ScaleGestureDetector(chart.getContext(), this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        mCurrentEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartGesture.NONE;
            if (l != null) {
                l.onChartGestureStart(event, mLastGesture);
            }
        }
        if (mChart instanceof BarLineChartBase) {
            mScaleDetector.onTouchEvent(event);
        }
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && l != null) {
            l.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mLastGesture = ChartGesture.SINGLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartSingleTapped(e);
        }
        if (mChart.isHighlightPerTapEnabled()) {
            Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
            if (h == null || h.equals(mLastHighlighted)) {
                mChart.highlightValue(null, true);
                mLastHighlighted = null;
            } else {
                mChart.highlightValue(h, true);
                mLastHighlighted = h;
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLastGesture = ChartGesture.DOUBLE_TAP;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartDoubleTapped(e);
        }
        if (mChart instanceof BarLineChartBase) {
            BarLineChartBase<?> chart = (BarLineChartBase<?>) mChart;
            if (chart.isDoubleTapToZoomEnabled()) {
                float scaleY = chart.isScaleYEnabled() ? 1.4f : 1f;
                chart.zoom(1.4f, scaleY, e.getX(), e.getY());
                if (l != null) {
                    l.onChartScale(e, 1.4f, scaleY);
                }
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mLastGesture = ChartGesture.LONG_PRESS;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartLongPressed(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastGesture = ChartGesture.FLING;
        OnChartGestureListener l = mChart.getOnChartGestureListener();
        if (l != null) {
            l.onChartFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mChart instanceof BarLineChartBase) {
            BarLineChartBase<?> chart = (BarLineChartBase<?>) mChart;
            ViewPortHandler vp = chart.getViewPortHandler();
            if (chart.isHighlightPerDragEnabled() && vp.isFullyZoomedOut()) {
                Highlight h = chart.getHighlightByTouchPoint(e2.getX(), e2.getY());
                if (h != null && !h.equals(mLastHighlighted)) {
                    chart.highlightValue(h, true);
                    mLastHighlighted = h;
                }
                return true;
            }
            chart.disableScroll();
            mLastGesture = ChartGesture.DRAG;
            Matrix matrix = vp.getMatrixTouch();
            matrix.postTranslate(-distanceX, -distanceY);
            vp.refresh(matrix, chart, true);
            OnChartGestureListener l = chart.getOnChartGestureListener();
            if (l != null) {
                l.onChartTranslate(e2, -distanceX, -distanceY);
            }
        } else if (mChart instanceof PieChart) {
            PieChart chart = (PieChart) mChart;
            if (chart.isRotationEnabled()) {
                mLastGesture = ChartGesture.ROTATE;
                float before = chart.getAngleForPoint(e2.getX() + distanceX, e2.getY() + distanceY);
                float after = chart.getAngleForPoint(e2.getX(), e2.getY());
                chart.setRotationAngle(chart.getRotationAngle() + after - before);
                chart.invalidate();
            }
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        BarLineChartBase<?> chart = (BarLineChartBase<?>) mChart;
        float scaleX = detector.getScaleFactor();
        float scaleY = chart.isScaleYEnabled() ? scaleX : 1f;
        chart.disableScroll();
        mLastGesture = ChartGesture.PINCH_ZOOM;
        chart.zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
        OnChartGestureListener l = chart.getOnChartGestureListener();
        if (l != null) {
            l.onChartScale(mCurrentEvent, scaleX, scaleY);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mChart.enableScroll();
    }
}
