package com.zenrilor.messaging.ui.stream;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.views.TagSelectorFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.List;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The stream's tag card: the user adds a tag of their own, which reaches the server when the selector closes; the closed selector hears no more tag changes. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamTagsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theUserTagsThemselvesFromTheStream() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"menu menu_tag", "wait 1000", "clock 1000", "tap add_tag", "wait 1000", "clock 1000", "tap Female",
                        "wait 500", "clock 500", "back", "wait 1000", "clock 1000"}));
        assertEquals("female", Peek.flag("+12015550123", "gender"));
        Field listeners = TagDataHandler.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.get(null))
            assertFalse(listener instanceof TagSelectorFragment2 && !((TagSelectorFragment2) listener).isAdded());
    }
}
