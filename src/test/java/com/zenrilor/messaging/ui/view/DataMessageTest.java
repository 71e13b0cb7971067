package com.zenrilor.messaging.ui.view;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.receiver.ConfirmedMessageReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import server.Peek;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A text to a contact who has the app goes through the server, encrypted, and its sent copy waits for the receipt, which comes by push, as does the recipient's reaction. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextToAnAppUserGoesOverTheInternet() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "wait 1000", "clock 1000", "tap All",
                        "menu menu_settings", "tap General", "tap Delivery reports", "back", "back", "tap fab", "clock 1000",
                        "type compose_members +12015550111,", "clock 500", "type messageEditText Hi Bob", "wait 1000", "clock 1000",
                        "tap sendButton", "wait 3000", "clock 2000"}));
        List<String> atServer = Peek.sentBy("+1" + NUMBER);
        assertEquals(1, atServer.size());
        assertNotEquals("Hi Bob", atServer.get(0));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type", "body"}, null, null, null)) {
            assertEquals(1, sms.getCount());
            sms.moveToFirst();
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT + " Hi Bob [Data Messaging]", sms.getInt(0) + " " + sms.getString(1));
        }
        assertEquals(ConfirmedMessageReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        start.then("server receipt +12015550111", "push", "wait 2000", "clock 1000");
        assertEquals("[[2]]", Peek.receipts("+1" + NUMBER).toString());
        // With delivery reports on, the receipt marks the sent text delivered.
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"status"}, null, null, null)) {
            sms.moveToFirst();
            assertEquals(Telephony.Sms.STATUS_COMPLETE, sms.getInt(0));
        }
        start.then("server flag +12015550111", "push", "wait 2000", "clock 1000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, null, null, null)) {
            sms.moveToFirst();
            assertEquals("Hi Bob [Data Messaging][Flag:1]", sms.getString(0));
        }
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // A server that no longer knows the sender answers error 11: the app signs out, and the text goes as an SMS.
        start.then("server restart", "type messageEditText Hi again", "wait 1000", "clock 1000", "tap sendButton", "wait 3000", "clock 2000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type"}, "body = ?", new String[]{"Hi again"}, null)) {
            assertEquals(1, sms.getCount());
            sms.moveToFirst();
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, sms.getInt(0));
        }
    }
}
