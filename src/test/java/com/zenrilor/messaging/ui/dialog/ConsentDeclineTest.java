package com.zenrilor.messaging.ui.dialog;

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

import server.Peek;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Behind the AI assistant's switch (off in the first commit, its setting disabled; the test sets the preference), the
 * inbox asks for consent before the message log goes to the server: declined, the assistant turns off and nothing goes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentDeclineTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void declinedConsentTurnsTheAssistantOffAndUploadsNothing() throws Exception {
        Backend.start();
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"sms +12015550111 Are you there?", "wait 1000",
                "clock 1000", "tap DECLINE", "clock 1000"}, SIGN_UP, new String[]{"tap AGREE", "wait 2000", "clock 2000"}));
        assertFalse(CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES));
        assertEquals(0, Peek.uploaded("+1" + NUMBER).size());
    }
}
