package com.zenrilor.messaging.ui.settings;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static com.zenrilor.messaging.ui.labels.LabelsTest.tabs;
import static org.junit.Assert.assertTrue;

/** The account settings' stream switch turns the stream on: the next start has the poll tab and the stream lists the texts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamSwitchTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theSwitchTurnsTheStreamOn() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "tap All", "menu menu_settings", "tap Account", "tap Stream", "wait 3000",
                        "clock 3000"}));
        assertTrue(start.text(), start.text().contains("Stream turned on"));
        start.then("back", "back", "clock 1000", "back", "activity com.zenrilor.messaging.ui.activities.SplashActivity",
                "clock 3000", "wait 1000", "clock 1000");
        assertTrue(tabs(start).contains("POLLS"));
        assertTrue(start.text(), start.text().contains("Hello there"));
    }
}
