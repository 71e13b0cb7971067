package com.zenrilor.messaging.ui.stream;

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

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A contest not yet answered comes as a stream card whose choices answer it; when its creator picks the winners, the respondent hears the results. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamPollAnswerTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    /** Another user's poll opened at the server, then a text about it sent with the stream on, and the stream in view. */
    static Start streamWithPoll(String poll) throws Exception {
        Backend.start();
        return Start.run(join(new String[]{"server user +12015550111", "server moderator +12015550111", poll, "server approve +12015550111"}, TO_MAIN,
                new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Hello there", "clock 2000", "wait 1000", "type messageEditText Where is the best pizza?",
                        "tap sendButton", "wait 2000", "clock 2000", "wait 2000", "clock 1000", "back", "clock 1000", "tap STREAM",
                        "wait 1000", "clock 1000"}));
    }

    @Test
    public void aCardAnswersAContestAndItsWinnersAreHeard() throws Exception {
        Start start = streamWithPoll("server contest +12015550111 Best pizza in town?");
        start.then("tap Yes", "wait 2000", "clock 2000");
        assertEquals(List.of("+12015550123 Yes"), Peek.answers());
        start.then("server winners +12015550111 Yes", "push", "wait 1000", "clock 1000", "notification Poll results", "wait 1000", "clock 1000");
        assertEquals(List.of("+12015550123"), Peek.winners());
        assertTrue(start.text(), start.text().contains("Best pizza in town?\" has closed. See the results."));
    }
}
