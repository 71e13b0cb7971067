package com.zenrilor.messaging.ui.labels;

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
import static com.zenrilor.messaging.ui.labels.LabelsTest.tabs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A tab's long press opens the labels, where unticking one hides its tab. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelVisibilityTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTabsLongPressOpensTheLabelsWhereOneIsHidden() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"press All", "wait 500", "tap Unnamed", "wait 500"}));
        assertFalse(tabs(start).contains("Unnamed"));
        assertTrue(tabs(start).contains("Chats"));
    }
}
