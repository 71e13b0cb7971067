package com.zenrilor.messaging.ui.activities;

import android.view.View;

import com.zenrilor.R;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the assistant off, the ball opens its arc menu, whose "Hide AI features" hides the ball once confirmed. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BallMenuTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theBallsMenuHidesTheAiFeatures() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, STREAM_ON));
        assertEquals(View.VISIBLE, start.top().findViewById(R.id.new_mei_message_gif_view).getVisibility());
        start.then("tap new_mei_message_gif_view", "wait 1000", "clock 3000");
        assertTrue(start.text().contains("Hide AI features\nTurn on AI\n"));
        start.then("tap Hide AI features", "wait 1000", "clock 1000", "tap HIDE", "wait 2000", "clock 2000");
        assertEquals(MainActivity.class, start.top().getClass());
        assertTrue(start.top().findViewById(R.id.new_mei_message_gif_view).getVisibility() != View.VISIBLE);
    }
}
