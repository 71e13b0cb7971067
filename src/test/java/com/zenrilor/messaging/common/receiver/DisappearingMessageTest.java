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

/** A disappearing reply (30 seconds) and an expiring one (5 minutes) are each rewritten when their own time has passed on the clock. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisappearingMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void eachTextGoesAfterItsOwnTime() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Are you there?", "wait 1000", "clock 1000", "tap All",
                "tap Are you there?", "clock 2000", "wait 1000", "tap advanced_button", "clock 1000", "tap Expiring",
                "select relative_time_spinner 5 minutes", "type messageEditText Gone soon", "tap sendButton", "wait 2000", "clock 1000",
                "tap advanced_button", "clock 1000", "tap Disappearing", "select relative_time_spinner 30 seconds",
                "type messageEditText Now you see me", "tap sendButton", "wait 2000", "clock 1000", "clock 30000", "wait 1000", "clock 1000"}));
        assertEquals("[Gone soon, \uD83D\uDC7B This message disappeared at]", sent().toString());
        start.then("clock 270000", "wait 1000", "clock 1000");
        assertEquals("[\u231B This message expired at, \uD83D\uDC7B This message disappeared at]", sent().toString());
    }

    /** The sent texts, oldest first, without the time a notice names. */
    private static List<String> sent() {
        List<String> bodies = new ArrayList<>();
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{"body"}, null, null, "_id")) {
            while (sms.moveToNext()) bodies.add(sms.getString(0).replaceAll(" at .*", " at"));
        }
        return bodies;
    }
}
