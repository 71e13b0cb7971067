package com.zenrilor.poll;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.poll.activities.PollListingActivity;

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

/** When the creator's contest closes, the inbox tells of it with a reminder to pick winners, and its button lists the creator's polls. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollListingTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aClosedPollLeadsToMyPolls() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"server moderator +12015550111", "server contest +12015550123 Lunch on Friday?", "server approve +12015550111",
                        "push", "wait 1000", "clock 1000", "notification Poll results", "clock 3000", "wait 1000", "clock 1000", "tap OK",
                        "server answer +12015550111 Yes", "push", "wait 1000", "clock 1000", "notification Poll closed", "clock 3000", "wait 1000", "clock 1000",
                        "back", "back", "notification Poll results", "clock 3000", "wait 1000", "clock 1000"}));
        assertTrue(start.text().contains("Remember to select the winners of your poll."));
        start.then("tap SEE RESULTS", "wait 2000", "clock 2000");
        assertEquals(PollListingActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Lunch on Friday?\nCreator"));
    }
}
