package com.zenrilor.messaging.ui.createmessage;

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

/** A new message's recipient picked in the app's contact picker (MeiMembersActivity): the text goes to that contact's number. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickContactTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPickedContactGetsTheText() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"tap All", "tap fab", "clock 1000",
                "tap addButton", "clock 1000", "tap Bob", "tap done", "clock 1000", "type messageEditText Dinner at eight?", "clock 500",
                "tap sendButton", "wait 2000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"address"},
                "body = ?", new String[]{"Dinner at eight?"}, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals("+12015550111", sms.getString(0));
        }
    }
}
