package com.zenrilor.messaging.ui.popup;

import android.view.View;

import com.zenrilor.R;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.AI_CONSENT;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rating reminder: a launch is counted by the conversation's ball, which shows only with the assistant on (its switch
 * is disabled in Settings, so the test begins behind it); the main screen asks for a rating a day after a counted launch,
 * and "Later" postpones it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaterTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aDayAfterALaunchCountedByTheBallTheMainScreenAsksForARatingAndLaterPostponesIt() throws Exception {
        Backend.start();
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        Start start = Start.run(join(new String[]{"contact Bob +12015550199", "sms +12015550199 Hello there"}, TO_MAIN, AI_CONSENT, SIGN_UP,
                STREAM_ON, new String[]{"tap All", "tap Hello there", "wait 1000", "clock 2000"}));
        assertEquals(View.VISIBLE, start.top().findViewById(R.id.new_mei_message_gif_view).getVisibility());
        start.then("tap new_mei_message_gif_view", "clock 1000");
        assertEquals(1, CAPreferences.getLong(CAPreference.RATER_LAUNCH_COUNT));
        // The reminder measures the day on the wall clock, which the host's clock steps don't move: the counted launch is put a day back.
        long counted = CAPreferences.getLong(CAPreference.RATER_DATE_FIRST_LAUNCH) - 86400000L;
        CAPreferences.setLong(CAPreference.RATER_DATE_FIRST_LAUNCH, counted);
        // The person leaves and opens the app again.
        start.then("back", "back", "activity com.zenrilor.messaging.ui.activities.SplashActivity", "clock 3000", "tap LATER");
        assertTrue(CAPreferences.getBoolean(CAPreference.RATER_ALREADY_SKIPPED_1ST_TIME));
        assertTrue(CAPreferences.getLong(CAPreference.RATER_DATE_FIRST_LAUNCH) > counted + 3 * 86400000L);
    }
}
