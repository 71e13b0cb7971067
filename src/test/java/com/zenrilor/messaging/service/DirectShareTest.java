package com.zenrilor.messaging.service;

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

/** A favourite contact is a direct-share target: sharing to it opens the chat with the shared text ready. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectShareTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aFavouriteOpensItsChatWithTheSharedText() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550111 starred"}, TO_MAIN,
                new String[]{"share Are you free tonight? / Bob", "clock 1000", "wait 1000", "clock 1000"}));
        assertEquals(MessageListActivity.class, start.top().getClass());
        assertTrue(start.text().startsWith("Bob\n+12015550111\n"));
        assertTrue(start.text().contains("Are you free tonight?"));
    }
}
