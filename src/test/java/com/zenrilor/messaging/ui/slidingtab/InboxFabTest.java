package com.zenrilor.messaging.ui.slidingtab;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** The inbox's button starts a new message. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxFabTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theButtonOpensANewMessage() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"tap All", "tap fab", "clock 1000"}));
        assertEquals(CreateMessageActivity.class, start.top().getClass());
    }
}
