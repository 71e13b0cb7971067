/*
 * Keeps several charts zoomed and panned together. When the source chart is scaled or translated,
 * the scale and translation from its touch matrix are copied into every visible destination chart.
 * Single taps, double taps and long presses are forwarded to a separate touch-receiver chart.
 * Events are never forwarded when the source is itself the receiver, so a chart does not
 * re-dispatch its own event. Gesture start, end and fling are ignored.
 */
package com.zenrilor.messaging.crushh.utillities;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class CoupleChartGestureListener implements OnChartGestureListener {

    private Chart srcChart;
    /**
     * Must not be null, because syncCharts iterates it without a check.
     */
    private Chart[] dstCharts;
    private Chart touchReceiver;

    public CoupleChartGestureListener(Chart chart, Chart[] dstCharts, Chart touchReceiver) {
        this.srcChart = chart;
        this.dstCharts = dstCharts;
        this.touchReceiver = touchReceiver;
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        // Forwarding only happens when a receiver is set and differs from the source chart.
        if (touchReceiver != null && srcChart != touchReceiver) {
            touchReceiver.dispatchTouchEvent(me);
        }
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        if (touchReceiver != null && srcChart != touchReceiver) {
            touchReceiver.dispatchTouchEvent(me);
        }
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        if (touchReceiver != null && srcChart != touchReceiver) {
            touchReceiver.dispatchTouchEvent(me);
        }
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        syncCharts();
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        syncCharts();
    }

    public void syncCharts() {
        // Each array holds an Android 3x3 matrix flattened to nine values.
        float[] mMatrixValues = new float[9];
        float[] dstval = new float[9];
        // get src chart translation values
        Matrix srcMatrix = srcChart.getViewPortHandler().getMatrixTouch();
        srcMatrix.getValues(mMatrixValues);

        // apply scaling and position to the visible destination charts
        for (Chart chart : dstCharts) {
            // Hidden charts are skipped and keep their old viewport until a later sync while they
            // are visible.
            if (chart.getVisibility() == View.VISIBLE) {
                Matrix dstMatrix = chart.getViewPortHandler().getMatrixTouch();
                // The destination's own values are read first, so only the four scale and
                // translation entries change and the others are kept.
                dstMatrix.getValues(dstval);
                dstval[Matrix.MSCALE_X] = mMatrixValues[Matrix.MSCALE_X];
                dstval[Matrix.MTRANS_X] = mMatrixValues[Matrix.MTRANS_X];
                dstval[Matrix.MSCALE_Y] = mMatrixValues[Matrix.MSCALE_Y];
                dstval[Matrix.MTRANS_Y] = mMatrixValues[Matrix.MTRANS_Y];
                dstMatrix.setValues(dstval);
                // Passing true makes the chart library apply the new matrix and redraw the chart.
                chart.getViewPortHandler().refresh(dstMatrix, chart, true);
            }
        }
    }
}
