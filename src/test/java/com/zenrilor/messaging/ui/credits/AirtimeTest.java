package com.zenrilor.messaging.ui.credits;

import com.android.billingclient.api.BillingClient;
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

/** Credits are exchanged for airtime from the operators the server lists for the user's country. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirtimeTest {

    @After
    public void stop() {
        BillingClient.setPaid(false);
        Backend.stop();
    }

    @Test
    public void creditsBuyAirtime() throws Exception {
        Backend.start();
        BillingClient.setPaid(true);
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"tap token_container", "wait 2000", "clock 2000",
                "tap button_credits", "wait 2000", "clock 2000", "tap buy_button@3", "wait 2000", "clock 2000", "back", "wait 1000", "clock 1000",
                "tap redeem_credits_button", "wait 2000", "clock 2000", "tap redeem_button", "wait 2000", "clock 2000"}));
        assertEquals(500, server.Peek.balance("+1" + NUMBER), 0);
        assertTrue(start.text().contains("$5.00 of AT&T airtime is on its way to +" + "1" + NUMBER));
    }
}
