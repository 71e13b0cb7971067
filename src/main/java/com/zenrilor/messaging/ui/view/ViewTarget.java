package com.zenrilor.messaging.ui.view;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.target.Target;

/**
 * A showcase target on one view, located in the coordinates of the SimpleShowCaseView that
 * highlights it. The place is read again on every call, so a view that moves is followed. Until
 * the overlay is attached, the activity's window stands in as the reference.
 */
public class ViewTarget implements Target {

    private final View view;
    private final Activity activity;
    private final SimpleShowCaseView showCaseView;

    public ViewTarget(View view, Activity activity, SimpleShowCaseView showCaseView) {
        this.view = view;
        this.activity = activity;
        this.showCaseView = showCaseView;
    }

    @Override
    public Point getPoint() {
        Rect bounds = getBounds();
        return new Point(bounds.centerX(), bounds.centerY());
    }

    @Override
    public Rect getBounds() {
        int[] viewLocation = new int[2];
        int[] originLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        View origin = showCaseView.isAttachedToWindow()
                ? showCaseView : activity.getWindow().getDecorView();
        origin.getLocationInWindow(originLocation);
        int left = viewLocation[0] - originLocation[0];
        int top = viewLocation[1] - originLocation[1];
        return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
    }
}
