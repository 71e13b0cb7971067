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

/** A poll creator hears how the respondent answered a chat request: approved (push type 214), ended (216), rejected (215). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAnswerTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theRespondentsAnswersAreTold() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap buttonNegative", "wait 1000", "clock 1000", "server discussion +12015550123 +12015550111 Lunch on Friday?",
                        "server decide +12015550111 recipient approve", "push", "wait 1000", "clock 1000"}));
        assertTrue(texts().contains("Respondent 1, a respondent of your poll \"Lunch on Friday?\", accepted your chat request."));
        start.then("server decide +12015550111 recipient end", "push", "wait 1000", "clock 1000", "notification was ended by Respondent 1",
                "clock 3000", "wait 1000", "clock 1000");
        assertTrue(start.text().contains("The chat about the poll \"Lunch on Friday?\" was ended by Respondent 1.\nGO TO POLLS\n"));
        start.then("server discussion +12015550123 +12015550111 Dinner on Saturday?", "server decide +12015550111 recipient reject", "push",
                "wait 1000", "clock 1000");
        assertTrue(texts().contains("The chat request about the poll \"Dinner on Saturday?\" was rejected by Respondent 1."));
    }

    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        Context app = ApplicationProvider.getApplicationContext();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
