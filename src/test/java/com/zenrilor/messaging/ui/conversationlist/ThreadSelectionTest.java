package com.zenrilor.messaging.ui.conversationlist;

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

/** A long press selects a thread; deleting the selection removes only its messages from Android's store. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThreadSelectionTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void deletingTheSelectedThreadLeavesTheOthers() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "sms +12015550177 Second thread", "wait 1000",
                "clock 1000", "tap All", "press Hello there", "menu menu_delete", "tap Delete", "wait 1000", "clock 1000"}));
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver()
                .query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, null, null, null)) {
            assertEquals(1, sms.getCount());
            sms.moveToFirst();
            assertEquals("Second thread", sms.getString(0));
        }
    }
}
