/*
 * Connects an AudioPlayer to its five child views. The constructor finds each one by id with a
 * class check and stores it in the player's fields, and unbind nulls those same fields once,
 * throwing if it is called again.
 */
package com.zenrilor.messaging.ui.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class AudioPlayer_ViewBinding implements Unbinder {
    private AudioPlayer target;

    /**
     * Each lookup throws an exception naming the field if the id is missing or the view has
     * another class, so the layout must contain all five views.
     */
    public AudioPlayer_ViewBinding(AudioPlayer audioPlayer, View view) {
        this.target = audioPlayer;
        audioPlayer.mSeekBar = Utils.findRequiredViewAsType(view, R.id.audio_playtime, "field 'mSeekBar'", SeekBar.class);
        audioPlayer.audioPlay = Utils.findRequiredViewAsType(view, R.id.audio_play, "field 'audioPlay'", ImageButton.class);
        audioPlayer.audioPause = Utils.findRequiredViewAsType(view, R.id.audio_pause, "field 'audioPause'", ImageButton.class);
        audioPlayer.audioContent = Utils.findRequiredViewAsType(view, R.id.audio_content, "field 'audioContent'", LinearLayout.class);
        audioPlayer.audioDuration = Utils.findRequiredViewAsType(view, R.id.audio_duration, "field 'audioDuration'", TextView.class);
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        AudioPlayer audioPlayer = this.target;
        if (audioPlayer != null) {
            // Nulling target first is what lets a repeat call reach the exception.
            this.target = null;
            audioPlayer.mSeekBar = null;
            audioPlayer.audioPlay = null;
            audioPlayer.audioPause = null;
            audioPlayer.audioContent = null;
            audioPlayer.audioDuration = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
