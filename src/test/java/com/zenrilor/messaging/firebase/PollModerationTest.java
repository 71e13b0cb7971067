package com.zenrilor.messaging.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A moderator is told of a poll to review (push type 203); a creator is told the moderators' decision (204 approved, 205 rejected). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollModerationTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void moderationIsToldBothWays() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap buttonNegative", "wait 1000", "clock 1000", "server moderator +12015550123", "server moderator +12015550111",
                        "server poll +12015550111 Best pizza in town?", "push", "wait 1000", "clock 1000"}));
        List<String> titles = new ArrayList<>();
        Context app = ApplicationProvider.getApplicationContext();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(titles.toString(), titles.contains("A poll waits for moderation"));
        start.then("server poll +12015550123 Lunch on Friday?", "server approve +12015550111", "push", "wait 1000", "clock 1000",
                "notification Poll results", "clock 3000", "wait 1000", "clock 1000");
        assertTrue(start.text().contains("Poll results\nYour poll \"Lunch on Friday?\" was approved and is now open.\n"));
        start.then("tap OK", "server poll +12015550123 Dinner on Saturday?", "server reject +12015550111", "push", "wait 1000", "clock 1000",
                "notification Your poll was rejected", "clock 3000", "wait 1000", "clock 1000");
        assertTrue(start.text().contains("Your poll \"Dinner on Saturday?\" was rejected."));
    }
}
