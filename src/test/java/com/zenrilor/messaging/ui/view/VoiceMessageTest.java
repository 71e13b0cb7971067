package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A recording from the sound recorder goes out as an MMS, and its player in the thread plays it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aRecordingIsSentAndPlays() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Sing me something", "wait 1000", "clock 1000",
                "tap All", "tap Sing me something", "clock 2000", "wait 1000", "tap quick_audio_toggle", "clock 500",
                "pick audio", "wait 2000", "clock 1000", "tap sendButton", "wait 3000", "clock 2000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor parts = app.getContentResolver().query(Uri.parse("content://mms/part"), new String[]{"ct"}, "ct LIKE 'audio/%'", null, null)) {
            assertEquals(1, parts.getCount());
        }
        assertTrue(start.text().contains("00:01"));
        start.then("tap audio_play", "clock 200");
        assertTrue(ReflectionHelpers.<MediaPlayer>getStaticField(AudioPlayer.class, "mMediaPlayer").isPlaying());
    }
}
