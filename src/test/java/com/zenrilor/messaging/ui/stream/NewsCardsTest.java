package com.zenrilor.messaging.ui.stream;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.PIZZA_POLL;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** The stream in view at the start loads, and a text with no cards yet gets one from the news feed about its words. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsCardsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    /** With the steps first before the start, another user's poll open at the server, then a text about it received with the stream on, then the steps after. */
    static Start newsStream(String[] first, String... after) throws Exception {
        Backend.start();
        return Start.run(join(first, PIZZA_POLL, TO_MAIN,
                new String[]{"sms +12015550199 Any good pizza places nearby?", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON, after));
    }

    @Test
    public void aReceivedTextGetsANewsCard() throws Exception {
        Start start = newsStream(new String[0]);
        String stream = start.text();
        assertTrue(stream, stream.contains("Any good pizza places nearby?\nBest pizza in town?\n"));
    }
}
