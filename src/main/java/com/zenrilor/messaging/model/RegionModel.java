package com.zenrilor.messaging.model;

/**
 * A region of the slide layout, the rectangle a visual media item (text, image, video or vCard)
 * is shown in. Sizes are in pixels of the slide layout.
 */
public class RegionModel extends Model {
    private final String mRegionId;
    private final int mLeft;
    private final int mTop;
    private final int mWidth;
    private final int mHeight;

    public RegionModel(String regionId, int left, int top, int width, int height) {
        mRegionId = regionId;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
