package com.zenrilor.messaging.ui.view;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A reply typed in a conversation goes out by SMS and, once the radio has sent it, stands in Android's sent box. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aReplyReachesTheSentBox() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Are you coming tonight?", "wait 1000", "clock 1000",
                "tap All", "tap Are you coming tonight?", "clock 2000", "wait 1000", "type messageEditText Yes, see you at eight",
                "tap sendButton", "wait 2000", "clock 2000"}));
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "type"}, "body = ?", new String[]{"Yes, see you at eight"}, null)) {
            sms.moveToFirst();
            assertEquals("+12015550199", sms.getString(0));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, sms.getInt(1));
        }
        assertFalse(start.text().contains("Sending"));
    }
}
