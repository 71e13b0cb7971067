package com.zenrilor.messaging.ui.credits;

import com.android.billingclient.api.BillingClient;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.enums.CAPreference;

import org.greenrobot.eventbus.EventBus;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The subscriptions come from the store; one that ends unpaid changes nothing, and a paid one is sent to the server, which makes the user a subscriber and tells the app so by push. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscribeTest {

    @After
    public void stop() {
        BillingClient.setPaid(false);
        Backend.stop();
    }

    @Test
    public void onlyAPaidSubscriptionSubscribes() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON, new String[]{"tap token_container", "wait 2000", "clock 2000",
                "tap inapp_subscription", "wait 2000", "clock 2000", "tap buy_button", "wait 2000", "clock 2000"}));
        // Both products offer Subscribe; none opens the store's subscriptions page by itself.
        assertNull(start.dialog());
        assertFalse(server.Peek.subscriber("+1" + NUMBER));
        BillingClient.setPaid(true);
        start.then("tap buy_button", "wait 2000", "clock 2000");
        assertTrue(server.Peek.subscriber("+1" + NUMBER));
        // The server tells the app of the change (push 218): kept, and the subscription screen told to refresh.
        assertNull(EventBus.getDefault().getStickyEvent(SubscriptionChangeEvent.class));
        start.then("push", "wait 1000", "clock 1000");
        assertNotNull(EventBus.getDefault().getStickyEvent(SubscriptionChangeEvent.class));
        assertEquals("active_initial", CAPreferences.getString(CAPreference.SUBSCRIPTION_STATUS));
    }
}
