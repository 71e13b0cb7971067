package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A picture picked from the gallery goes out with the reply as an MMS, which the carrier takes into the sent box; in the
 * thread it opens full screen and is saved.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMmsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPictureIsSentAsAnMms() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Send me the photo", "wait 1000", "clock 1000",
                "tap All", "tap Send me the photo", "clock 2000", "wait 1000", "tap attatchmentButton", "tap galleryButton",
                "pick image", "wait 2000", "clock 1000", "type messageEditText Here it is", "tap sendButton",
                "wait 3000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sent = app.getContentResolver().query(Telephony.Mms.Sent.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            assertEquals(1, sent.getCount());
            sent.moveToFirst();
            StringBuilder types = new StringBuilder();
            try (Cursor parts = app.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"ct", "text"},
                    "mid = ?", new String[]{sent.getString(0)}, null)) {
                while (parts.moveToNext()) types.append(parts.getString(0)).append(' ').append(parts.getString(1)).append('\n');
            }
            assertTrue(types.toString(), types.toString().contains("image/") && types.toString().contains("text/plain Here it is"));
        }
        // The picture in the thread opens full screen, where it can be saved.
        start.then("tap mmsGIFView", "clock 1000", "menu menu_save", "clock 1000");
        assertEquals(FullscreenViewer.class, start.top().getClass());
        assertEquals(app.getString(R.string.copy_to_sdcard_success), ShadowToast.getTextOfLatestToast());
    }
}
