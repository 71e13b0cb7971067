package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holder of the compose bar's microphone control (recorder_view). The compose bar fades it in
 * while the real input box is folded away and fades it out, keeping its space, while the send
 * button shows; the welcome demo shows it as part of a bar that takes no touches.
 */
public class MicrophoneRecorderView extends FrameLayout {

    public MicrophoneRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
