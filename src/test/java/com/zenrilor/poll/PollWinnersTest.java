package com.zenrilor.poll;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** The creator of a closed contest is asked for its winners on the question's page, and the respondent of the chosen answer wins at the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollWinnersTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theCreatorPicksTheWinner() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"server moderator +12015550111", "server contest +12015550123 Lunch on Friday?", "server approve +12015550111",
                        "server answer +12015550111 Yes", "push", "wait 1000", "clock 1000", "tap POLLS", "wait 2000", "clock 2000",
                        "tap tv_title", "wait 2000", "clock 2000", "tap Q1. Lunch on Friday?", "wait 2000", "clock 2000",
                        "tap SET WINNERS", "clock 500"}));
        // A choice nobody voted for is refused with a toast.
        start.then("tap No", "clock 500");
        assertEquals("This option cannot be selected: it has no votes.", ShadowToast.getTextOfLatestToast());
        start.then("menu menu_mark_winner", "wait 2000", "clock 2000");
        assertEquals("[+12015550111]", Peek.winners().toString());
    }
}
