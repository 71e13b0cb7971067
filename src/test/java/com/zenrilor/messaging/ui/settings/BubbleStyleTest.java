package com.zenrilor.messaging.ui.settings;

import android.widget.TextView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The bubble style picked in the appearance settings draws a thread's bubbles: the classic received bubble. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleStyleTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void classicBubblesAreDrawn() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000", "tap All",
                "menu menu_settings", "tap Appearance", "clock 500", "scroll list", "tap Bubble style", "clock 500", "select AppCompatSpinner@1 Classic", "tap buttonPositive",
                "clock 500", "back", "back", "clock 1000", "tap Hello there", "clock 2000", "wait 1000"}));
        TextView body = start.top().findViewById(R.id.SMSBodyText);
        assertEquals("Hello there", body.getText().toString());
        assertEquals(R.drawable.message_received_alt, shadowOf(body.getBackground()).getCreatedFromResId());
    }
}
