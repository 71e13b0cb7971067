package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.BuildConfig;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.database.model.Message;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * General helpers of the app: system thread ids, phone number formats, the selection arrays of
 * the lists, screen sizes, image files and a shared progress dialog.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Numbers of the poll follow conversations start with this prefix, followed by the user id.
     */
    private static final String FOLLOW_NUMBER_PREFIX = "+859";

    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
    private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    /**
     * Longest side, in pixels, of a bitmap from compress_bitmap_from_filepath.
     */
    private static final int COMPRESSED_BITMAP_SIZE = 1024;

    private static ProgressDialog progressDialog;

    /**
     * A key and value pair, e.g. a created file and its path.
     */
    public static class MyEntryClass<K, V> implements Map.Entry<K, V> {
        private final K key;
        private V value;

        public MyEntryClass(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            V old = this.value;
            this.value = value;
            return old;
        }
    }

    /**
     * The id of the existing one-to-one system thread with this number, or -1 when there is
     * none. No thread is created.
     */
    public static long getThreadId(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)) {
            return -1;
        }
        try {
            // First the canonical address ids that stand for the number, then the thread whose
            // only recipient is one of them.
            Set<String> addressIds = new HashSet<>();
            try (Cursor addresses = context.getContentResolver().query(CANONICAL_ADDRESSES_URI,
                    new String[]{"_id", "address"}, null, null, null)) {
                if (addresses == null) {
                    return -1;
                }
                while (addresses.moveToNext()) {
                    String address = addresses.getString(1);
                    if (address != null && (address.equalsIgnoreCase(number) || PhoneNumberUtils.compare(address, number))) {
                        addressIds.add(addresses.getString(0));
                    }
                }
            }
            if (addressIds.isEmpty()) {
                return -1;
            }
            try (Cursor threads = context.getContentResolver().query(THREADS_URI,
                    new String[]{Telephony.Threads._ID, Telephony.Threads.RECIPIENT_IDS}, null, null, null)) {
                if (threads == null) {
                    return -1;
                }
                while (threads.moveToNext()) {
                    String recipientIds = threads.getString(1);
                    if (recipientIds != null && addressIds.contains(recipientIds.trim())) {
                        return threads.getLong(0);
                    }
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "thread lookup failed", e);
        }
        return -1;
    }

    /**
     * The system thread of the number, created when missing; -1 when the provider gives none.
     */
    public static long getOrCreateThreadId(Context context, String number) {
        try {
            return Telephony.Threads.getOrCreateThreadId(context, number);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "no thread for " + number, e);
            return -1;
        }
    }

    /**
     * The system thread of the recipients, created when missing; -1 when the provider gives none.
     */
    public static long getOrCreateThreadId(Context context, Set<String> recipients) {
        try {
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "no thread for " + recipients, e);
            return -1;
        }
    }

    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * The number of the poll follow conversation with a user, e.g. "+85942" for user 42.
     */
    public static String getFollowNumber(int userId) {
        return FOLLOW_NUMBER_PREFIX + userId;
    }

    /**
     * The selected conversations of the legacy list, in key order.
     */
    public static List<Conversation> getValuesFromSparseArray(LongSparseArray<?> array) {
        List<Conversation> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                values.add((Conversation) array.valueAt(i));
            }
        }
        return values;
    }

    /**
     * The selected conversations of the list, in key order.
     */
    public static List<com.zenrilor.messaging.database.model.Conversation> getValuesFromSparseArrayNew(LongSparseArray<?> array) {
        List<com.zenrilor.messaging.database.model.Conversation> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                values.add((com.zenrilor.messaging.database.model.Conversation) array.valueAt(i));
            }
        }
        return values;
    }

    /**
     * The selected messages, in key order.
     */
    public static List<Message> getValuesFromSparseArrayMessagesNew(LongSparseArray<?> array) {
        List<Message> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                values.add((Message) array.valueAt(i));
            }
        }
        return values;
    }

    /**
     * The selected thread ids of the legacy list, in key order.
     */
    public static Set<Long> getKeySetForMessage(LongSparseArray<?> array) {
        return keysOf(array);
    }

    /**
     * The selected thread ids of the list, in key order; empty for no selection.
     */
    public static Set<Long> getKeySetForMessageNew(LongSparseArray<?> array) {
        return keysOf(array);
    }

    private static Set<Long> keysOf(LongSparseArray<?> array) {
        Set<Long> keys = new LinkedHashSet<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                keys.add(array.keyAt(i));
            }
        }
        return keys;
    }

    /**
     * The file path behind a file, document or media URI, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:DCIM/photo.jpg" is a path under the primary external storage.
                String[] split = documentId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (documentId.startsWith("raw:")) {
                    return documentId.substring(4);
                }
                // A non-numeric id has no path that can be looked up here.
                Uri contentUri;
                try {
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(documentId));
                } catch (NumberFormatException e) {
                    return null;
                }
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42" is row 42 of the images table.
                String[] split = documentId.split(":", 2);
                Uri contentUri;
                switch (split[0]) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        return null;
                }
                return getDataColumn(context, contentUri, "_id = ?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index == -1 ? null : cursor.getString(index);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "no data column for " + uri, e);
        }
        return null;
    }

    /**
     * The key form of a number used for lookups and stored numbers: E.164 when it parses for the
     * device country, e.g. "(555) 123-4567" in the US gives "+15551234567"; otherwise the
     * number without separators.
     */
    public static String getFormattedPhoneNumber(String number, Context context) {
        if (number == null) {
            return "";
        }
        String stripped = PhoneNumberUtils.stripSeparators(number);
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(stripped, getDeviceISOCountryCode(context));
            return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return stripped;
        }
    }

    /**
     * E.164 form of a number only when it is a valid number for the device country, e.g.
     * "+15551234567"; any other number is returned exactly as given.
     */
    public static String getExactFormattedPhoneNumber(String number, Context context) {
        if (number == null) {
            return null;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse(number, getDeviceISOCountryCode(context));
            if (util.isValidNumber(parsed)) {
                return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            Log.v(TAG, "not a phone number: " + number);
        }
        return number;
    }

    /**
     * E.164 form of a number for the device country; the number itself when it can't be parsed.
     */
    public static String getNumberToE164(String number) {
        MessagingApp application = MessagingApp.getApplication();
        String region = application != null ? application.getDeviceCountryCode() : Locale.getDefault().getCountry();
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, region);
            return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * Upper case ISO code of the device country, e.g. "US": from the SIM, else the network, else
     * the locale.
     */
    public static String getDeviceISOCountryCode(Context context) {
        String country = null;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            country = manager.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = manager.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * The dialling code of the device country without "+", e.g. "1" in the US; "" when unknown.
     */
    public static String GetCountryZipCode(Context context) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getDeviceISOCountryCode(context));
        return code == 0 ? "" : String.valueOf(code);
    }

    /**
     * The display name of a country ISO code, e.g. "Germany" for "DE".
     */
    public static String GetCountryZipCode(String isoCountryCode) {
        return new Locale("", isoCountryCode).getDisplayCountry().trim();
    }

    /**
     * Height of the status bar: the top of the window's visible frame, or the system dimension
     * before the window is laid out.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        if (frame.top > 0) {
            return frame.top;
        }
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Height of the display in pixels.
     */
    public static int getDmHeightPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static void runOnMainDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * Creates an empty JPEG file in the app's pictures folder for the camera to fill. A null
     * name gets one from the current time, e.g. "JPEG_20240501_100000_". Returns the file and its
     * path.
     */
    public static MyEntryClass<File, String> createTempImageFile(Context context, String name) throws IOException {
        String prefix = name != null ? name
                : "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("no storage for pictures");
        }
        File image = File.createTempFile(prefix, ".jpg", storageDir);
        return new MyEntryClass<>(image, image.getAbsolutePath());
    }

    public static Bitmap get_bitmap_from_filepath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the image scaled down by a power of two until its longest side is at most 1024
     * pixels.
     */
    public static Bitmap compress_bitmap_from_filepath(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int sampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sampleSize > COMPRESSED_BITMAP_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * True for the production flavors, whose names start with "prod".
     */
    public static boolean isVersionProduction() {
        return BuildConfig.FLAVOR.startsWith("prod");
    }

    /**
     * Shows the shared, non-cancelable progress dialog with the message, replacing one already
     * shown.
     */
    public static void showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The shared progress dialog while the contacts are read.
     */
    public static void showReadContactsProgressDialog(Context context, String message) {
        showProgressDialog(context, message);
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The dialog's window was already gone with its activity.
                Log.w(TAG, "progress dialog no longer attached", e);
            }
            progressDialog = null;
        }
    }
}
