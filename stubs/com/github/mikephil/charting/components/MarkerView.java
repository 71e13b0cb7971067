// Stand-in for MPAndroidChart (not served here): a view drawn at the highlighted value.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Inflates a layout and is drawn by the chart (not added to it) at each highlighted value.
 * Subclasses fill it for the entry and say where it goes relative to the value's position.
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Called before each draw with the highlighted entry.
     */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /**
     * Horizontal shift from the value's x position to the marker's left edge.
     */
    public abstract int getXOffset(float xpos);

    /**
     * Vertical shift from the value's y position to the marker's top edge.
     */
    public abstract int getYOffset(float ypos);

    /**
     * Draws the marker for a value at (posx, posy), moved by the offsets.
     */
    public void draw(Canvas canvas, float posx, float posy) {
        float left = posx + getXOffset(posx);
        float top = posy + getYOffset(posy);
        canvas.save();
        canvas.translate(left, top);
        draw(canvas);
        canvas.restore();
    }
}
