package com.zenrilor.messaging.ui.delete_account;

import android.os.Looper;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import server.Peek;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** A rotation while the deletion request runs (the server is out): its reply reaches the old, detached fragment, which still shows it. */
    @Test
    public void aReplyAfterARotationIsStillShown() throws Exception {
        Backend.start().out = true;
        ActivityController<DeleteAccountActivity> screen = Robolectric.buildActivity(DeleteAccountActivity.class).setup();
        DeleteAccountFragment.getInstance().deleteDataMessageAccount();
        screen.recreate();
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.get().getString(R.string.account_deletion_failed_reason_)));
    }
}
