package com.zenrilor.messaging.ui.settings;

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
import static org.junit.Assert.assertTrue;

/** The quick responses editor keeps an edited response: saved, it is listed (in order) the next time the editor opens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickResponsesTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anEditedResponseIsKept() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"tap All", "menu menu_settings", "tap General", "clock 500", "scroll list",
                "tap Quick responses", "clock 500", "type response@1 See you soon", "tap buttonPositive", "clock 500",
                "tap Quick responses", "clock 500"}));
        String shown = start.text();
        assertTrue(shown, shown.contains("Running late\nSee you soon\nSounds good\n") && !shown.contains("Call you later"));
    }
}
