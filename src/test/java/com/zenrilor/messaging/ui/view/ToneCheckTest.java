package com.zenrilor.messaging.ui.view;

import android.view.View;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The send options' hidden sequence unlocks the draft check; logged in, the check asks the server, which reads an
 * angry draft as negative, and the app says so.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToneCheckTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anAngryDraftIsFlagged() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Where were you", "wait 1000", "clock 1000"}, SIGN_UP,
                new String[]{"tap AGREE", "wait 1000", "tap All", "tap Where were you", "clock 2000", "wait 1000",
                        "tap advanced_button", "clock 1000", "tap Expiring", "tap Disappearing",
                        "tap Expiring", "tap Disappearing", "tap Scheduled", "clock 500"}));
        assertEquals(View.VISIBLE, start.top().findViewById(R.id.check_mei_ball).getVisibility());
        start.then("tap closeButton", "clock 1000", "type messageEditText This stupid plan makes me mad",
                "tap check_mei_ball", "wait 2000", "clock 1000");
        assertTrue(start.text().contains("Your message may read as negative."));
    }
}
