package com.zenrilor.messaging.ui.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.BlockedConversationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A number added to the blocked numbers in settings has its next message filed in a blocked conversation, not notified. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockedNumbersTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aBlockedNumbersMessageIsNotNotified() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "tap All", "menu menu_settings", "tap General", "scroll list",
                        "scroll list", "tap Blocked numbers", "clock 500", "tap buttonPositive", "clock 500", "type edit_text +12015550111",
                        "tap buttonPositive", "clock 500", "back", "back", "clock 1000",
                        "server message +12015550111 +12015550123 Are you there?", "push", "wait 2000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        long thread = Telephony.Threads.getOrCreateThreadId(app, "+12015550111");
        assertTrue(BlockedConversationHelper.isConversationBlocked(PreferenceManager.getDefaultSharedPreferences(app), thread));
        assertEquals(0, BlockedConversationHelper.getFutureBlockedConversations(PreferenceManager.getDefaultSharedPreferences(app)).size());
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertTrue(!"Are you there?".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))));
        }
    }
}
