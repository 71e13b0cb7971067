// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import uk.co.deanwild.materialshowcaseview.target.Target;

/**
 * A circle centered on the target whose radius is half the target's larger side plus the padding,
 * so a round target (an avatar, a ball) sits exactly inside it.
 */
public class CircleShape implements Shape {

    private final Target target;
    private int padding;

    public CircleShape(Target target) {
        this.target = target;
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        Point center = target.getPoint();
        canvas.drawCircle(center.x, center.y, getRadius(), paint);
    }

    @Override
    public Rect getBounds() {
        Point center = target.getPoint();
        int radius = getRadius();
        return new Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
    }

    private int getRadius() {
        Rect bounds = target.getBounds();
        return Math.max(bounds.width(), bounds.height()) / 2 + padding;
    }
}
