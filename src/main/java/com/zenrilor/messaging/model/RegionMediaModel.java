package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;

/**
 * The abstract class for media with a region.
 */
public abstract class RegionMediaModel extends MediaModel {
    /**
     * Every constructor sets this to true, and nothing in this class changes it.
     */
    protected boolean mVisible;
    /**
     * May be null. getRegion returns exactly what was passed in.
     */
    protected RegionModel mRegion;

    /**
     * @param context          The context.
     * @param contentType      Type of the data presented.
     * @param src              The path.
     * @param contentId        Content Id.
     * @param uri              Uri for the data.
     * @param region         RegionModel of this media.
     * @throws MmsException if the media model can't be created.
     */
    public RegionMediaModel(
            Context context, String contentType, String src, String contentId,
            Uri uri, RegionModel region)
            throws MmsException {
        // Region fields are set only after the superclass constructor succeeds. If it throws
        // MmsException, no object exists.
        super(context, contentType, src, contentId, uri);
        mVisible = true;
        mRegion = region;
    }

    /**
     * @param context          The context.
     * @param contentType      Type of the data presented.
     * @param src              The path.
     * @param contentId        Content Id.
     * @param data             Byte array data for this media item.
     * @param region         RegionModel of this media.
     */
    public RegionMediaModel(
            Context context, String contentType, String src, String contentId,
            byte[] data, RegionModel region) {
        // Unlike the URI constructors, this byte-array form declares no MmsException.
        super(context, contentType, src, contentId, data);
        mVisible = true;
        mRegion = region;
    }

    /**
     * @param context          The context.
     * @param contentType      Type of the data presented.
     * @param uri              Uri for the data.
     * @param region         RegionModel of this media.
     * @throws MmsException if the media model can't be created.
     */
    public RegionMediaModel(
            Context context, String contentType, Uri uri, RegionModel region)
            throws MmsException {
        // Delegates with null src and contentId, so it can still throw MmsException from the URI
        // constructor.
        this(context, contentType, null, null, uri, region);
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
