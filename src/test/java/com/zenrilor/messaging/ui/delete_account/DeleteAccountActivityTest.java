package com.zenrilor.messaging.ui.delete_account;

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
import static org.junit.Assert.assertFalse;

/** Deleting the account from the settings: the server forgets the user and the app logs out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteAccountActivityTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void deletingTheAccountRemovesTheUserAtTheServerAndLogsOut() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, SIGN_UP, new String[]{"tap AGREE", "wait 2000", "tap All", "menu menu_settings",
                "tap Account", "scroll list", "scroll list", "scroll list", "tap Delete account",
                "tap btn_delete_account", "tap YES", "wait 2000"}));
        assertFalse(Peek.registered(NUMBER));
        assertFalse(CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));
    }
}
