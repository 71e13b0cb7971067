package com.zenrilor.messaging.firebase;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** A poll follow-up chat's message (push type 91) is fetched, decrypted and filed under the writer's chat number. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollChatMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aChatMessageLandsUnderTheChatNumber() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap buttonNegative", "wait 2000", "clock 2000", "server chat +12015550111 +12015550123 Thanks for answering my poll",
                        "push", "wait 2000", "clock 2000", "tap All"}));
        String screen = start.text();
        assertTrue(screen, screen.contains("+859101\n") && screen.contains("Thanks for answering my poll [Data Messaging]\n"));
    }
}
