package com.zenrilor.poll;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The creator's approved poll is listed in the polls tab; its results open, and from them each question's page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollResultTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aQuestionOfMyPollOpensFromItsResults() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"server moderator +12015550111", "server poll +12015550123 Lunch on Friday?", "server approve +12015550111",
                        "push", "wait 1000", "clock 1000", "tap POLLS", "wait 2000", "clock 2000", "tap tv_title", "wait 2000", "clock 2000"}));
        assertTrue(start.text().contains("Q1. Lunch on Friday?\nA1 - Yes\nA2 - No"));
        start.then("tap Q1. Lunch on Friday?", "wait 2000", "clock 2000");
        assertEquals(PollResultQuestionsPagerActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Q 1\nLunch on Friday?"));
    }
}
