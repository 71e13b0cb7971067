package com.zenrilor.messaging.ui.messagelist;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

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

/** A thread tapped in the inbox opens with its texts as bubbles, the newest with its date and type. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageListActivityTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aThreadShowsItsTexts() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "sms +12015550199 Are you coming tonight?",
                "wait 1000", "clock 1000", "tap All", "tap Are you coming tonight?", "clock 2000", "wait 1000"}));
        assertEquals(MessageListActivity.class, start.top().getClass());
        String screen = start.text();
        assertTrue(screen, screen.contains("Hello there") && screen.contains("Are you coming tonight?") && screen.contains("Text message"));
    }
}
