package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.smil.SmilHelper;

/**
 * An image of an MMS slide. Its content type is read from the URI.
 */
public class ImageModel extends RegionMediaModel {

    /**
     * @throws MmsException if the image's type cannot be found or its URI cannot be read.
     */
    public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
        super(context, SmilHelper.ELEMENT_TAG_IMAGE, uri, region);
    }
}
