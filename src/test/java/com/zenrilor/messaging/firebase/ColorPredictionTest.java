package com.zenrilor.messaging.firebase;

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

/** The AI's colour for the user (push type 212) is offered in a colour picker when the inbox next starts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPredictionTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void thePredictedColourIsOffered() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"push type=212 prediction=#3F51B5", "wait 1000", "clock 1000", "back",
                "activity com.zenrilor.messaging.ui.activities.SplashActivity", "clock 3000", "wait 1000", "clock 1000"}));
        assertTrue(start.text().contains("A colour picked for you\n"));
    }
}
