package com.zenrilor.messaging.ui.settings;

import android.content.Intent;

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
import static org.junit.Assert.assertEquals;

/** The settings' legal link: "Privacy policy" opens the policy page in a browser. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyPolicyTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void thePrivacyPolicyOpensInABrowser() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"tap All", "menu menu_settings", "clock 500", "tap Privacy policy", "clock 500"}));
        assertEquals(Intent.ACTION_VIEW, start.dialog().getAction());
        assertEquals("https://messaging.example/legal/", start.dialog().getDataString());
    }
}
