// Stand-in for MPAndroidChart (not served here): told about the gestures made on a chart.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/**
 * Receives the start and end of each touch sequence and the gestures recognised in between.
 */
public interface OnChartGestureListener {

    void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture);

    void onChartLongPressed(MotionEvent me);

    void onChartDoubleTapped(MotionEvent me);

    void onChartSingleTapped(MotionEvent me);

    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /**
     * scaleX and scaleY are the factors of this step.
     */
    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /**
     * dX and dY are the pixels moved in this step.
     */
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
