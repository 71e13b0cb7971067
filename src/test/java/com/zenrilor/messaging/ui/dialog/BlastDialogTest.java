package com.zenrilor.messaging.ui.dialog;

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

import static com.zenrilor.host.Steps.FAMILY_LABEL;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.TWO_THREADS;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Blasting a label from its tab's menu sends the text to its threads alone. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlastDialogTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aBlastReachesOnlyTheLabelsThreads() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, TWO_THREADS, FAMILY_LABEL, new String[]{
                "scroll folder_tabs", "tap Family", "menu menu_blast", "tap BLAST", "wait 1000"}));
        try (Cursor sent = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "body"}, "type = ?", new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT)}, null)) {
            assertEquals(1, sent.getCount());
            sent.moveToFirst();
            assertEquals("+12015550199", sent.getString(0));
            assertTrue(sent.getString(1).startsWith("Hey you"));
        }
    }
}
