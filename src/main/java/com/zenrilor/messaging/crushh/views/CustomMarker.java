package com.zenrilor.messaging.crushh.views;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.models.GraphHistory;
import com.zenrilor.messaging.crushh.models.GraphHistoryRecord;

import java.util.List;
import java.util.Locale;

/**
 * Marker of the balance chart: the day of the highlighted point and that day's values for the
 * shown option, "me" and "them" side by side for the options counted per side. It sits centred
 * above the point, or below it when it would rise above the chart's content area.
 */
public class CustomMarker extends MarkerView {

    private final TextView markerView;
    private final GraphHistory data;
    private final List<String> xLabels;
    private final HistoryView.GraphOption option;
    private final float contentTop;

    public CustomMarker(Context context, int layoutResource, GraphHistory data, List<String> xLabels,
                        HistoryView.GraphOption option, float contentTop) {
        super(context, layoutResource);
        this.data = data;
        this.xLabels = xLabels;
        this.option = option;
        this.contentTop = contentTop;
        markerView = findViewById(R.id.markerText);
        markerView.setTextColor(ThemeManager.getTextOnColorSecondary());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's x index is the record's position, as HistoryView builds the line data.
        int index = e.getXIndex();
        String label = index >= 0 && index < xLabels.size() ? xLabels.get(index) : "";
        if (index < 0 || index >= data.size()) {
            markerView.setText(label);
            return;
        }
        markerView.setText(label + "\n" + describe(data.get(index)));
    }

    private String describe(GraphHistoryRecord record) {
        switch (option) {
            case engagement:
                return format(record.getEngagement());
            case interest:
                return format(record.getInterest());
            case textCount:
                return meThem(record.getTextCountMe(), record.getTextCountThem());
            case textLength:
                return meThem(record.getTextLengthMe(), record.getTextLengthThem());
            case emojiCount:
                return meThem(record.getEmojiCountMe(), record.getEmojiCountThem());
            case questionCount:
                return meThem(record.getQuestionCountMe(), record.getQuestionCountThem());
            case initiation:
                return meThem(record.getInitiationMe(), record.getInitiationThem());
            case responseTime:
                return meThem(record.getResponseScoreMe(), record.getResponseScoreThem());
            case balance:
            default:
                return format(record.getBalance());
        }
    }

    private String meThem(float me, float them) {
        return getContext().getString(R.string.me) + ": " + format(me) + "   "
                + getContext().getString(R.string.them) + ": " + format(them);
    }

    /**
     * Whole values without decimals ("12"), others with two ("1.25").
     */
    private static String format(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    @Override
    public int getXOffset(float xpos) {
        // centred horizontally on the point
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // Above the point, unless that would cross the top of the content area: e.g. a point at
        // y 60 with a 50 px marker and the content starting at 20 gets the marker below it.
        if (ypos - getHeight() - 5 < contentTop) {
            return 5;
        }
        return -getHeight() - 5;
    }
}
