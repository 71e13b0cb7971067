package com.zenrilor.messaging.ui.credits;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** The inbox menu's redeem code: a friend's code typed in adds credits to the balance. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedeemCodeTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aFriendsCodeAddsCredits() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"tap All"}));
        String before = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE);
        start.then("menu menu_redeem_code", "type edit_redeem_code " + Peek.code("+12015550111"), "tap REDEEM", "wait 1000", "clock 1000",
                "wait 1000", "clock 1000");
        assertEquals(Double.parseDouble(before) + 10, Double.parseDouble(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE)), 0.001);
    }
}
