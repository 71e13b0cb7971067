package com.zenrilor.messaging.common.receiver;

import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.ContactsDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import server.Peek;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** An internet message that its recipient has not confirmed within five minutes is reported failed at the server and sent again as SMS. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmedMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void anUnconfirmedMessageGoesAgainAsSms() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "wait 1000", "clock 1000", "tap All", "tap fab", "clock 1000",
                        "type compose_members +12015550111,", "clock 500", "type messageEditText Hi Bob", "wait 1000", "clock 1000",
                        "tap sendButton", "wait 3000", "clock 2000", "clock 300000", "wait 3000", "clock 2000"}));
        assertEquals("[[3]]", Peek.receipts("+1" + NUMBER).toString());
        List<String> sent = new ArrayList<>();
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"type", "body"}, null, null, "_id")) {
            while (sms.moveToNext()) sent.add(sms.getInt(0) + " " + sms.getString(1));
        }
        assertEquals("[2 Hi Bob [Data Messaging], 2 Hi Bob]", sent.toString());

        // While the server is out the failure report is tried a few times, then the stored message is removed.
        ContactsDatabase db = new ContactsDatabase(ApplicationProvider.getApplicationContext());
        start.then("type messageEditText Hi again", "wait 1000", "clock 1000", "tap sendButton", "wait 3000", "clock 2000");
        assertNotEquals(0L, db.getConfirmedMessage(2).getmID());
        start.then("server out", "clock 300000", "wait 5000", "clock 2000");
        assertEquals(0L, db.getConfirmedMessage(2).getmID());
    }
}
