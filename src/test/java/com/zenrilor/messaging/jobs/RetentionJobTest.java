package com.zenrilor.messaging.jobs;

import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The daily retention job, scheduled at the app's start: its first run records the launch, a run a week after it counts the 7-day retention. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetentionJobTest {

    @Test
    public void theFirstRunRecordsTheLaunchAndAWeekLaterTheRetention() throws Exception {
        Start start = Start.run(join(TO_MAIN, new String[]{"clock 86400000", "clock 1000"}));
        long first = CAPreferences.getLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH);
        assertTrue(first > 0);
        assertFalse(CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS));
        // The job measures the week on the wall clock, which the host's clock steps don't move: the launch is put eight days back.
        CAPreferences.setLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH, first - 8 * 86400000L);
        // The job library skips a periodic job that finished in the last seconds of real time.
        start.then("wait 2500", "clock 86400000", "clock 1000");
        assertTrue(CAPreferences.getBoolean(CAPreference.USER_RETENTION_7_DAYS));
    }
}
