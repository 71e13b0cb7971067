package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.smil.SmilHelper;

/**
 * A video of an MMS slide. Its content type is read from the URI.
 */
public class VideoModel extends RegionMediaModel {

    /**
     * @throws MmsException if the video's type cannot be found or its URI cannot be read.
     */
    public VideoModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, SmilHelper.ELEMENT_TAG_VIDEO, uri, region);
    }
}
