package com.zenrilor.poll.views;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.PieChart;

/**
 * The pie chart of a poll question's answers (the "chart" view of fragment_question). The
 * question screen sets its data, legend and looks through the PieChart it extends.
 */
public class MyPieChart extends PieChart {

    public MyPieChart(Context context) {
        super(context);
    }

    /**
     * Used when the chart is inflated from a layout.
     */
    public MyPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
