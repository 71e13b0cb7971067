package com.zenrilor.messaging.crushh.services;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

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

import server.Peek;

import java.util.List;

import static com.zenrilor.host.Steps.AI_CONSENT;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The uploads behind the assistant switch (disabled in Settings, so the test sets it): the history uploaded after sign-up
 * makes the server push an alert (type 202), which the app fetches, stores and shows on the ball's card; a chat imported
 * from WhatsApp queues the upload of that contact's messages (UploadAndStatsService, job id 1), which runs at once, and the
 * retention job scheduled at the start still runs a day on. That contact's alerts, asked for from his avatar, show on the
 * card of his thread, above its messages, and are answered there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantUploadTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anAlertIsShownAndAContactsUploadRunsBesideTheRetentionJob() throws Exception {
        Backend.start();
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        Start start = Start.run(join(new String[]{"contact Bob +12015550199", "sms +12015550199 Hello there", "sms +12015550199 Lunch was great",
                "sms +12015550199 Are you free tomorrow?", "sms +12015550199 I love that place", "sms +12015550199 See you soon"},
                TO_MAIN, AI_CONSENT, SIGN_UP, new String[]{"tap AGREE", "wait 2000", "clock 2000", "push", "wait 1000", "clock 1000",
                "tap new_mei_message_gif_view", "wait 1000", "clock 1000"}));
        assertTrue(start.text(), start.text().contains("You talked most with Bob this week (5 messages). Are they on your mind?"));
        // The card stands above the conversation lists, not under them.
        assertCardAbove(start.top(), R.id.viewpager);
        start.then("share chat +12015550199 12/14/26, 9:05 PM - Bob: Are we still on for lunch?", "wait 1000", "clock 1000",
                "tap buttonPositive", "wait 2000", "clock 2000");
        assertTrue(Peek.uploaded("+12015550123").contains("Are we still on for lunch?"));
        start.then("clock 86400000", "clock 1000");
        assertTrue(CAPreferences.getLong(CAPreference.USER_RETENTION_DATE_FIRST_LAUNCH) > 0);

        // With the stream on, Bob's alerts (held back a few hours) fetched by his thread: "Tell me something" on his avatar
        // lets one out and opens his thread of Android's store, which shows it on its card above the messages.
        start.then("back", "clock 1000", "tap enable_button", "wait 3000", "clock 3000", "back",
                "activity com.zenrilor.messaging.ui.activities.SplashActivity", "clock 3000", "wait 1000", "clock 1000",
                "tap All", "tap Bob", "clock 2000", "wait 1000", "back", "clock 1000",
                "tap avatar_view", "clock 3000", "tap FloatingActionButton@2", "wait 2000", "clock 1000");
        String bob = "Bob writes to you more than you write back (6 to 0). Do they want more of your time?";
        assertEquals(bob, ((TextView) start.top().findViewById(R.id.tv_alert)).getText().toString());
        assertCardAbove(start.top(), R.id.conversation);
        // The app database's thread shows it too, on the card its ball opens, above the messages.
        start.then("back", "clock 1000", "tap Bob", "clock 2000", "wait 1000", "tap new_mei_message_gif_view", "clock 1000");
        assertEquals(bob, ((TextView) start.top().findViewById(R.id.tv_alert)).getText().toString());
        assertCardAbove(start.top(), R.id.conversation);
        // Answered on the thread that "Tell me something" opens.
        start.then("back", "clock 1000", "tap avatar_view", "clock 3000", "tap FloatingActionButton@2", "wait 2000", "clock 1000",
                "tap Agree", "wait 1000", "clock 1000");
        assertEquals(List.of(bob + " True"), Peek.answered("+12015550123"));
    }

    private static void assertCardAbove(Activity activity, int list) {
        int[] card = new int[2], below = new int[2];
        View alert = activity.findViewById(R.id.alert_layout);
        alert.getLocationOnScreen(card);
        activity.findViewById(list).getLocationOnScreen(below);
        assertTrue(alert.isShown() && below[1] >= card[1] + alert.getHeight());
    }
}
