package com.zenrilor.messaging.ui.settings;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** The account settings' poll switches tell the server: receiving polls, and poll discussions. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollingSwitchesTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theSwitchesReachTheServer() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, SIGN_UP, new String[]{"tap AGREE", "wait 2000", "clock 2000", "tap All", "menu menu_settings",
                "tap Account", "scroll list", "tap Receive polls", "wait 1000", "clock 1000", "tap Poll discussions", "wait 1000", "clock 1000"}));
        assertEquals("false false", Peek.flag("+1" + NUMBER, "opted_into_polling") + " " + Peek.flag("+1" + NUMBER, "opted_into_auto_accredit"));
    }
}
