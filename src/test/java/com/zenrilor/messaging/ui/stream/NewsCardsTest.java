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

    @Test
    public void aReceivedTextGetsANewsCard() throws Exception {
        Backend.start();
        Start start = Start.run(join(PIZZA_POLL, TO_MAIN,
                new String[]{"sms +12015550199 Any good pizza places nearby?", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON));
        String stream = start.text();
        assertTrue(stream, stream.contains("Any good pizza places nearby?\nBest pizza in town?\n"));
    }
}
