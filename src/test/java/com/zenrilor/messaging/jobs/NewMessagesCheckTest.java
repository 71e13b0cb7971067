package com.zenrilor.messaging.jobs;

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

import java.util.List;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A text that another default SMS app files in the inbox reaches the app's own database, once, at the next new-messages check (the inbox asking for the role meanwhile). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMessagesCheckTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextFiledByAnotherDefaultAppIsImported() throws Exception {
        Backend.start();
        // A real minute passes before the check: the app takes the same text within a minute of the wall clock (which the
        // clock steps don't move) as a second delivery, and would hide a second copy.
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"wait 1000", "clock 4000", "clock 1200000", "wait 1000", "clock 1000",
                "default com.example.sms", "tap All", "menu menu_settings", "back", "clock 1000"}));
        // Back in the inbox the app asks for the role again, and the request waits for the person's answer.
        assertEquals("android.app.role.action.REQUEST_ROLE", start.dialog().getAction());
        start.then("sms +12015550188 While you were away", "wait 1000", "clock 1000", "wait 61000", "clock 1200000", "wait 2000", "clock 1000");
        Context app = ApplicationProvider.getApplicationContext();
        Long conversation = DataSource.INSTANCE.findConversationId(app, PhoneNumberUtils.clearFormatting("+12015550188"));
        assertNotNull(conversation);
        List<Message> stored = DataSource.INSTANCE.getMessages(app, conversation, 10);
        assertEquals(1, stored.size());
        assertEquals("While you were away", stored.get(0).getData());
    }
}
