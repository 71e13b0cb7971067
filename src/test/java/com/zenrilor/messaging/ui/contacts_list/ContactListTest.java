package com.zenrilor.messaging.ui.contacts_list;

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

/** A thread's recipients screen adds people from the contact list, and the chat with all of them opens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anAddedContactJoinsTheChat() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"sms +12015550199 Hello there",
                "wait 1000", "clock 1000", "tap All", "tap Hello there", "clock 2000", "tap toolbar_title", "clock 1000", "tap add_contact",
                "clock 1000", "wait 1000", "clock 1000"}));
        assertEquals(ContactListActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Bob\n+12015550111\n"));
        start.then("tap Bob", "clock 500", "tap fab", "clock 1000", "wait 1000", "clock 1000");
        assertEquals(MessageListActivity.class, start.top().getClass());
        assertTrue(start.text().contains("+12015550199, Bob\n+12015550199, +12015550111\n"));
    }
}
