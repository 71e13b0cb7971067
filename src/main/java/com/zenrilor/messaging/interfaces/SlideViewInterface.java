package com.zenrilor.messaging.interfaces;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * A view that shows one slide of a multimedia message: an image, a text, a video and an audio
 * part, each set by name and shown or hidden, with playback controls for the audio and video.
 */
public interface SlideViewInterface extends ViewInterface {

    void setImage(String name, Bitmap bitmap);

    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setVideo(String name, Uri video);

    void setVideoVisibility(boolean visible);

    void setAudio(Uri audio, String name, Map<String, ?> extras);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void seekVideo(int seekTo);
}
