/*
 * Builds a slide transition that brings content in from the right edge. The status bar, navigation
 * bar and the activity's action bar container are excluded from the animation. The motion
 * decelerates and lasts the platform's short animation time.
 */
package com.zenrilor.messaging.utils.transitions;

import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;

public class TransitionHelper {

    public static Transition makeRightSlideTransition(CACompatActivity activity) {
        Slide slide = new Slide();
        slide.excludeTarget(android.R.id.navigationBarBackground, true);
        slide.excludeTarget(android.R.id.statusBarBackground, true);
        // The action bar container is looked up through the activity's decor view, so the
        // activity's window must already exist when this is called.
        slide.excludeTarget(activity.getWindow().getDecorView().findViewById(R.id.action_bar_container), true);
        slide.setSlideEdge(Gravity.RIGHT);
        slide.setInterpolator(new LinearOutSlowInInterpolator());
        // config_shortAnimTime is an integer resource in milliseconds, which is the unit
        // setDuration expects.
        slide.setDuration(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
        return slide;
    }

}
