package com.zenrilor.messaging.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A text from a thread blocked in the inbox is kept as seen and not notified. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockedSenderTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aBlockedSenderIsNotNotified() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Buy cheap watches", "wait 1000", "clock 1000",
                "tap All", "press +12015550199", "menu menu_block", "clock 1000",
                "sms +12015550199 Last chance for watches", "wait 1000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertFalse(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Last chance"));
        }
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"seen"},
                "body = ?", new String[]{"Last chance for watches"}, null)) {
            sms.moveToFirst();
            assertEquals(1, sms.getInt(0));
        }
    }
}
