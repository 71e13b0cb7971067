package com.zenrilor.messaging.ui.view;

import android.widget.TextView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A reply left unsent stays as the thread's draft: the inbox says so, and the thread opens with it in the input. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anUnsentReplyComesBackAsTheDraft() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Are you free later?", "wait 1000", "clock 1000",
                "tap All", "tap Are you free later?", "clock 2000", "wait 1000", "type messageEditText Let me check my", "back",
                "wait 1000", "clock 1000"}));
        assertTrue(start.text().contains("+12015550199, Draft"));
        start.then("tap Let me check my", "clock 2000", "wait 1000", "clock 500");
        assertEquals("Let me check my", ((TextView) start.top().findViewById(R.id.messageEditText)).getText().toString());
    }
}
