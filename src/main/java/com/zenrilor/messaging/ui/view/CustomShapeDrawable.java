/*
 * Draws a Shape twice on the same canvas: first filled in one color, then outlined in another. The
 * outline is pulled inward by half the stroke width so that the stroke is not clipped at the
 * edges.
 */
package com.zenrilor.messaging.ui.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CustomShapeDrawable extends ShapeDrawable {

    private final Paint strokepaint;
    private final Paint fillpaint;
    private final int strokeWidth;

    public CustomShapeDrawable(Shape s, int fill, int stroke, int strokeWidth) {
        super(s);
        this.strokeWidth = strokeWidth;

        // The fill paint starts as a copy of the drawable's own paint and then takes the fill
        // color. The stroke paint below copies the fill paint and overrides its style, width and
        // color.
        fillpaint = new Paint(this.getPaint());
        fillpaint.setColor(fill);

        strokepaint = new Paint(fillpaint);
        strokepaint.setAntiAlias(true);
        strokepaint.setStyle(Paint.Style.STROKE);
        strokepaint.setStrokeWidth(strokeWidth);
        strokepaint.setColor(stroke);
        strokepaint.setShader(null); // cancel possible shader
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // The size is taken from the clip's right and bottom edges, which assumes the drawing area
        // starts at 0,0. The Paint passed in by ShapeDrawable is ignored.
        shape.resize(canvas.getClipBounds().right, canvas.getClipBounds().bottom);
        shape.draw(canvas, fillpaint);

        Matrix m = new Matrix();
        // Maps the full area onto a rectangle inset by half the stroke width. For example, a
        // stroke width of 4 on a 100×50 area maps it to (2,2,98,48). Integer division rounds odd
        // widths down, so a width of 5 gives an inset of 2.
        m.setRectToRect(new RectF(0, 0, canvas.getClipBounds().right, canvas.getClipBounds().bottom),
                new RectF(strokeWidth / 2, strokeWidth / 2, canvas.getClipBounds().right - strokeWidth / 2, canvas.getClipBounds().bottom - strokeWidth / 2), Matrix.ScaleToFit.FILL);
        canvas.concat(m);

        shape.draw(canvas, strokepaint);
    }
}
