package com.zenrilor.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The phone's media framework for sound: the length of a WAV recording is read from its header
 * (Robolectric's retriever knows only what is registered with it), and the player then plays that
 * source for as long. Installed by src/test/resources/robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class Media extends ShadowMediaMetadataRetriever {

    private Context context;
    private Uri source;

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        this.context = context;
        source = uri;
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        if (value != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || source == null) return value;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            byte[] header = new byte[44];
            if (in == null || in.readNBytes(header, 0, 44) < 44 || !new String(header, 0, 4).equals("RIFF")) return null;
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int millis = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, source), new ShadowMediaPlayer.MediaInfo(millis, 0));
            return String.valueOf(millis);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The GIF library without its native decoder, which has no build for the JVM that runs the tests: its view
     * declines a GIF as the library does one it cannot open, and shows it as Android's ImageView does (the first frame).
     */
    @Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
    public static class ShadowGifViewUtils {
        @Implementation
        protected static boolean setGifImageUri(android.widget.ImageView view, Uri uri) {
            return false;
        }
    }
}
