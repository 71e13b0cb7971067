package com.zenrilor.poll;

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
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A moderator opens a poll waiting for moderation from the polls tab and approves it, which opens it at the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeratePollTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aModeratorApprovesAPoll() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"server moderator +12015550123", "server poll +12015550111 Best pizza in town?", "push", "wait 1000", "clock 1000",
                        "tap POLLS", "wait 2000", "clock 2000", "tap Best pizza in town?", "wait 2000", "clock 2000"}));
        assertTrue(start.text().contains("Accept\nTest\nReject\n"));
        start.then("tap Accept", "tap APPROVE", "wait 2000", "clock 2000");
        assertEquals("[open]", Peek.pollStates().toString());
    }
}
