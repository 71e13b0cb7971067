package com.zenrilor.messaging.ui.activities;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVideoView;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A clip and a GIF picked from the gallery go out as MMS; tapped in the thread, the clip plays full screen and the GIF shows there. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenViewerTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSentClipPlaysAndASentGifShows() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Send me the clip", "wait 1000", "clock 1000",
                "tap All", "tap Send me the clip", "clock 2000", "wait 1000", "tap attatchmentButton", "tap galleryButton",
                "pick video", "wait 2000", "clock 1000", "type messageEditText Here it is", "tap sendButton", "wait 3000", "clock 2000",
                "tap mmsGIFView", "clock 1000"}));
        assertEquals(FullscreenViewer.class, start.top().getClass());
        VideoView video = start.top().findViewById(R.id.fullVideoView);
        assertEquals(View.VISIBLE, start.top().findViewById(R.id.videoPlayer).getVisibility());
        try (Cursor part = start.top().getContentResolver().query(Uri.parse(shadowOf(video).getVideoURIString()), new String[]{"ct"}, null, null, null)) {
            assertTrue(part.moveToFirst());
            assertEquals("video/mp4", part.getString(0));
        }
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        start.then("back", "clock 1000", "tap attatchmentButton", "tap galleryButton", "pick gif", "wait 2000", "clock 1000",
                "tap sendButton", "wait 3000", "clock 2000", "tap mmsGIFView@2", "clock 1000");
        assertEquals(FullscreenViewer.class, start.top().getClass());
        assertEquals(View.GONE, start.top().findViewById(R.id.videoPlayer).getVisibility());
        assertNotNull(((ImageView) start.top().findViewById(R.id.gifImageView)).getDrawable());
    }
}
