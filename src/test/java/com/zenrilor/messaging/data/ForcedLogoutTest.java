package com.zenrilor.messaging.data;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A contact sync that the server refuses as not authentic (error 11: it no longer knows the user) logs the app out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForcedLogoutTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSyncTheServerRefusesLogsOut() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"contact Bob +12015550199"}, SIGN_UP));
        assertTrue(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
        start.then("server restart", "tap AGREE", "wait 2000");
        assertFalse(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
    }
}
