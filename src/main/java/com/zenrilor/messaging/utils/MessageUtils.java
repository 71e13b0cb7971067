package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.android.mms.transaction.MmsMessageSender;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.klinker.android.send_message.BroadcastUtils;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.ui.messagelist.MessageItem;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Helpers for single messages of the system store and the local database: their URIs, reactions
 * (flags), MMS media, read reports, links in their text, and the Mei state of their recipients.
 */
public class MessageUtils {

    private static final String TAG = "MessageUtils";

    private static final String REFRESH_ACTION = "com.klinker.android.send_message.REFRESH";
    private static final String URL_PREFIX = "urlto:";
    /**
     * Matches every reaction marker, e.g. "[Flag:3]".
     */
    private static final String FLAG_MARKER_REGEX = "\\[Flag:.]";

    /**
     * The system store URI of the SMS with this id, e.g. content://sms/42.
     */
    public static Uri getMessageUriById(long messageId) {
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
    }

    /**
     * The system store URI of the MMS with this id, e.g. content://mms/42.
     */
    public static Uri getMMSMessageUriById(long messageId) {
        return ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
    }

    /**
     * Puts the reaction (code 1 to 7) on a message of the local database: its text gets the
     * "[Flag:code]" marker in place of an earlier one, the note is kept with the Mei message, and
     * the open message list is told to reload.
     */
    public static void flagMessage(Context context, Message message, int flag, String flagText) {
        Context appContext = context.getApplicationContext();
        String flagged = withFlag(message.getData(), flag);
        message.setData(flagged);
        DataSource.INSTANCE.updateMessageData(appContext, message.getId(), flagged);
        new ContactsDatabase(appContext).updateMessageFlag(message.getId(), flag, flagText);
        EventBus.getDefault().postSticky(new UpdateMessageListEvent(message.getConversationId(), null, message.getType()));
    }

    /**
     * The same for an SMS of the system store: its body gets the marker and the lists refresh.
     */
    public static void flagMessage(Context context, MessageItem messageItem, int flag, String flagText) {
        Context appContext = context.getApplicationContext();
        String flagged = withFlag(messageItem.mBody, flag);
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.BODY, flagged);
        appContext.getContentResolver().update(messageItem.mMessageUri, values, null, null);
        messageItem.mBody = flagged;
        new ContactsDatabase(appContext).updateMessageFlag(messageItem.getMessageId(), flag, flagText);
        BroadcastUtils.sendExplicitBroadcast(appContext, new Intent(), REFRESH_ACTION);
    }

    private static String withFlag(String body, int flag) {
        String text = body == null ? "" : body.replaceAll(FLAG_MARKER_REGEX, "");
        return text + "[Flag:" + flag + "]";
    }

    /**
     * True when the MMS has an image, video or audio part that can be saved.
     */
    public static boolean haveSomethingToCopyToSDCard(Context context, long msgId) {
        try (Cursor cursor = queryParts(context, msgId)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isMedia(cursor.getString(1))) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the parts of MMS " + msgId, e);
        }
        return false;
    }

    /**
     * Saves the image, video and audio parts of the MMS to the Downloads folder. True when there
     * was something to save and every part was saved.
     */
    public static boolean copyMedia(Context context, long msgId) {
        boolean copied = false;
        try (Cursor cursor = queryParts(context, msgId)) {
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                String type = cursor.getString(1);
                if (!isMedia(type)) {
                    continue;
                }
                long partId = cursor.getLong(0);
                if (!copyPart(context, partId, type, partFileName(cursor, partId, type))) {
                    return false;
                }
                copied = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the parts of MMS " + msgId, e);
            return false;
        }
        return copied;
    }

    /**
     * Columns: 0 _id, 1 ct, 2 name, 3 fn, 4 cl.
     */
    private static Cursor queryParts(Context context, long msgId) {
        return context.getContentResolver().query(Uri.parse("content://mms/part"),
                new String[]{"_id", "ct", "name", "fn", "cl"}, "mid = ?",
                new String[]{String.valueOf(msgId)}, null);
    }

    private static boolean isMedia(String type) {
        if (type == null) {
            return false;
        }
        String lower = type.toLowerCase(Locale.ROOT);
        return lower.startsWith("image/") || lower.startsWith("video/") || lower.startsWith("audio/");
    }

    /**
     * The part's own name, file name or content location, else "mms_<part id>" with the
     * extension of its type.
     */
    private static String partFileName(Cursor cursor, long partId, String type) {
        for (int column = 2; column <= 4; column++) {
            String name = cursor.getString(column);
            if (!TextUtils.isEmpty(name) && !name.startsWith("<")) {
                return new File(name).getName();
            }
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type.toLowerCase(Locale.ROOT));
        return "mms_" + partId + (extension == null ? "" : "." + extension);
    }

    private static boolean copyPart(Context context, long partId, String type, String fileName) {
        ContentResolver resolver = context.getContentResolver();
        Uri partUri = Uri.parse("content://mms/part/" + partId);
        try (InputStream in = resolver.openInputStream(partUri)) {
            if (in == null) {
                return false;
            }
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                out = target == null ? null : resolver.openOutputStream(target);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) {
                    return false;
                }
                out = new FileOutputStream(uniqueFile(dir, fileName));
            }
            if (out == null) {
                return false;
            }
            try (OutputStream saved = out) {
                FileUtils.copy(in, saved);
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "could not save MMS part " + partId, e);
            return false;
        }
    }

    /**
     * The file in dir, with " (1)", " (2)" and so on before the extension while the name is
     * taken.
     */
    private static File uniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + extension);
        }
        return file;
    }

    /**
     * Sends the read report with this status (e.g. 129, deleted without being read) for every
     * unread received MMS whose sender asked for one, in the given threads or in all threads when
     * threadIds is null. The callback then runs on the main thread.
     */
    public static void handleReadReport(final Context context, final Collection<Long> threadIds,
                                        final int status, final Runnable callback) {
        final Context appContext = context.getApplicationContext();
        MessagingApp.getApplication().mExecutor.execute(() -> {
            StringBuilder selection = new StringBuilder()
                    .append(Telephony.Mms.READ).append(" = 0 AND ")
                    .append(Telephony.Mms.READ_REPORT).append(" = ").append(PduHeaders.VALUE_YES);
            if (threadIds != null) {
                selection.append(" AND ").append(Telephony.Mms.THREAD_ID).append(" IN (")
                        .append(TextUtils.join(",", threadIds)).append(')');
            }
            try (Cursor cursor = appContext.getContentResolver().query(Telephony.Mms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Mms._ID, Telephony.Mms.MESSAGE_ID}, selection.toString(), null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, cursor.getLong(0));
                        String from = AddressUtils.getFrom(appContext, uri);
                        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(cursor.getString(1))) {
                            MmsMessageSender.sendReadRec(appContext, from, cursor.getString(1), status);
                        }
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "could not send the read reports", e);
            }
            new Handler(Looper.getMainLooper()).post(callback);
        });
    }

    /**
     * The subject to show above an MMS text, or null when there is none worth showing: empty, or
     * only repeating the start of the body, as some phones do. The context is for the caller's
     * convenience and not needed here.
     */
    public static String cleanseMmsSubject(Context context, String subject, String body) {
        if (TextUtils.isEmpty(subject) || subject.trim().isEmpty()) {
            return null;
        }
        if (body != null && body.trim().startsWith(subject.trim())) {
            return null;
        }
        return subject;
    }

    /**
     * The link of a poll choice: for "urlto:<link> label" the characters after the prefix up to
     * the first white space, exactly as written, so callers can strip prefix plus link from the
     * text; otherwise the first web address in the text. Empty when there is none.
     */
    public static String extractLink(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.toLowerCase(Locale.ROOT).startsWith(URL_PREFIX)) {
            String rest = trimmed.substring(URL_PREFIX.length());
            int end = 0;
            while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))) {
                end++;
            }
            return rest.substring(0, end);
        }
        Matcher matcher = Patterns.WEB_URL.matcher(trimmed);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * The host of a link, for showing it short, e.g. "https://www.example.com/a/b" gives
     * "www.example.com". A link without a scheme is read as http.
     *
     * @throws MalformedURLException when the link has no host
     */
    public static String parseUrl(String url) throws MalformedURLException {
        String link = url == null ? "" : url.trim();
        if (!link.contains("://")) {
            link = "http://" + link;
        }
        String host = new URL(link).getHost();
        if (TextUtils.isEmpty(host)) {
            throw new MalformedURLException("no host in " + url);
        }
        return host;
    }

    /**
     * Opens the address book to add the number to a new or existing contact.
     */
    public static void addToContacts(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no address book to add " + number, e);
        }
    }

    /**
     * True when there are numbers and every one belongs to a Mei user.
     */
    public static boolean areAllMeiUsers(String[] numbers, Context context) {
        if (numbers == null || numbers.length == 0 || context == null) {
            return false;
        }
        return new ContactsDatabase(context).areAllMeiUsers(numbers);
    }

    /**
     * True when there are numbers and every one belongs to a Mei user with data messages on.
     * Numbers are matched the way areAllMeiUsers matches them.
     */
    public static boolean allHaveDMEnabled(String[] numbers, Context context) {
        if (numbers == null || numbers.length == 0 || context == null) {
            return false;
        }
        ContactsDatabase helper = new ContactsDatabase(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        try {
            for (String number : numbers) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT isDMEnabled FROM users WHERE name LIKE ? AND userID != -1 LIMIT 1",
                        new String[]{"%" + number + "%"})) {
                    if (!cursor.moveToFirst() || cursor.getInt(0) != 1) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            // A helper built while no shared one exists becomes ContactsDatabase.instance, whose
            // handle every other caller keeps using; only a helper of this call's own is closed.
            if (helper != ContactsDatabase.instance) {
                helper.close();
            }
        }
    }
}
