package com.zenrilor.messaging.firebase;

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

import java.util.ArrayList;
import java.util.List;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An internet message from another app user arrives by push: fetched, decrypted, filed in the inbox, notified and confirmed to the sender; taken back, it goes; given up on and sent as SMS instead, its internet copy goes. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingDataMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPushedMessageIsFetchedFiledAndConfirmed() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "server message +12015550111 +12015550123 Are you there?",
                        "push", "wait 2000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"address", "body"}, null, null, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals("+12015550111 Are you there? [Data Messaging]", sms.getString(0) + " " + sms.getString(1));
        }
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(shown.toString(), shown.contains("Are you there?"));
        assertEquals("[[1]]", Peek.receipts("+12015550111").toString());
        start.then("server remove +12015550111", "push", "wait 1000", "clock 1000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sms.getCount());
        }
        start.then("server message +12015550111 +12015550123 Still there?", "server fail +12015550111", "sms +12015550111 Still there?",
                "push", "wait 1000", "clock 1000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"body"}, null, null, null)) {
            assertEquals(1, sms.getCount());
            sms.moveToFirst();
            assertEquals("Still there?", sms.getString(0));
        }
        // The server may also have a text dropped by its words (type 51).
        start.then("push type=51 number=+12015550111 content=\"Still there?\"", "wait 1000", "clock 1000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sms.getCount());
        }
    }
}
