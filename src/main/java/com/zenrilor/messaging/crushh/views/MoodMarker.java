/*
 * Chart marker that shows the x-axis label of the highlighted entry. It looks up the label by the
 * entry's x index in the list it was given, and hides the text when that label is null. It sits to
 * the right of the point unless it would pass contentRight, and is centered vertically on the
 * point.
 */
package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;

import java.util.List;

public class MoodMarker extends MarkerView {

    private TextView markerView;
    private List<String> xLabels;
    private float contentRight;

    public MoodMarker(Context context, int layoutResource, List<String> xLabels, float contentRight) {
        super(context, layoutResource);
        this.xLabels = xLabels;
        markerView = findViewById(R.id.markerText);
        this.contentRight = contentRight;
        markerView.setTextColor(ThemeManager.getTextOnColorSecondary());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The index is used directly with List.get, so an x index outside xLabels throws
        // IndexOutOfBoundsException.
        final String dateLabel = getDateLabel(e.getXIndex());
        if (dateLabel == null) {
            markerView.setVisibility(View.GONE);
        } else {
            markerView.setVisibility(View.VISIBLE);
            markerView.setText(dateLabel);
        }
    }

    private String getDateLabel(int index) {
        return xLabels.get(index);
    }

    @Override
    public int getXOffset(float xpos) {
        // place the marker-view left of the value when it would not fit on the right
        if (contentRight - xpos < getWidth()) {
            return -getWidth() - 5;
        } else {
            return 5;
        }
    }

    /**
     * Integer division rounds toward zero. For example, height 41 gives -20.
     */
    @Override
    public int getYOffset(float xpos) {
        // this will center the marker-view vertically on the selected value
        return -getHeight()/2;
    }
}
