package com.zenrilor.messaging.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.evernote.android.job.JobManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.jobs.NewMessagesCheckJob;
import com.zenrilor.messaging.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the launcher runs it: the splash opens the main screen after its delay, and on a
 * first run the main screen sends the person to the welcome pages.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @Test
    public void firstRunGoesFromSplashThroughMainToWelcome() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Thread.sleep(2000); // MessagingApp's own start threads (preferences, jobs)
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
            if (next.getComponent() != null && !next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
                Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                ShadowLooper.idleMainLooper();
            }
        }
        assertTrue(started.toString(), started.contains(WelcomeActivity.class.getName()));
    }

    @Test
    public void afterTheWelcomeMainAsksToBeTheDefaultAppAndSchedulesTheInboxCheck() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Thread.sleep(2000);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> started = new ArrayList<>();
        for (int i = 0; i < 50 && started.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next.getComponent().getClassName());
        }
        assertEquals(List.of(AskDefaultActivity.class.getName()), started);

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(JobManager.instance().getAllJobRequestsForTag(NewMessagesCheckJob.TAG).isEmpty());
    }
}
