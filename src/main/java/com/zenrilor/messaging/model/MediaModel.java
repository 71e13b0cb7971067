package com.zenrilor.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.mms.MmsException;
import com.google.android.mms.smil.SmilHelper;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.smil.ElementTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * One media part of an MMS slide. The media is held either as a content URI (images, video,
 * audio) or as the part's bytes (text, vCard). The tag is the SMIL element name ("text", "img",
 * "video", "audio" or "vcard") and decides which kind of media this is.
 */
public abstract class MediaModel extends Model implements EventListener {

    protected final Context mContext;
    protected final String mTag;
    protected final String mContentType;
    /**
     * The part's name in the message; may be null.
     */
    protected final String mSrc;
    protected final Uri mUri;
    protected final byte[] mData;
    /**
     * The SMIL fill of the media, ElementTime.FILL_REMOVE or FILL_FREEZE (1). Parts that come
     * without SMIL timing keep FILL_REMOVE.
     */
    protected int mFill = ElementTime.FILL_REMOVE;
    private final long mSize;

    /**
     * A null contentType is read from the content resolver, then from the URI's file extension.
     *
     * @throws MmsException when no content type can be found or the URI cannot be opened.
     */
    public MediaModel(Context context, String tag, String contentType, String src, Uri uri)
            throws MmsException {
        if (uri == null) {
            throw new MmsException("No data uri for " + tag);
        }
        mContext = context;
        mTag = tag;
        mSrc = src;
        mUri = uri;
        mData = null;
        mContentType = contentType != null ? contentType : resolveContentType(context, uri);
        if (mContentType == null) {
            throw new MmsException("Unknown content type of " + uri);
        }
        mSize = readMediaSize(context, uri);
    }

    /**
     * A null data array counts as empty.
     */
    public MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = null;
        mData = data != null ? data : new byte[0];
        mSize = mData.length;
    }

    private static String resolveContentType(Context context, Uri uri) {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            type = context.getContentResolver().getType(uri);
        }
        if (type == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && !extension.isEmpty()) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return type;
    }

    /**
     * The length the resolver reports, or, when it does not know it, the bytes counted from the
     * stream.
     */
    private static long readMediaSize(Context context, Uri uri) throws MmsException {
        ContentResolver resolver = context.getContentResolver();
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            if (fd != null && fd.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH) {
                return fd.getLength();
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Counted from the stream below
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new MmsException("Cannot open " + uri);
            }
            long size = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                size += read;
            }
            return size;
        } catch (IOException | SecurityException e) {
            throw new MmsException("Cannot read " + uri, e);
        }
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Null for media held as bytes (text, vCard).
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Size of the media in bytes.
     */
    public long getMediaSize() {
        return mSize;
    }

    public boolean isText() {
        return SmilHelper.ELEMENT_TAG_TEXT.equals(mTag);
    }

    public boolean isImage() {
        return SmilHelper.ELEMENT_TAG_IMAGE.equals(mTag);
    }

    public boolean isVideo() {
        return SmilHelper.ELEMENT_TAG_VIDEO.equals(mTag);
    }

    public boolean isAudio() {
        return SmilHelper.ELEMENT_TAG_AUDIO.equals(mTag);
    }

    public boolean isVcard() {
        return SmilHelper.ELEMENT_TAG_VCARD.equals(mTag);
    }

    /**
     * A SMIL playback event for this media (start, end, seek); observers are told the media
     * changed.
     */
    @Override
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }

    /**
     * Two models are equal when they are of the same class and type and show the same media: the
     * same URI, or for media held as bytes, the same bytes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaModel other = (MediaModel) o;
        if (!Objects.equals(mTag, other.mTag) || !Objects.equals(mContentType, other.mContentType)) {
            return false;
        }
        if (mUri != null || other.mUri != null) {
            return Objects.equals(mUri, other.mUri);
        }
        return Arrays.equals(mData, other.mData);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(getClass(), mTag, mContentType);
        return 31 * result + (mUri != null ? mUri.hashCode() : Arrays.hashCode(mData));
    }
}
