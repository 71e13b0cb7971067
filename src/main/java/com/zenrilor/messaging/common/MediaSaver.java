package com.zenrilor.messaging.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the media of a message of the app's database to the shared storage: images to
 * Pictures, videos to Movies, audio to Music and anything else to Download. The copy runs off the
 * main thread and a toast tells how it went.
 */
public class MediaSaver {

    private static final String TAG = "MediaSaver";

    private final Activity mActivity;

    public MediaSaver(Activity activity) {
        mActivity = activity;
    }

    public void saveMedia(final long messageId) {
        new Thread(() -> {
            boolean success = save(messageId);
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity,
                    success ? R.string.copy_to_sdcard_success : R.string.copy_to_sdcard_fail,
                    Toast.LENGTH_SHORT).show());
        }).start();
    }

    private boolean save(long messageId) {
        Message message = DataSource.INSTANCE.getMessage(mActivity, messageId);
        if (message == null || message.getData() == null || message.getMimeType() == null) {
            return false;
        }
        String mimeType = message.getMimeType();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        String name = "MEDIA_" + System.currentTimeMillis() + (extension != null ? "." + extension : "");
        ContentResolver resolver = mActivity.getContentResolver();

        try (InputStream input = resolver.openInputStream(Uri.parse(message.getData()))) {
            if (input == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(mimeType));
                Uri target = resolver.insert(collectionFor(mimeType), values);
                if (target == null) {
                    return false;
                }
                try (OutputStream output = resolver.openOutputStream(target)) {
                    if (output == null) {
                        return false;
                    }
                    copy(input, output);
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryFor(mimeType));
                if (!directory.exists() && !directory.mkdirs()) {
                    return false;
                }
                File file = new File(directory, name);
                try (OutputStream output = new FileOutputStream(file)) {
                    copy(input, output);
                }
                ImageUtils.galleryAddPic(file.getAbsolutePath(), mActivity);
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "could not save the media of message " + messageId, e);
            return false;
        }
    }

    private static String directoryFor(String mimeType) {
        if (mimeType.startsWith("image/")) {
            return Environment.DIRECTORY_PICTURES;
        } else if (mimeType.startsWith("video/")) {
            return Environment.DIRECTORY_MOVIES;
        } else if (mimeType.startsWith("audio/")) {
            return Environment.DIRECTORY_MUSIC;
        }
        return Environment.DIRECTORY_DOWNLOADS;
    }

    private static Uri collectionFor(String mimeType) {
        if (mimeType.startsWith("image/")) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("video/")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("audio/")) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        output.flush();
    }
}
