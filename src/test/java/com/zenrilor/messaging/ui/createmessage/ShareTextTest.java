package com.zenrilor.messaging.ui.createmessage;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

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

/** A text shared from another app opens a new message holding it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTextTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSharedTextBecomesADraft() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"share Look at this place", "clock 1000", "wait 500"}));
        assertEquals(CreateMessageActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Look at this place"));
    }
}
