package com.zenrilor.personality;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Feedback typed in the inbox menu's feedback screen reaches the server, and the screen says so. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void feedbackIsSentFromTheInboxMenu() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, new String[]{"menu menu_feedback", "wait 1000", "clock 1000",
                "type feedbacktext The inbox is quick", "menu action_send", "wait 2000", "clock 2000"}));
        assertEquals(List.of("The inbox is quick"), server.Peek.feedback());
        assertTrue(start.text().contains("Thank you, your feedback was sent."));
    }
}
