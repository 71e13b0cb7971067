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

/** The credit bundles come from the store; a purchase that ends unpaid adds nothing, and a paid one is sent to the server, which adds the bundle's credits. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyCreditsTest {

    @After
    public void stop() {
        BillingClient.setPaid(false);
        Backend.stop();
    }

    @Test
    public void onlyAPaidPurchaseAddsCredits() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"tap token_container", "wait 2000", "clock 2000",
                "tap button_credits", "wait 2000", "clock 2000", "tap buy_button", "wait 2000", "clock 2000"}));
        assertEquals(0, server.Peek.balance("+1" + NUMBER), 0);
        BillingClient.setPaid(true);
        start.then("tap buy_button", "wait 2000", "clock 2000");
        assertEquals(10, server.Peek.balance("+1" + NUMBER), 0);
    }
}
