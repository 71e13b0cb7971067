package com.zenrilor.messaging.ui.gallery;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** With the stream on, a sent picture shows in the full-screen viewer and is shared to another app from it and from the gallery. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaShareTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPictureIsSharedFromTheViewerAndTheGallery() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Send me the photo", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Send me the photo", "clock 2000", "wait 1000", "tap attatchmentButton", "tap galleryButton",
                        "pick image", "wait 2000", "clock 1000", "tap sendButton", "wait 3000", "clock 2000",
                        "tap image@1", "clock 1000"}));
        // The viewer shows the picture (its saved copy's name tells its type).
        assertNotNull(((ImageView) start.top().findViewById(R.id.fullImageView)).getDrawable());
        start.then("menu menu_share", "clock 1000");
        assertSharesAPicture(start.dialog());
        start.then("back", "back", "clock 500", "back", "tap All", "menu menu_open_galley", "wait 1000", "clock 1000",
                "press image", "clock 500", "menu gallery_share", "wait 1000", "clock 1000");
        assertSharesAPicture(start.dialog());
    }

    private static void assertSharesAPicture(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(share.getType() + " " + picture, share.getType().startsWith("image/") && picture != null);
    }
}
