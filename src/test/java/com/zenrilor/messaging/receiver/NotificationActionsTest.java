package com.zenrilor.messaging.receiver;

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
import static org.robolectric.Shadows.shadowOf;

/**
 * The notifications' buttons: "Mark read" reads a thread, a swipe marks it seen, and a failed text's
 * "Resend" sends it again while its "Delete" removes it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationActionsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void notificationButtonsActOnTheirMessages() throws Exception {
        Backend.start();
        Context app = ApplicationProvider.getApplicationContext();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Lunch at noon?", "wait 1000", "clock 1000",
                "sms +12015550177 Call me back", "wait 1000", "clock 1000",
                "notification Lunch at noon? / Mark read", "wait 1000", "clock 1000",
                "swipe Call me back", "wait 1000", "clock 1000"}));
        assertEquals("1 1", state(app, "Lunch at noon?"));
        assertEquals("0 1", state(app, "Call me back"));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        start.then("tap All", "tap Call me back", "clock 2000", "wait 1000", "radio off",
                "type messageEditText On my way", "tap sendButton", "wait 2000", "clock 2000", "radio on",
                "notification On my way / Resend", "wait 2000", "clock 2000",
                "radio off", "type messageEditText Running late", "tap sendButton", "wait 2000", "clock 2000",
                "notification Running late / Delete", "wait 2000", "clock 2000");
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, type(app, "On my way"));
        assertEquals(-1, type(app, "Running late"));
    }

    /** Read and seen of the received text with this body. */
    private static String state(Context app, String body) {
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"read", "seen"},
                "body = ?", new String[]{body}, null)) {
            sms.moveToFirst();
            return sms.getInt(0) + " " + sms.getInt(1);
        }
    }

    private static int type(Context app, String body) {
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type"},
                "body = ?", new String[]{body}, null)) {
            return sms.moveToFirst() ? sms.getInt(0) : -1;
        }
    }
}
