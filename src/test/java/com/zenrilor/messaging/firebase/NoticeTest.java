package com.zenrilor.messaging.firebase;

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
import static org.junit.Assert.assertTrue;

/** The server's notice (push type 209) is notified and shown as a dialog in the inbox; an answer to feedback (type 200) shows when the inbox is back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aServerNoticeIsToldAndAnAnswerToFeedbackWaitsForTheInbox() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON));
        start.then("push type=209 header=\"Polls are back\" text=\"Answer a poll to earn credits.\"", "wait 1000", "clock 1000",
                "notification Answer a poll to earn credits.", "clock 3000", "wait 1000", "clock 1000");
        String screen = start.text();
        assertTrue(screen, screen.contains("Polls are back\nAnswer a poll to earn credits.\nOKAY"));
        // The team's answer to feedback (type 200) waits for the inbox's next return.
        start.then("tap OKAY", "push type=200 reply_text=\"It is fixed now.\"", "wait 1000", "clock 1000", "tap All", "menu menu_settings",
                "clock 1000", "back", "clock 3000", "wait 1000", "clock 1000");
        assertTrue(start.text().contains("Thanks for the feedback!\nIt is fixed now.\n"));
    }
}
