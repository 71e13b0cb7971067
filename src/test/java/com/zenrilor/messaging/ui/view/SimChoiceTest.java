package com.zenrilor.messaging.ui.view;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Radio;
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

/** On a phone with two SIMs, the second SIM picked in the send options sends the thread's reply. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimChoiceTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theSecondSimSendsTheReply() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"sims 2"}, TO_MAIN, new String[]{"sms +12015550199 Which phone is this?", "wait 1000",
                "clock 1000", "tap All", "tap Which phone is this?", "clock 2000", "wait 1000", "tap advanced_button", "clock 1000",
                "tap SIM 2", "clock 500", "tap closeButton", "clock 500", "type messageEditText The work one", "tap sendButton",
                "wait 2000", "clock 2000"}));
        assertTrue(start.text().contains("SIM 2"));
        assertEquals("[2]", Radio.sims.toString());
    }
}
