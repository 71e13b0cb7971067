package com.zenrilor.messaging.firebase;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A poll creator's chat request (push type 213) is notified, asked in the inbox, and the answer goes to the server; its end is told too. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRequestTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anApprovedRequestStartsTheChat() throws Exception {
        Backend.start();
        String request = "The creator of the poll \"Lunch on Friday?\" would like to chat with you for 2.0 credits per message.";
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap buttonNegative", "wait 1000", "clock 1000", "server discussion +12015550111 +12015550123 Lunch on Friday?",
                        "push", "wait 1000", "clock 1000", "notification " + request, "clock 3000", "wait 1000", "clock 1000"}));
        assertTrue(start.text().contains("Chat request\n" + request + "\n"));
        start.then("tap APPROVE", "wait 1000", "clock 1000");
        assertEquals("[active]", Peek.discussions("+12015550111").toString());
        // The creator ends it (push type 217): the user is told.
        start.then("server end +12015550111", "push", "wait 1000", "clock 1000",
                "notification The creator of the poll \"Lunch on Friday?\" ended the chat.", "clock 3000", "wait 1000", "clock 1000");
        assertTrue(start.text().contains("ended the chat.\n"));
    }
}
