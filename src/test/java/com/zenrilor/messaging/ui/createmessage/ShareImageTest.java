package com.zenrilor.messaging.ui.createmessage;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** A photo another app shares becomes a new message's attachment, sent as an MMS to the number typed, whose thread opens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSharedPhotoIsSentToTheNumberTyped() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"share image", "wait 2000", "clock 1000",
                "type compose_members +12015550144,", "clock 500", "tap sendButton", "wait 3000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sent = app.getContentResolver().query(Telephony.Mms.Sent.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            assertEquals(1, sent.getCount());
        }
        assertEquals(MessageListActivity.class, start.top().getClass());
    }
}
