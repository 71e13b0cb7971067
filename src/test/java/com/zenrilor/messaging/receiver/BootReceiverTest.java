package com.zenrilor.messaging.receiver;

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

import java.util.List;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** After the phone restarts, the unread texts' notification is shown again. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootReceiverTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void unreadTextsAreNotifiedAgainAfterARestart() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Did you get home?", "wait 1000", "clock 1000",
                "reboot", "wait 1000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Did you get home?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
