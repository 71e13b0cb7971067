package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.smil.SmilHelper;

/**
 * The audio of an MMS slide. Audio has no region; its content type is read from the URI.
 */
public class AudioModel extends MediaModel {

    /**
     * @throws MmsException if the audio's type cannot be found or its URI cannot be read.
     */
    public AudioModel(Context context, Uri uri) throws MmsException {
        super(context, SmilHelper.ELEMENT_TAG_AUDIO, null, null, uri);
    }
}
