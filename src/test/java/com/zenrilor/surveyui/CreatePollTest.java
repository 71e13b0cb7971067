package com.zenrilor.surveyui;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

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

/**
 * Credits earned by answering a paid poll pay for a new poll, made page by page from My polls' button and sent from its summary.
 * Then a quiz's free-form correct answer shows again when its questions page is made anew.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePollTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPollIsCreatedWithEarnedCredits() throws Exception {
        Backend.start();
        // Bob's paid purchase of the credits his paid poll needs: the test's own call, as no step buys.
        server.Peek.register("+12015550111");
        server.Peek.buy("+12015550111", "mei100");
        Start start = Start.run(join(new String[]{"server moderator +12015550111",
                        "server paid +12015550111 Lunch on Friday?", "server approve +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"wait 1000", "clock 1000", "tap new_mei_message_gif_view", "wait 1000", "clock 1000", "tap Yes", "wait 2000", "clock 2000",
                        "server contest +12015550123 Picnic?", "server approve +12015550111", "push", "wait 1000", "clock 1000",
                        "notification Poll results", "clock 3000", "wait 1000", "clock 1000", "tap OK",
                        "server answer +12015550111 Yes", "push", "wait 1000", "clock 1000", "notification Poll closed", "clock 3000", "wait 1000", "clock 1000",
                        "back", "back", "notification Poll results", "clock 3000", "wait 1000", "clock 1000", "tap SEE RESULTS", "wait 2000", "clock 2000", "tap fab", "wait 2000", "clock 2000",
                        "tap mei_poll_radio_button", "tap next", "wait 1000", "clock 1000", "type input_title Dinner", "type questionText Where to eat?",
                        "tap freeformButton", "tap next", "wait 1000", "clock 1000", "tap pollProcessTypeOld", "tap next", "wait 1000", "clock 1000",
                        "tap next", "wait 1000", "clock 1000", "tap next", "wait 1000", "clock 1000", "tap pollLocationAll", "tap next", "wait 1000", "clock 1000",
                        "tap next", "wait 1000", "clock 1000", "tap next", "wait 2000", "clock 2000"}));
        assertTrue(start.text().contains("Dinner\nPoll\n1\n50\n1 hours\n1.0 credits\n50.0 credits"));
        start.then("tap submit_poll", "wait 3000", "clock 3000");
        assertEquals("Dinner pending_approval", server.Peek.pollStates(true).get(2));

        // Two pages on and back, the questions page is made again from the saved quiz: its free-form correct answer shows.
        start.then("tap fab", "wait 2000", "clock 2000", "tap mei_quiz_radio_button", "tap next", "wait 1000", "clock 1000",
                "type input_title Capitals", "type questionText Capital of France?", "tap freeformButton", "type text_correct_answer Paris",
                "tap next", "wait 1000", "clock 1000", "tap pollProcessTypeOld", "tap next", "wait 1000", "clock 1000", "back", "back", "clock 1000");
        assertTrue(start.text().contains("Paris"));
    }
}
