package com.zenrilor.messaging.firebase;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An internet message with a picture: the picture is fetched from the media host and filed with the text as an MMS. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingPictureTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPushedPictureIsFiledAsAnMms() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"server user +12015550111", "contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "server picture +12015550111 +12015550123 Look at this",
                        "push", "wait 3000", "clock 3000"}));
        Context app = ApplicationProvider.getApplicationContext();
        String text = null;
        int width = 0;
        for (int i = 0; i < 60 && width == 0; i++) { // the picture's fetch runs on its own thread
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            try (Cursor parts = app.getContentResolver().query(Telephony.Mms.CONTENT_URI.buildUpon().appendPath("part").build(),
                    new String[]{"_id", "ct", "text"}, null, null, null)) {
                while (parts.moveToNext()) {
                    if ("text/plain".equals(parts.getString(1))) text = parts.getString(2);
                    if ("image/png".equals(parts.getString(1))) {
                        try (InputStream in = app.getContentResolver().openInputStream(Telephony.Mms.CONTENT_URI.buildUpon().appendPath("part")
                                .appendPath(parts.getString(0)).build())) {
                            width = BitmapFactory.decodeStream(in).getWidth();
                        }
                    }
                }
            }
        }
        assertTrue(text, text != null && text.startsWith("Look at this"));
        assertEquals(64, width);
    }
}
