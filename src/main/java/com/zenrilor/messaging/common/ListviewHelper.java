package com.zenrilor.messaging.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.ListView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.Units;

/**
 * Styles list views to the app theme.
 */
public class ListviewHelper {

    private static final int THUMB_WIDTH_DP = 4;

    /**
     * Gives the list a slim, rounded scrollbar thumb in the theme colour. Before Android 10 a
     * list has no way to take a thumb drawable and keeps the system one.
     */
    public static void applyCustomScrollbar(Context context, ListView listView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        int width = Units.dpToPx(context, THUMB_WIDTH_DP);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.RECTANGLE);
        thumb.setColor(ThemeManager.getColor());
        thumb.setCornerRadius(width / 2f);
        thumb.setSize(width, width);
        listView.setVerticalScrollbarThumbDrawable(thumb);
        listView.setVerticalScrollBarEnabled(true);
    }
}
