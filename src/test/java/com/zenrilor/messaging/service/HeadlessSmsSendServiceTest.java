package com.zenrilor.messaging.service;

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

/** The phone's quick reply to a call goes out through the app and stands in the caller's thread as sent. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadlessSmsSendServiceTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aQuickReplyIsSentAndFiled() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"respond +12015550199 Can't talk now", "wait 2000", "clock 1000"}));
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"type"}, "address = ? AND body = ?", new String[]{"+12015550199", "Can't talk now"}, null)) {
            assertTrue(sms.moveToFirst());
            assertTrue(sms.getInt(0) == Telephony.Sms.MESSAGE_TYPE_SENT);
        }
    }
}
