package com.zenrilor.messaging.ui.conversationlist;

import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A text that arrives lands in Android's inbox, shows in the inbox list, and a tap opens its thread. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationListFragmentLegacyTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aReceivedTextIsListedAndOpensItsThread() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000",
                "tap All", "tap Hello there", "wait 1000", "clock 1000"}));
        try (Cursor inbox = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"address", "body"}, null, null, null)) {
            assertTrue(inbox.moveToFirst());
            assertEquals("Hello there", inbox.getString(1));
        }
        assertTrue(start.top() instanceof MessageListActivity);
    }
}
