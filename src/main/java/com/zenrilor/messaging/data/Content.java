/*
 * Holds an attachment's content either as an in-memory byte array or as a cached file, together
 * with its type, display name, size, URI and EXIF rotation. When a cached file is set,
 * getInputStream and getData read from it; otherwise they read the byte array. The rotation is
 * read lazily from the stream and then kept. close deletes the cached file and clears the fields.
 */
package com.zenrilor.messaging.data;

import android.net.Uri;

import com.zenrilor.messaging.exif.ExifInterface;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Content implements Closeable {

    private String type = null;

    private byte[] data = null;

    private File cachedFile = null;

    private String displayName = null;

    private long contentSize = 0L;

    /**
     * -1 means the rotation has not been read yet or the last read failed; close sets it to 0.
     */
    private int orientation = -1;

    private Uri contentUri = null;

    /**
     * A successful read is cached, while a failed read leaves -1 so the next call tries again.
     */
    public int getOrientation() {
        if (orientation != -1) {
            return orientation;
        }
        try (InputStream inputStream = getInputStream()) {
            if (orientation == -1) {
                try {
                    ExifInterface ei = new ExifInterface();
                    ei.readExif(inputStream);

                    Integer tag = ei.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                    if (tag != null) {
                        // Stores the rotation that getRotationForOrientationValue gives for the
                        // EXIF orientation tag, not the raw tag value.
                        orientation = ExifInterface.getRotationForOrientationValue(tag.shortValue());
                    }
                } catch (Exception | AssertionError e) {
                    orientation = -1;
                }

                setOrientation(orientation);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            orientation = -1;
            e.printStackTrace();
        }
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The cached file takes priority over the byte array whenever it is set.
     */
    public InputStream getInputStream() throws FileNotFoundException, NullPointerException {
        return isCached() ? new FileInputStream(this.cachedFile)
                : new ByteArrayInputStream(this.data);
    }

    /**
     * If the cached file has gone missing, this falls back to the in-memory bytes, or to an empty
     * array when there are none.
     */
    public byte[] getData() throws IOException, OutOfMemoryError {
        try {
            if (isCached()) {
                try (InputStream inputStream = getInputStream()) {
                    return ContentUtils.getBytes(inputStream);
                }
            } else {
                return data;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // cached file is missing, return the data
            return data == null || data.length == 0 ? new byte[0] : data;
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isCached() {
        return (this.cachedFile != null);
    }

    public File getCachedFile() {
        return cachedFile;
    }

    /**
     * Creates a cache file from the current content on the first call; if that fails, the result
     * stays null.
     */
    public File getForcedCachedFile() {
        if (cachedFile == null) {
            try {
                cachedFile = ContentUtils.createCachedFileFromStream(this.getInputStream(), this.getDisplayName());
            } catch (FileNotFoundException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return cachedFile;
    }

    /**
     * Only a non-null replacement deletes the previous file; passing null just drops the reference
     * and leaves the old file on disk.
     */
    public void setCachedFile(File cachedFile) {
        if (cachedFile != null) {
            clearCachedFile();
        }

        this.cachedFile = cachedFile;
    }

    public void clearCachedFile() {
        if (cachedFile != null) {

            try {
                cachedFile.delete();
            } finally {
                cachedFile = null;
            }

        }
    }

    @Override
    public void close() {
        clearCachedFile();

        this.type = null;
        this.data = null;
        this.displayName = null;
        this.contentSize = 0L;
        // Setting 0 rather than -1 means getOrientation returns 0 after close without reading
        // again.
        this.orientation = 0;
    }
}
