package com.zenrilor.messaging.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content URIs for the app's media files, which other apps can open through the app's
 * FileProvider, and drawing an icon over a media thumbnail.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * The FileProvider content URI of a file of the app, or null without a file.
     */
    public static Uri createContentUri(Context context, File file) {
        if (file == null) {
            return null;
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * A content URI for stored media data: a content URI is kept as it is, a file URI or a plain
     * path becomes the FileProvider URI of that file.
     */
    public static Uri createContentUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri;
        }
        return createContentUri(context, new File(uri.getPath()));
    }

    /**
     * Copies the content behind the URI (e.g. a picked gallery image) into the app's files, named
     * with the extension of the MIME type, and returns the copy's content URI. When the content
     * can't be read the URI is returned as it is.
     */
    public static Uri createInternalContentUri(Context context, Uri uri, String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File file = new File(context.getFilesDir(), "media_" + System.currentTimeMillis()
                + (extension != null ? "." + extension : ""));
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return uri;
            }
            IOUtilsKt.writeToOutputAndCleanup(input, new FileOutputStream(file));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "could not copy " + uri, e);
            file.delete();
            return uri;
        }
        return createContentUri(context, file);
    }

    /**
     * Draws the drawable resource (e.g. a play icon) in the middle of the bitmap, at most a third
     * of the bitmap's shorter side in size. The bitmap itself is changed; an immutable one is left
     * as it is.
     */
    public static void overlayBitmap(Context context, Bitmap bitmap, int drawableRes) {
        Drawable overlay = AppCompatResources.getDrawable(context, drawableRes);
        if (overlay == null || !bitmap.isMutable()) {
            return;
        }
        int maxSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 3;
        int width = overlay.getIntrinsicWidth() > 0 ? overlay.getIntrinsicWidth() : maxSize;
        int height = overlay.getIntrinsicHeight() > 0 ? overlay.getIntrinsicHeight() : maxSize;
        if (Math.max(width, height) > maxSize) {
            float scale = (float) maxSize / Math.max(width, height);
            width = Math.round(width * scale);
            height = Math.round(height * scale);
        }
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        overlay.setBounds(left, top, left + width, top + height);
        overlay.draw(new Canvas(bitmap));
    }
}
