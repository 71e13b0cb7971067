/*
 * Turns one message part into a media model chosen by its MIME content type. Image, video and
 * audio parts are built from the part's data URI, while vCard and plain-text parts are built from
 * its charset and raw bytes. Any unmatched type yields null, as does a failed URI-based build, so
 * callers must handle a null result.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.util.Log;

import com.google.android.mms.pdu_alt.PduPart;

/**
 * Factory that creates media models for the parts of a message.
 */
public class MediaModelFactory {
    /**
     * Create MediaModel for a PduPart
     */
    public static MediaModel getGenericMediaModel(
            Context context, String contentType, PduPart part) {
        MediaModel result = null;
        // The contentType must be non-null, and these prefix checks are case-sensitive while the
        // two text checks below ignore case.
        if (contentType.startsWith("image/")) {
            result = createImageModel(context, part);
        } else if (contentType.startsWith("video/")) {
            result = createVideoModel(context, part);
        } else if (contentType.startsWith("audio/")) {
            result = createAudioModel(context, part);
        } else if (contentType.equalsIgnoreCase("text/x-vcard")) {
            // The caller's content type is passed on unchanged, so the model keeps its original
            // casing.
            result = createVCardModel(context, part, contentType);
        } else if (contentType.equalsIgnoreCase("text/plain")) {
            result = createTextModel(context, part, contentType);
        } else if (!contentType.equals("application/smil")) {
            // SMIL parts are skipped silently; anything else is reported
            Log.e("MediaModel", "unsupported media type: " + contentType);
        }
        return result;
    }

    private static MediaModel createVCardModel(
            Context context, PduPart part, String contentType) {
        // The model is built from in-memory bytes with no src or region, unlike the URI-based
        // builders below.
        return new VCardModel(context, contentType, null, part.getCharset(),
                part.getData(), null);
    }

    private static MediaModel createTextModel(
            Context context, PduPart part, String contentType) {
        return new TextModel(context, contentType, null, part.getCharset(),
                part.getData(), null);
    }

    private static MediaModel createAudioModel(Context context, PduPart part) {
        try {
            // Any construction failure is printed and turned into a null result instead of being
            // thrown.
            return new AudioModel(context, part.getDataUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static MediaModel createVideoModel(Context context, PduPart part) {
        try {
            return new VideoModel(context, part.getDataUri(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static MediaModel createImageModel(Context context, PduPart part) {
        try {
            return new ImageModel(context, part.getDataUri(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
