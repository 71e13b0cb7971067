package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap and image-file helpers: drawables as bitmaps, round avatars, EXIF orientation, JPEG
 * recompression for upload, and new files for downloaded media, either in the shared storage
 * (where the gallery finds them) or in the app's own external files.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    private static final int COMPRESS_QUALITY = 80;

    /**
     * The drawable as a bitmap at its own size: a bitmap drawable gives its bitmap, any other
     * drawable is drawn on a new one (1x1 when it has no size of its own).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * The drawable drawn to fill a new bitmap of the given size (at least 1x1), with its colour
     * filter applied.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The middle of the bitmap, scaled to cover it, cut out as a circle of the given radius on a
     * transparent square. A radius of 0 or less throws IllegalArgumentException.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int radius) {
        int size = radius * 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = Math.max((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - bitmap.getWidth() * scale) / 2f, (size - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(radius, radius, radius, paint);
        return output;
    }

    /**
     * The extension of a path or URL without the dot, e.g. "jpg" for "images/a.jpg"; the whole
     * text when it has no dot.
     */
    public static String getFileExt(String url) {
        return url.substring(url.lastIndexOf(".") + 1);
    }

    /**
     * The matrix that turns the image file upright as its EXIF orientation says; the identity
     * matrix when the file has none or can't be read.
     */
    public static Matrix orientationMatrix(String filePath) {
        Matrix matrix = new Matrix();
        int orientation;
        try {
            orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w(TAG, "no EXIF data in " + filePath, e);
            return matrix;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                break;
        }
        return matrix;
    }

    /**
     * A smaller copy of a JPEG for upload: at most 1024 pixels on its longest side, turned upright
     * and saved at quality 80 in the cache. When the image can't be decoded or written, the
     * original file is returned.
     */
    public static File getNewCompressImage(String filePath) {
        File original = new File(filePath);
        Bitmap bitmap = Utils.compress_bitmap_from_filepath(filePath);
        if (bitmap == null) {
            return original;
        }
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                orientationMatrix(filePath), true);
        File compressed = new File(MessagingApp.getApplication().getCacheDir(),
                "compressed_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(compressed)) {
            upright.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
        } catch (IOException e) {
            Log.w(TAG, "could not compress " + filePath, e);
            return original;
        }
        return compressed;
    }

    /**
     * A new, empty image file with the extension, e.g. "IMG_20240501_100000_123.jpg". With
     * sharedStorage true it goes to the shared Pictures folder, otherwise to the app's own
     * pictures folder (its files folder when there is no external storage).
     */
    public static File createImageFile(String extension, boolean sharedStorage) throws IOException {
        return createFile("IMG_", extension, Environment.DIRECTORY_PICTURES, sharedStorage);
    }

    /**
     * A new, empty file for a media part of the MIME type, in the folder for its kind (Pictures,
     * Movies, Music or Download), placed as createImageFile places images. The extension comes
     * from the part's name, else from the MIME type.
     */
    public static File createMediaFile(String mimeType, String partName, boolean sharedStorage) throws IOException {
        String extension = null;
        if (partName != null && partName.lastIndexOf('.') > 0) {
            extension = getFileExt(partName);
        }
        if (extension == null || extension.isEmpty()) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        String directory;
        String prefix;
        if (mimeType != null && mimeType.startsWith("image/")) {
            directory = Environment.DIRECTORY_PICTURES;
            prefix = "IMG_";
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            directory = Environment.DIRECTORY_MOVIES;
            prefix = "VID_";
        } else if (mimeType != null && mimeType.startsWith("audio/")) {
            directory = Environment.DIRECTORY_MUSIC;
            prefix = "AUD_";
        } else {
            directory = Environment.DIRECTORY_DOWNLOADS;
            prefix = "FILE_";
        }
        return createFile(prefix, extension, directory, sharedStorage);
    }

    /**
     * Asks the media scanner to add the file, so the gallery shows it.
     */
    public static void galleryAddPic(String path, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(mediaScanIntent);
    }

    private static File createFile(String prefix, String extension, String type, boolean sharedStorage)
            throws IOException {
        File directory;
        if (sharedStorage) {
            directory = Environment.getExternalStoragePublicDirectory(type);
        } else {
            Context context = MessagingApp.getApplication();
            directory = context.getExternalFilesDir(type);
            if (directory == null) {
                directory = new File(context.getFilesDir(), type);
            }
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("could not create " + directory);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
        return File.createTempFile(prefix + stamp + "_", suffix, directory);
    }
}
