package com.zenrilor.messaging.ui.credits;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My credits shows the server's balance, and its rewarded video, which the ad service never serves here, earns nothing. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EarnCreditsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theVideoThatNeverPlaysEarnsNothing() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"tap token_container", "wait 2000", "clock 2000"}));
        assertTrue(start.text().contains("My credits\n0.0"));
        start.then("tap Watch video", "wait 1000", "clock 1000");
        assertEquals("Loading, please wait…", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.Peek.balance("+1" + NUMBER), 0);
    }
}
