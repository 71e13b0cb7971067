package com.zenrilor.messaging.ui.settings;

import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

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
import static org.junit.Assert.assertTrue;

/** With data messages turned off in the account settings, a text to a contact who has the app goes as a plain SMS. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataMessagesOffTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextToAnAppUserGoesAsSms() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "tap All", "menu menu_settings", "tap Account", "tap Data messages",
                        "wait 1000", "back", "back", "clock 1000", "tap fab", "clock 1000", "type compose_members +12015550111,", "clock 500",
                        "type messageEditText Hi Bob", "wait 1000", "clock 1000", "tap sendButton", "wait 3000", "clock 2000"}));
        assertTrue(Peek.sentBy("+1" + NUMBER).isEmpty());
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{"address", "body"}, null, null, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals("+12015550111 Hi Bob", sms.getString(0) + " " + sms.getString(1));
        }
    }
}
