package com.zenrilor.messaging.ui.meimembers;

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

/** The name in a conversation's toolbar opens its recipients. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecipientViewTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theToolbarNameOpensTheRecipients() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000", "tap All",
                "tap Hello there", "clock 2000", "tap toolbar_title", "clock 1000"}));
        assertEquals(RecipientView.class, start.top().getClass());
        assertTrue(start.text().contains("+12015550199"));
    }
}
