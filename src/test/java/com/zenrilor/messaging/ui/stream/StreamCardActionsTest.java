package com.zenrilor.messaging.ui.stream;

import android.content.Intent;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import server.Peek;

import static com.zenrilor.messaging.ui.stream.StreamPollAnswerTest.streamWithPoll;
import static org.junit.Assert.assertEquals;

/** A stream card's choice that carries a link or a number answers the poll and opens the link or calls the number. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamCardActionsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aCardsChoiceOpensItsLinkOrCalls() throws Exception {
        Start start = streamWithPoll("server poll +12015550111 Best pizza in town? | urlto:https://pizza.example Order online | callto:+12015550100 Call the pizzeria");
        start.then("tap Order online", "wait 1000", "clock 1000");
        assertEquals("https://pizza.example", start.dialog().getDataString());
        assertEquals(List.of("+12015550123 urlto:https://pizza.example Order online"), Peek.answers());
        start.then("back", "tap Call the pizzeria", "wait 1000", "clock 1000");
        assertEquals(Intent.ACTION_CALL, start.dialog().getAction());
        assertEquals("tel:+12015550100", start.dialog().getDataString());
    }
}
