package com.zenrilor.messaging.ui.settings;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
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

import java.util.ArrayList;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background, font and bubble style picked in the appearance settings draw a thread: dark (the settings' words at once light on it); extra large body text is 16sp + 2 steps of 2sp, in the system family, bold, in the classic bubble. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aThreadTakesTheFontAndBubbleStyle() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000", "tap All",
                "menu menu_settings", "tap Appearance", "clock 500", "tap Background", "clock 500", "tap Dark", "clock 500"}));
        // The open page's words follow the background at once: light on the dark.
        ArrayList<View> titles = new ArrayList<>();
        start.top().getWindow().getDecorView().findViewsWithText(titles, "Background", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(Color.luminance(((TextView) titles.get(0)).getCurrentTextColor()) > 0.5f);
        start.then("scroll list", "tap Font size", "clock 500", "tap Extra large",
                "clock 500", "tap Font", "clock 500", "tap System font", "clock 500", "tap Font weight", "clock 500", "tap Bold", "clock 500",
                "tap Bubble style", "clock 500", "select AppCompatSpinner@1 Classic", "tap buttonPositive", "clock 500", "back", "back", "clock 1000", "tap Hello there", "clock 2000", "wait 1000");
        TextView body = start.top().findViewById(R.id.SMSBodyText);
        assertEquals("Hello there", body.getText().toString());
        assertEquals(20f * body.getResources().getDisplayMetrics().scaledDensity, body.getTextSize(), 0.01f);
        // The system font family, bold.
        assertEquals(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD), body.getTypeface());
        // The dark background, with light text.
        assertEquals(0xFF303030, ((ColorDrawable) start.top().getWindow().getDecorView().getBackground()).getColor());
        assertEquals(Color.WHITE, body.getCurrentTextColor());
        // The classic received bubble.
        assertEquals(R.drawable.message_received_alt, shadowOf(body.getBackground()).getCreatedFromResId());
    }
}
