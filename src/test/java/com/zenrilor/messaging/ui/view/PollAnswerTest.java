package com.zenrilor.messaging.ui.view;

import android.app.Activity;
import android.view.View;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Another user's open poll reaches the inbox's poll card, the ball shows it, and a choice tapped is the answer the server records. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollAnswerTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPollFromTheServerIsAnsweredFromTheInbox() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"server moderator +12015550111", "server poll +12015550111 Lunch on Friday?", "server approve +12015550111"},
                STREAM_ON, new String[]{"wait 1000", "clock 1000", "tap new_mei_message_gif_view", "wait 1000", "clock 1000"}));
        assertTrue(start.text().contains("Lunch on Friday?\n1/1"));
        // The card lies between the folder tabs and the pages, where a person sees and taps all three.
        Activity inbox = start.top();
        assertTrue(bottom(inbox.findViewById(R.id.folder_tabs)) <= top(inbox.findViewById(R.id.root_view))
                && bottom(inbox.findViewById(R.id.root_view)) <= top(inbox.findViewById(R.id.viewpager)));
        start.then("tap No", "wait 2000", "clock 2000");
        assertEquals(List.of("+12015550123 No"), server.Peek.answers());
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static int bottom(View view) {
        return top(view) + view.getHeight();
    }
}
