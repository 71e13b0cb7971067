package com.zenrilor.messaging.ui.messagelist;

import android.app.AlarmManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A message's menu: a received text gets a reaction, and a scheduled reply is cancelled along with its alarm. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageActionsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextIsFlaggedAndAScheduledReplyCancelled() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Hello there", "clock 2000", "wait 1000",
                        "press Hello there", "clock 500", "tap Flag message", "clock 500", "tap like_view", "wait 1000", "clock 1000",
                        "type messageEditText It is noon", "tap advanced_button", "clock 1000",
                        "select relative_time_spinner 1 minute", "clock 500", "tap sendButton", "wait 2000", "clock 1000",
                        "press SMSBodyText", "clock 500", "tap Cancel scheduled message", "wait 1000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        List<String> texts = new ArrayList<>();
        for (Message message : DataSource.INSTANCE.getMessages(app, DataSource.INSTANCE.findConversationId(app, "+12015550199"), 10)) {
            texts.add(message.getData());
        }
        assertEquals("[\uD83D\uDEAB Scheduled message canceled, Hello there[Flag:1]]", texts.toString());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
