package com.zenrilor.messaging.ui.messagelist;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A text another user sends in incognito mode is shown in the conversation as an incognito message. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncognitoMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anIncognitoTextIsLabelledSo() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "server incognito +12015550111 +12015550123 Are you there?",
                        "push", "wait 2000", "clock 2000", "tap All", "tap Bob", "wait 1000", "clock 2000"}));
        assertEquals(MessageListActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Are you there? \n"));
        assertTrue(start.text().contains("Incognito data message"));
    }
}
