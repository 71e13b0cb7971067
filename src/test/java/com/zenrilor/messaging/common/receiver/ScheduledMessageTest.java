package com.zenrilor.messaging.common.receiver;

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

import java.util.ArrayList;
import java.util.List;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** A reply scheduled a minute ahead goes out once the minute has passed, on the device's clock and on the wall clock the app reads. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theReplyIsSentWhenDue() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Remind me at noon", "wait 1000", "clock 1000", "tap All",
                "tap Remind me at noon", "clock 2000", "wait 1000", "type messageEditText It is noon", "tap advanced_button", "clock 1000",
                "select relative_time_spinner 1 minute", "clock 500", "tap sendButton", "wait 2000", "clock 1000", "wait 60000",
                "clock 60000", "wait 2000", "clock 2000"}));
        List<String> sent = new ArrayList<>();
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"type", "body"}, "type != ?", new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)}, "_id")) {
            while (sms.moveToNext()) sent.add(sms.getInt(0) + " " + sms.getString(1));
        }
        assertEquals("[" + Telephony.Sms.MESSAGE_TYPE_SENT + " It is noon]", sent.toString());
    }
}
