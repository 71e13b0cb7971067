package com.zenrilor.messaging.jobs;

import com.evernote.android.job.JobManager;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The location job for location-based polls: its switch is disabled in Settings, so the test begins behind it with the
 * opt-in set. With location granted, the inbox schedules the job, and its run six hours on caches the phone's position,
 * which Play services' fused location gives from the GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationSyncJobTest {

    @Test
    public void behindTheOptInTheJobCachesThePhonesPosition() throws Exception {
        CAPreferences.setBoolean(CAPreference.OPT_INTO_LOCATION_POLLING, true);
        Start.run(join(new String[]{"grant android.permission.ACCESS_FINE_LOCATION", "playservices", "location 40.7484 -73.9857"},
                TO_MAIN, new String[]{"clock 21600000", "clock 1000"}));
        assertFalse(JobManager.instance().getAllJobRequestsForTag("job_location_sync").isEmpty());
        assertEquals("40.7484", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_LATITUDE));
        assertEquals("-73.9857", CAPreferences.getString(CAPreference.USER_LAST_LOCATION_LONGITUDE));
    }
}
