package com.zenrilor.messaging.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.PhoneNumberUtils;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With the stream on, a text and an MMS that arrive are stored in the app's own database as well, and notified. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingSmsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextLandsInTheAppDatabaseAndIsNotified() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"sms +12015550188 Are we still on for Friday?", "wait 1000", "clock 1000",
                "mms +12015550166 Photos from the trip", "wait 2000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        Long conversation = DataSource.INSTANCE.findConversationId(app, PhoneNumberUtils.clearFormatting("+12015550188"));
        assertNotNull(conversation);
        List<Message> stored = DataSource.INSTANCE.getMessages(app, conversation, 10);
        assertEquals("Are we still on for Friday?", stored.get(0).getData());
        assertEquals(Message.TYPE_RECEIVED, stored.get(0).getType());
        Message mms = DataSource.INSTANCE.getMessages(app, DataSource.INSTANCE.findConversationId(app, "+12015550166"), 10).get(0);
        assertEquals("Photos from the trip", mms.getData());
        assertEquals("mms", mms.getMessageType());
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(shown.toString(), shown.contains("Are we still on for Friday?") && shown.contains("Photos from the trip"));
    }
}
