package com.zenrilor.messaging.ui.popupreply;

import android.content.Context;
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
import static org.junit.Assert.assertTrue;

/** A text that arrives while the app is closed pops up over other apps, and the reply typed there is sent. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupReplyTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextPopsUpAndIsAnswered() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"back", "clock 1000",
                "sms +12015550199 Are you free now?", "wait 1000", "clock 1000"}));
        assertTrue(start.top() instanceof PopupReplyActivity);
        assertTrue(start.text().contains("Are you free now?"));
        start.then("type popup_reply_text Give me five minutes", "tap popup_send", "wait 2000", "clock 2000");
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sent = app.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, new String[]{"address", "body"}, null, null, null)) {
            assertTrue(sent.moveToFirst());
            assertEquals("Give me five minutes", sent.getString(1));
        }
    }
}
