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
import org.robolectric.shadows.ShadowToast;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A text sent without service fails: a toast and a notification say so, and the inbox's "delete failed" on its
 * thread removes only the failed text.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FailedSendTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aFailedTextIsToldAndDeleted() throws Exception {
        Backend.start();
        Context app = ApplicationProvider.getApplicationContext();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Are you coming tonight?", "wait 1000", "clock 1000",
                "tap All", "tap Are you coming tonight?", "clock 2000", "wait 1000", "radio off",
                "type messageEditText Yes, see you at eight", "tap sendButton", "wait 2000", "clock 2000"}));
        assertEquals(app.getString(com.zenrilor.messages.improved.R.string.toast_message_failure), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).size() > 0);
        start.then("back", "clock 1000", "press +12015550199", "menu menu_delete_failed", "tap buttonPositive", "wait 1000", "clock 1000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, null, null, null)) {
            assertEquals(1, sms.getCount());
            sms.moveToFirst();
            assertEquals("Are you coming tonight?", sms.getString(0));
        }
    }
}
