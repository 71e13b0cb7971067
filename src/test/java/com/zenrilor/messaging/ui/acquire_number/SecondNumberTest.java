package com.zenrilor.messaging.ui.acquire_number;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Radio;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A second number got in the account settings is offered in a thread's send options, and the reply goes from it, not a SIM. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondNumberTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aReplyGoesFromTheSecondNumber() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP,
                new String[]{"tap buttonNegative", "clock 1000", "tap All", "menu menu_settings", "clock 1000", "tap Account", "clock 1000",
                        "scroll list", "clock 300", "scroll list", "clock 300", "scroll list", "clock 300",
                        "tap Get a second phone number to send and receive with", "wait 1000", "clock 1000", "tap checkbox", "wait 2000",
                        "clock 1000", "back", "clock 500", "back", "clock 500", "back", "clock 1000", "tap All", "tap Hello there",
                        "clock 2000", "wait 1000", "tap advanced_button", "clock 1000", "tap SIMV", "clock 500", "tap closeButton",
                        "clock 500", "type messageEditText From my other number", "tap sendButton", "wait 2000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type", "sub_id"},
                "body = ?", new String[]{"From my other number"}, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT + " -2", sms.getInt(0) + " " + sms.getInt(1));
        }
        assertTrue(Radio.sims.isEmpty());
        // The answer to the second number comes by push (type 93) and is filed under that line.
        start.then("server sms +12015550199 +1" + NUMBER + " Got it", "push", "wait 1000", "clock 1000");
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{"address", "sub_id"},
                "body = ?", new String[]{"Got it"}, null)) {
            assertTrue(sms.moveToFirst());
            assertEquals("+12015550199 -2", sms.getString(0) + " " + sms.getInt(1));
        }
    }
}
