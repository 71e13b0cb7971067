/*
 * Shows an audio attachment as a play/pause control with a seek bar and a time label, while every
 * instance shares one static MediaPlayer that only its current owner drives. setContent reads the
 * clip's duration on a background executor, then on the UI thread sizes the seek bar and wires the
 * buttons. Play claims the shared player and prepares it asynchronously; onPrepared then seeks to
 * the saved position and starts the SeekTracker polling. Claiming the player notifies the previous
 * owner through droppedControl, and the position field, in milliseconds, carries the resume point
 * across pause, seeking and reuse.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.MediaListener;
import com.zenrilor.messaging.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Shared by every AudioPlayer; claimPlayer replaces it with a fresh instance, and clearPlayer
     * releases it and leaves it null.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * The view currently controlling mMediaPlayer; it is checked before pausing and on detach, so
     * one view does not stop another view's playback.
     */
    private static MediaListener user;
    @BindView(R.id.audio_content)
    LinearLayout audioContent;
    @BindView(R.id.audio_duration)
    TextView audioDuration;
    @BindView(R.id.audio_pause)
    ImageButton audioPause;
    @BindView(R.id.audio_play)
    ImageButton audioPlay;
    @BindView(R.id.audio_playtime)
    SeekBar mSeekBar;
    /**
     * Playback position in milliseconds that the next prepare seeks to.
     */
    int position;
    private SeekTracker tracker;

    public AudioPlayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Sent bubbles use the sent colour for the background and the received colour for the controls
     * and text, and received bubbles use the reverse. The thumb uses the neutral colour or the
     * theme colour.
     */
    public void setTheme(boolean sentMessage) {
        if (sentMessage) {
            this.audioContent.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            this.audioPlay.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            this.audioPause.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            this.mSeekBar.getProgressDrawable().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            this.mSeekBar.getThumb().setColorFilter(ThemeManager.getNeutralBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            this.audioDuration.setTextColor(ThemeManager.getReceivedBubbleColor());
            return;
        }
        this.audioContent.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
        this.audioPlay.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
        this.audioPause.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
        this.mSeekBar.getProgressDrawable().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
        this.mSeekBar.getThumb().setColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        this.audioDuration.setTextColor(ThemeManager.getSentBubbleColor());
    }

    public void setContent(final Uri uri) {
        this.position = 0;
        // Looks the views up again here, so this method still works if the bound fields were not
        // set.
        this.audioPlay = findViewById(R.id.audio_play);
        this.audioPause = findViewById(R.id.audio_pause);
        this.mSeekBar = findViewById(R.id.audio_playtime);
        this.audioContent = findViewById(R.id.audio_content);
        this.audioDuration = findViewById(R.id.audio_duration);
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        MessagingApp.getApplication().mExecutor.execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    // Tries the context-based source first; on failure it records the error and
                    // retries with the URI string and no headers.
                    mediaMetadataRetriever.setDataSource(AudioPlayer.this.getContext(), uri);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    try {
                        mediaMetadataRetriever.setDataSource(uri.toString(), new HashMap());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e2);
                    }
                }
                ((CACompatActivity) AudioPlayer.this.getContext()).runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            // The duration is in milliseconds. If both data sources failed
                            // the value is null, and parseInt also throws NumberFormatException,
                            // so it lands in the catch. For example, 83500 ms becomes 83 s and
                            // shows as "01:23".
                            int durationMs = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            AudioPlayer.this.mSeekBar.setMax(durationMs);
                            AudioPlayer.this.mSeekBar.setOnSeekBarChangeListener(AudioPlayer.this);
                            AudioPlayer.this.audioDuration.setText(DateUtils.formatElapsedTime(durationMs / 1000));
                            // mMediaPlayer may be null or another view's player at this point;
                            // onPrepared gives the tracker the prepared player before starting it.
                            AudioPlayer.this.tracker = new SeekTracker(AudioPlayer.this.mSeekBar, AudioPlayer.mMediaPlayer);
                            AudioPlayer.this.audioPlay.setOnClickListener(view -> onPlayClicked(uri, view));
                            AudioPlayer.this.audioPause.setOnClickListener(view -> onPauseClicked(view));
                        } catch (NumberFormatException e3) {
                            e3.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e3);
                            AudioPlayer.this.audioDuration.setText("Corrupted attachment");
                        } finally {
                            try {
                                mediaMetadataRetriever.release();
                            } catch (Exception e4) {
                                FirebaseCrashlytics.getInstance().recordException(e4);
                            }
                        }
                    }

                    private void onPlayClicked(Uri uri, View view) {
                        // Always starts on a fresh player, so resuming after a pause prepares the
                        // clip again and relies on onPrepared to seek to the saved position.
                        AudioPlayer.this.claimPlayer();
                        try {
                            AudioPlayer.mMediaPlayer.setDataSource(AudioPlayer.this.getContext(), uri);
                            AudioPlayer.mMediaPlayer.setOnPreparedListener(AudioPlayer.this);
                            AudioPlayer.mMediaPlayer.setOnErrorListener(AudioPlayer.this);
                            AudioPlayer.mMediaPlayer.setOnCompletionListener(AudioPlayer.this);
                            AudioPlayer.mMediaPlayer.prepareAsync();
                            view.setVisibility(View.GONE);
                            AudioPlayer.this.audioPause.setVisibility(View.VISIBLE);
                        } catch (IOException e) {
                            AudioPlayer.this.audioDuration.setText("Corrupted attachment");
                        }
                    }

                    private void onPauseClicked(View view) {
                        // The position is saved only when this view owns a player that is playing;
                        // the buttons swap back either way.
                        if (AudioPlayer.user == AudioPlayer.this && AudioPlayer.mMediaPlayer.isPlaying()) {
                            AudioPlayer.this.position = AudioPlayer.mMediaPlayer.getCurrentPosition();
                            AudioPlayer.mMediaPlayer.pause();
                        }
                        AudioPlayer.this.audioPlay.setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public void claimPlayer() {
        MediaListener mediaListener = user;
        // The previous owner is notified before the old player is released, because droppedControl
        // reads that player's current position.
        if (mediaListener != null && mediaListener != this) {
            mediaListener.droppedControl();
        }
        user = this;
        MediaPlayer mediaPlayer = mMediaPlayer;
        if (mediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
        }
    }

    public void clearPlayer() {
        this.audioPlay.setVisibility(View.VISIBLE);
        this.audioPause.setVisibility(View.GONE);
        // Reads the position before releasing, since a released player cannot be queried.
        this.position = mMediaPlayer.getCurrentPosition();
        MediaPlayer mediaPlayer = mMediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mMediaPlayer = null;
        user = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the owner releases the shared player, so detaching a view that is not playing
        // leaves other playback alone.
        if (user == this) {
            clearPlayer();
        }
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mediaPlayer) {
        int savedPosition = this.position;
        // Seeks only to a saved position that lies inside the clip. With 30000 ms saved in an
        // 83500 ms clip it seeks, while 0 or 90000 starts from the beginning.
        if (savedPosition != 0 && savedPosition < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(this.position);
        }
        mediaPlayer.start();
        this.tracker.setMediaPlayer(mediaPlayer);
        this.tracker.start();
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.position = 0;
        clearPlayer();
    }

    @Override // com.zenrilor.messaging.ui.base.MediaListener
    public void droppedControl() {
        int currentPosition = mMediaPlayer.getCurrentPosition();
        this.position = currentPosition;
        // The seek bar keeps showing where this clip stopped, and the play button returns so the
        // user can resume from there.
        this.mSeekBar.setProgress(currentPosition);
        this.audioPlay.setVisibility(View.VISIBLE);
        this.audioPause.setVisibility(View.GONE);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags change the resume position. Progress set by the tracker just updates the
        // label; for example, 61000 ms shows as 01:01.
        if (fromUser) {
            this.position = progress;
        }
        this.audioDuration.setText(DateUtils.formatElapsedTime(progress / 1000));
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Takes ownership before the seek, so any other view's playback stops.
        claimPlayer();
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Replays through the play button's listener, which prepares a new player and seeks to the
        // dragged position. Until setContent has wired that listener, this call does nothing.
        this.audioPlay.callOnClick();
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves the error unhandled, which makes MediaPlayer call onCompletion
        // next.
        return false;
    }

    /**
     * Moves the seek bar along with playback by polling the player every 100 ms on the main
     * thread.
     */
    private static class SeekTracker implements Runnable {
        private final SeekBar seekBar;
        private MediaPlayer mp;

        private SeekTracker(SeekBar seekBar, MediaPlayer mediaPlayer) {
            this.seekBar = seekBar;
            this.mp = mediaPlayer;
        }

        public void setMediaPlayer(MediaPlayer mediaPlayer) {
            this.mp = mediaPlayer;
        }

        public void start() {
            this.seekBar.setMax(this.mp.getDuration());
            this.seekBar.setProgress(this.mp.getCurrentPosition());
            Utils.runOnMainDelayed(this, 100L);
        }

        @Override // java.lang.Runnable
        public void run() {
            try {
                // Polling stops by itself once the player pauses or finishes. A released player
                // throws IllegalStateException, and dropping the reference keeps later runs from
                // touching it.
                if (this.mp != null && this.mp.isPlaying()) {
                    this.seekBar.setProgress(this.mp.getCurrentPosition());
                    Utils.runOnMainDelayed(this, 100L);
                }
            } catch (IllegalStateException e) {
                this.mp = null;
            }
        }
    }
}
