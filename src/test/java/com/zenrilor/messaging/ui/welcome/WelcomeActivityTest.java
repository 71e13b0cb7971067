package com.zenrilor.messaging.ui.welcome;

import android.app.Activity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrilor.R;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.common.CAPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding: the welcome pages, paged by their button, end with RESULT_OK and are then seen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WelcomeActivityTest {

    @Test
    public void theButtonPagesToDoneThenFinishesAndMarksTheWelcomeSeen() throws Exception {
        Thread.sleep(2000); // MessagingApp's own start threads (preferences, theme)
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        TextView button = welcome.findViewById(R.id.welcome_skip);

        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) welcome.findViewById(R.id.welcome_pager)).getCurrentItem());
        assertEquals(welcome.getString(R.string.done), button.getText().toString());
        assertFalse(welcome.isFinishing());

        button.performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        controller.pause().stop();
        assertTrue(CAPreferences.getBoolean(CAPreference.WELCOME_SEEN));
    }
}
