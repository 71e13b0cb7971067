package com.zenrilor.messaging.ui.popup;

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
import org.robolectric.shadows.ShadowSystem;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** The rating reminder: shown by the main screen a day after a counted launch, postponed by "Later". */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaterTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aDayAfterACountedLaunchTheMainScreenAsksForARatingAndLaterPostponesIt() throws Exception {
        Backend.start();
        long now = ShadowSystem.currentTimeMillis();
        CAPreferences.setLong(CAPreference.RATER_LAUNCH_COUNT, 1);
        CAPreferences.setLong(CAPreference.RATER_DATE_FIRST_LAUNCH, now);
        // A launch counted today; the person leaves and opens the app again a day later.
        Start.run(join(TO_MAIN, new String[]{"back", "clock 86400000",
                "activity com.zenrilor.messaging.ui.activities.SplashActivity", "clock 3000", "tap LATER"}));
        assertTrue(CAPreferences.getBoolean(CAPreference.RATER_ALREADY_SKIPPED_1ST_TIME));
        assertTrue(CAPreferences.getLong(CAPreference.RATER_DATE_FIRST_LAUNCH) > now + 2 * 24 * 60 * 60 * 1000L);
    }
}
