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

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** A signature set in the general settings ends each text sent after it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSentTextEndsWithTheSignature() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Are you coming tonight?", "wait 1000", "clock 1000", "tap All",
                "menu menu_settings", "tap General", "scroll list", "tap Signature", "type edit Sent from my phone", "tap OK", "back", "back",
                "clock 1000", "tap Are you coming tonight?", "clock 2000", "wait 1000", "type messageEditText Yes, see you at eight",
                "tap sendButton", "wait 2000", "clock 2000"}));
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{"body"}, null, null, null)) {
            assertTrue(sms.moveToFirst());
            assertTrue(sms.getString(0), sms.getString(0).startsWith("Yes, see you at eight"));
            assertTrue(sms.getString(0), sms.getString(0).endsWith("Sent from my phone"));
        }
    }
}
