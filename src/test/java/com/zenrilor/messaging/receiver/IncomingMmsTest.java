package com.zenrilor.messaging.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

import java.util.List;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An MMS the carrier tells of is downloaded into Android's MMS inbox, notified, and shown in its thread with its type. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingMmsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anMmsIsDownloadedAndNotified() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"mms +12015550166 Photos from the trip", "wait 2000", "clock 1000",
                "wait 1000", "clock 1000", "tap All"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor inbox = app.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI, new String[]{"_id", "m_type"},
                null, null, null)) {
            assertEquals(1, inbox.getCount());
            inbox.moveToFirst();
            assertEquals(132, inbox.getInt(1)); // m-retrieve-conf: the whole MMS, not only its notice
            try (Cursor parts = app.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"text"},
                    "mid = ? AND ct = 'text/plain'", new String[]{inbox.getString(0)}, null)) {
                parts.moveToFirst();
                assertEquals("Photos from the trip", parts.getString(0));
            }
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Photos from the trip", shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        start.then("tap +12015550166", "clock 2000", "wait 1000");
        String thread = start.text();
        assertTrue(thread, thread.contains("Photos from the trip") && thread.contains("MMS"));
    }
}
