package com.zenrilor.messaging.exif;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF tags of an image stream by their numeric tag ids (TAG_ORIENTATION is EXIF tag
 * 0x0112), and turns an orientation value into a rotation in degrees. The parsing itself is done by
 * AndroidX's ExifInterface.
 */
public class ExifInterface {

    /**
     * The EXIF orientation tag (0x0112): 1 is upright, 3 upside down, 6 turned a quarter clockwise,
     * 8 a quarter counter-clockwise; 2, 4, 5 and 7 are the mirrored forms.
     */
    public static final int TAG_ORIENTATION = 0x0112;

    private androidx.exifinterface.media.ExifInterface mExif;

    public ExifInterface() {
    }

    /**
     * Parses the EXIF block of the stream, replacing the tags read before. The stream is read but
     * not closed.
     */
    public void readExif(InputStream inputStream) throws IOException {
        mExif = new androidx.exifinterface.media.ExifInterface(inputStream);
    }

    /**
     * The value of the tag as an integer, or null when nothing has been read, the tag id is not
     * known here or the image does not carry the tag.
     */
    public Integer getTagIntValue(int tagId) {
        if (mExif == null) {
            return null;
        }
        String name = tagName(tagId);
        if (name == null || !mExif.hasAttribute(name)) {
            return null;
        }
        int value = mExif.getAttributeInt(name, Integer.MIN_VALUE);
        return value == Integer.MIN_VALUE ? null : value;
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that an orientation value asks for.
     * Mirrored forms give the rotation of their unmirrored counterpart; unknown values give 0.
     */
    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180:
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270:
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    private static String tagName(int tagId) {
        if (tagId == TAG_ORIENTATION) {
            return androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION;
        }
        return null;
    }
}
