package com.zenrilor.messaging.crushh.transaction;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A contact's tag that the server did not take (it was out) is sent again when the app's process starts next. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncContactDetailsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTagTheServerMissedIsSentAtTheNextStart() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"sms +12015550111 See you at six",
                "wait 1000", "clock 1000"}, SIGN_UP, new String[]{"tap buttonNegative", "server tag +12015550123 +12015550111 Gym buddy",
                "tap All", "tap avatar_view", "wait 2000", "clock 2000", "tap FloatingActionButton@3", "wait 3000", "clock 3000",
                "server out", "tap add_tag", "wait 1000", "clock 1000", "tap Female", "wait 500", "clock 500", "back", "wait 1000",
                "clock 1000", "server back"}));
        assertNull(Peek.flag("+12015550123", "+12015550111", "gender"));
        start.then("restart");
        for (int i = 0; i < 60 && Peek.flag("+12015550123", "+12015550111", "gender") == null; i++) Thread.sleep(500);
        assertEquals("female", Peek.flag("+12015550123", "+12015550111", "gender"));
    }
}
