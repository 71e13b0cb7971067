package com.zenrilor.messaging.transaction;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.mms.pdu_alt.PduHeaders;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.receiver.DeleteFailedReceiver;
import com.zenrilor.messaging.receiver.MarkReadReceiver;
import com.zenrilor.messaging.receiver.MarkSeenReceiver;
import com.zenrilor.messaging.receiver.ResendFailedReceiver;
import com.zenrilor.messaging.ui.activities.MainActivity;
import com.zenrilor.messaging.ui.messagelist.MessageItem;
import com.zenrilor.messaging.ui.view.FlagMessageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The app's notifications. Each conversation with new incoming messages (unread and unseen in the
 * system store) gets one notification, tagged "conversation" with the thread id as its id; marking
 * the messages seen or read removes it on the next update. Beside those come the failed-sending
 * notice and the notices pushed by the messaging server: poll results, polls to moderate,
 * reactions to a sent message and Mei notifications.
 *
 * Conversation notifications use the messages channel, whose id is kept in
 * CAPreference.NOTIFICATIONS_CHANNEL_ID because a channel's sound, light and vibration are fixed
 * once it exists: the settings replace the channel under a new id when those change. Everything
 * else uses one general channel.
 */
public class NotificationManager {

    private static final String TAG = NotificationManager.class.getSimpleName();

    /** Untagged id of the failed-messages notification. DeleteFailedHandler dismisses it. */
    private static final int NOTIFICATION_ID_FAILED = 4695;

    /** Untagged id of the poll results notification. MainActivity dismisses it. */
    private static final int NOTIFICATION_ID_POLL_RESULTS = 5498;

    private static final String TAG_CONVERSATION = "conversation";
    private static final String TAG_POLL_TO_MODERATE = "poll_to_moderate";
    private static final String TAG_FLAG = "flag";
    private static final String TAG_MEI = "mei";

    /**
     * Messages channel id for thread 0 before any rebuild, the same as the default of
     * CAPreference.NOTIFICATIONS_CHANNEL_ID.
     */
    private static final String MESSAGES_CHANNEL_ID_BASE = "notifications_channel";
    private static final String GENERAL_CHANNEL_ID = "mei_notifications_channel";

    /** Kinds of PendingIntent, the second argument of buildRequestCode. */
    private static final int REQUEST_OPEN_CONVERSATION = 1;
    private static final int REQUEST_MARK_READ = 2;
    private static final int REQUEST_MARK_SEEN = 3;
    private static final int REQUEST_POLL_TO_MODERATE = 4;
    private static final int REQUEST_MODERATE_URL = 5;
    private static final int REQUEST_POLL_RESULTS = 6;
    private static final int REQUEST_FAILED = 7;
    private static final int REQUEST_MEI = 8;

    /** Thread id that matches no conversation: update alerts for none. */
    private static final long NO_THREAD = -2L;

    /** Newest messages shown in one conversation notification. */
    private static final int MAX_MESSAGES_SHOWN = 10;

    /** LED color stored by the settings' color picker, as a decimal string. */
    private static final String PREF_THEME_LED = "pref_key_theme_led";
    private static final String DEFAULT_LED_COLOR = "-48060";

    private static volatile boolean sInitialized = false;

    /**
     * Conversations this process has posted. Below API 23 the system cannot list the posted
     * notifications, so this is what update cancels from.
     */
    private static final Set<Long> sShownThreads = Collections.synchronizedSet(new HashSet<>());

    /** One incoming message as a conversation notification shows it. */
    private static final class IncomingMessage {
        final long threadId;
        final String sender;
        final CharSequence body;
        final long date;

        IncomingMessage(long threadId, String sender, CharSequence body, long date) {
            this.threadId = threadId;
            this.sender = sender;
            this.body = body;
            this.date = date;
        }
    }

    /**
     * Creates the notification channels. Callers run it once the messaging permissions are
     * granted; a later call leaves the settings of existing channels as they are.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        createNotificationChannel(appContext, 0L);
        createGeneralChannel(appContext);
        sInitialized = true;
        Log.d(TAG, "Initialized");
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Shows the conversations with new messages after one arrived in threadId: that conversation
     * alerts (sound, vibration, light, heads-up) and the others are refreshed silently. A
     * threadId that matches no conversation, such as -2 after boot, shows them all silently.
     * Needs READ_SMS.
     */
    public static void create(Context context, long threadId) {
        showConversations(context.getApplicationContext(), threadId);
    }

    /**
     * Brings the conversation notifications in line with the system store without alerting:
     * conversations whose messages were read, seen or deleted lose theirs, and the others show
     * their current messages. With CAPreference.NOTIFICATIONS off all are removed. Needs
     * READ_SMS.
     */
    public static void update(Context context) {
        showConversations(context.getApplicationContext(), NO_THREAD);
    }

    /**
     * Cancels the untagged notification with this id, such as 4695 (failed messages) or 5498
     * (poll results).
     */
    public static void dismiss(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * Shows, or refreshes, notification 4695 for the SMS that failed to send, with actions to
     * resend or delete them; with none left it is removed. Both actions carry the failed
     * conversations as the long[] extra "threads_id".
     */
    @SuppressLint("MissingPermission")
    public static void notifyFailed(Context context) {
        Context appContext = context.getApplicationContext();

        LinkedHashSet<Long> threadIds = new LinkedHashSet<>();
        int count = 0;
        String firstAddress = null;
        String firstBody = null;
        try (Cursor cursor = appContext.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
                Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_FAILED, null,
                Telephony.Sms.DEFAULT_SORT_ORDER)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (count == 0) {
                        firstAddress = cursor.getString(1);
                        firstBody = cursor.getString(2);
                    }
                    threadIds.add(cursor.getLong(0));
                    count++;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot read failed messages", e);
            return;
        }

        if (count == 0) {
            dismiss(appContext, NOTIFICATION_ID_FAILED);
            return;
        }

        long[] threads = new long[threadIds.size()];
        int i = 0;
        for (Long threadId : threadIds) {
            threads[i++] = threadId;
        }

        String text;
        if (count == 1) {
            text = getContactName(appContext, firstAddress, new HashMap<>()) + ": "
                    + (firstBody == null ? "" : firstBody);
        } else {
            text = appContext.getResources().getQuantityString(
                    R.plurals.notification_failed_messages, count, count);
        }

        PendingIntent contentIntent;
        if (threads.length == 1) {
            contentIntent = conversationIntent(appContext, threads[0]);
        } else {
            contentIntent = mainActivityIntent(appContext, new Intent(appContext, MainActivity.class),
                    buildRequestCode(0L, REQUEST_FAILED));
        }

        Intent resendIntent = new Intent(appContext, ResendFailedReceiver.class);
        resendIntent.setAction(ResendFailedReceiver.RESEND_FAILED);
        resendIntent.putExtra("threads_id", threads);

        Intent deleteIntent = new Intent(appContext, DeleteFailedReceiver.class);
        deleteIntent.putExtra("threads_id", threads);

        createGeneralChannel(appContext);
        NotificationCompat.Builder builder = generalBuilder(appContext)
                .setContentTitle(appContext.getString(R.string.notification_failed_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setNumber(count)
                .setContentIntent(contentIntent)
                .addAction(0, appContext.getString(R.string.resend),
                        broadcastIntent(appContext, resendIntent, buildRequestCode(0L, REQUEST_FAILED)))
                .addAction(0, appContext.getString(R.string.delete),
                        broadcastIntent(appContext, deleteIntent, buildRequestCode(0L, REQUEST_FAILED)));

        NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID_FAILED, builder.build());
    }

    /**
     * Shows notification 5498 for a moderation result of the user's poll: firebaseMessageType 205
     * is a rejection, 206 a closed poll, and 204 and 208 an approval. It opens MainActivity with
     * "show_poll_results", which shows the stored results.
     */
    @SuppressLint("MissingPermission")
    public static void createPollResultsNotification(Context context, long pollId, long firebaseMessageType) {
        Context appContext = context.getApplicationContext();

        int body;
        if (firebaseMessageType == 205L) {
            body = R.string.notification_poll_rejected;
        } else if (firebaseMessageType == 206L) {
            body = R.string.notification_poll_closed;
        } else {
            body = R.string.notification_poll_approved;
        }

        Intent intent = new Intent(appContext, MainActivity.class);
        intent.putExtra("show_poll_results", true);

        createGeneralChannel(appContext);
        NotificationCompat.Builder builder = generalBuilder(appContext)
                .setContentTitle(appContext.getString(R.string.poll_results))
                .setContentText(appContext.getString(body))
                .setContentIntent(mainActivityIntent(appContext, intent,
                        buildRequestCode(0L, REQUEST_POLL_RESULTS)));

        NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID_POLL_RESULTS, builder.build());
        Log.d(TAG, "Poll results notification for poll " + pollId);
    }

    /**
     * Tells a moderator that poll pollId waits for review. Tapping opens the polls in MainActivity
     * ("show_poll_to_moderate"); the action opens the moderation page url in the browser.
     */
    @SuppressLint("MissingPermission")
    public static void createPollToModerateNotification(Context context, long pollId, String url) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, MainActivity.class);
        intent.putExtra("show_poll_to_moderate", true);

        Intent moderateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        moderateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent moderatePendingIntent = PendingIntent.getActivity(appContext,
                buildRequestCode(pollId, REQUEST_MODERATE_URL), moderateIntent, pendingIntentFlags());

        createGeneralChannel(appContext);
        NotificationCompat.Builder builder = generalBuilder(appContext)
                .setContentTitle(appContext.getString(R.string.notification_poll_to_moderate))
                .setContentText(appContext.getString(R.string.notification_poll_to_moderate_body))
                .setContentIntent(mainActivityIntent(appContext, intent,
                        buildRequestCode(pollId, REQUEST_POLL_TO_MODERATE)))
                .addAction(0, appContext.getString(R.string.notification_poll_moderate), moderatePendingIntent);

        NotificationManagerCompat.from(appContext).notify(TAG_POLL_TO_MODERATE, (int) pollId, builder.build());
    }

    /**
     * Shows a notification from the messaging server. A notification without a title gets the
     * app name; the body is HTML. Types 213 to 217 (follow-on poll chats) open the poll
     * discussions, the others MainActivity, which shows the stored notifications as dialogs.
     * Identical notifications replace each other.
     */
    @SuppressLint("MissingPermission")
    public static void createMeiNotification(Context context, MeiNotification meiNotification) {
        Context appContext = context.getApplicationContext();

        String title = meiNotification.getTitle() != null
                ? meiNotification.getTitle() : appContext.getString(R.string.mei_messaging);
        CharSequence body = meiNotification.getBody() != null
                ? HtmlCompat.fromHtml(meiNotification.getBody(), HtmlCompat.FROM_HTML_MODE_LEGACY) : "";

        int type = meiNotification.getType();
        Intent intent = new Intent(appContext, MainActivity.class);
        if (type >= 213 && type <= 217) {
            intent.putExtra("show_poll_discussions", true);
        }

        createGeneralChannel(appContext);
        NotificationCompat.Builder builder = generalBuilder(appContext)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                // The extras depend on the type alone, so one PendingIntent per type is enough.
                .setContentIntent(mainActivityIntent(appContext, intent, buildRequestCode(type, REQUEST_MEI)));

        int id = Objects.hash(title, meiNotification.getBody(), meiNotification.getData(), type);
        NotificationManagerCompat.from(appContext).notify(TAG_MEI, id, builder.build());
    }

    /**
     * Tells the user that the recipient reacted to a sent message (flag 1 to 7 as in
     * FlagMessageView), with the recipient's note flagText. Opens the conversation; a newer
     * reaction in the same conversation replaces it.
     */
    public static void createFlagNotification(Context context, Message message, int flag, String flagText) {
        Context appContext = context.getApplicationContext();
        showFlagNotification(appContext, message.getConversationId(), message.getData(), flag, flagText);
    }

    /**
     * The same for a message read from the system store; its thread is looked up from its uri.
     */
    public static void createFlagNotification(Context context, MessageItem messageItem, int flag, String flagText) {
        Context appContext = context.getApplicationContext();
        long threadId = getThreadId(appContext, messageItem.mMessageUri);
        if (threadId == -1L) {
            Log.w(TAG, "No thread for flagged message " + messageItem.mMessageUri);
            return;
        }
        showFlagNotification(appContext, threadId, messageItem.mBody, flag, flagText);
    }

    /**
     * The PendingIntent request code for kind (1 to 9) of an id, id * 10 + kind, so the intents
     * of different conversations or polls do not replace each other's extras. Kind 1 opens the
     * conversation.
     */
    public static int buildRequestCode(long id, int kind) {
        return (int) (id * 10 + kind);
    }

    /**
     * The messages channel id of a thread; 0 is the one every conversation uses. A new id adds the
     * current time, for replacing a channel whose sound, light or vibration changed.
     */
    public static String buildNotificationChannelId(long threadId, boolean newId) {
        String channelId = threadId == 0L
                ? MESSAGES_CHANNEL_ID_BASE : MESSAGES_CHANNEL_ID_BASE + "_" + threadId;
        return newId ? channelId + "_" + System.currentTimeMillis() : channelId;
    }

    /**
     * Creates the messages channel of a thread (API 26 and up), for thread 0 under the id in
     * CAPreference.NOTIFICATIONS_CHANNEL_ID, with the sound, vibration and LED settings in force.
     * Creating a channel that exists changes only its name.
     *
     * @throws IllegalArgumentException when the system rejects the channel
     */
    public static void createNotificationChannel(Context context, long threadId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelId = threadId == 0L
                ? getMessagesChannelId() : buildNotificationChannelId(threadId, false);
        NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(R.string.notification_channel_messages),
                android.app.NotificationManager.IMPORTANCE_HIGH);

        channel.enableVibration(CAPreferences.getBoolean(CAPreference.NOTIFICATIONS_VIBRATION));

        boolean led = CAPreferences.getBoolean(CAPreference.NOTIFICATIONS_LED);
        channel.enableLights(led);
        if (led) {
            channel.setLightColor(getLedColor(context));
        }

        Uri sound = getSoundUri();
        if (sound == null) {
            channel.setSound(null, null);
        } else {
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        }
        channel.setShowBadge(true);

        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    /**
     * Opens the system settings page of one of the app's channels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void openNotificationChannelSettings(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Synchronized so a cancel for stale conversations cannot race a post from another thread.
     */
    @SuppressLint("MissingPermission")
    private static synchronized void showConversations(Context context, long alertThreadId) {
        Map<Long, List<IncomingMessage>> conversations;
        if (CAPreferences.getBoolean(CAPreference.NOTIFICATIONS)) {
            try {
                conversations = loadNewMessages(context);
            } catch (SecurityException e) {
                // Without READ_SMS the store cannot be read; the notifications are left as they are.
                Log.w(TAG, "Cannot read new messages", e);
                return;
            }
        } else {
            conversations = Collections.emptyMap();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Set<Long> stale = getShownThreads(context);
        stale.removeAll(conversations.keySet());
        for (Long threadId : stale) {
            notificationManager.cancel(TAG_CONVERSATION, threadId.intValue());
            sShownThreads.remove(threadId);
        }

        if (conversations.isEmpty()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(getMessagesChannelId()) == null) {
            createNotificationChannel(context, 0L);
        }

        for (Map.Entry<Long, List<IncomingMessage>> entry : conversations.entrySet()) {
            long threadId = entry.getKey();
            Notification notification = buildConversationNotification(context, threadId,
                    entry.getValue(), threadId == alertThreadId);
            notificationManager.notify(TAG_CONVERSATION, (int) threadId, notification);
            sShownThreads.add(threadId);
        }
    }

    private static Set<Long> getShownThreads(Context context) {
        Set<Long> shown;
        synchronized (sShownThreads) {
            shown = new HashSet<>(sShownThreads);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.app.NotificationManager systemManager = (android.app.NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (systemManager != null) {
                for (StatusBarNotification posted : systemManager.getActiveNotifications()) {
                    if (TAG_CONVERSATION.equals(posted.getTag())) {
                        shown.add((long) posted.getId());
                    }
                }
            }
        }
        return shown;
    }

    private static Notification buildConversationNotification(Context context, long threadId,
                                                               List<IncomingMessage> messages,
                                                               boolean alert) {
        IncomingMessage last = messages.get(messages.size() - 1);

        LinkedHashSet<String> senders = new LinkedHashSet<>();
        for (IncomingMessage message : messages) {
            senders.add(message.sender);
        }
        String title = TextUtils.join(", ", senders);

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName(context.getString(R.string.you)).build());
        if (senders.size() > 1) {
            style.setConversationTitle(title);
            style.setGroupConversation(true);
        }
        Map<String, Person> persons = new HashMap<>();
        for (IncomingMessage message : messages.subList(
                Math.max(0, messages.size() - MAX_MESSAGES_SHOWN), messages.size())) {
            Person person = persons.get(message.sender);
            if (person == null) {
                person = new Person.Builder().setName(message.sender).build();
                persons.put(message.sender, person);
            }
            style.addMessage(message.body, message.date, person);
        }

        Intent markReadIntent = new Intent(context, MarkReadReceiver.class);
        markReadIntent.putExtra("thread_id", threadId);
        Intent markSeenIntent = new Intent(context, MarkSeenReceiver.class);
        markSeenIntent.putExtra("thread_id", threadId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getMessagesChannelId())
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setContentTitle(title)
                .setContentText(last.body)
                .setStyle(style)
                .setWhen(last.date)
                .setShowWhen(true)
                .setNumber(messages.size())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(conversationIntent(context, threadId))
                // Swiping it away marks the messages seen, so later updates do not bring it back.
                .setDeleteIntent(broadcastIntent(context, markSeenIntent,
                        buildRequestCode(threadId, REQUEST_MARK_SEEN)))
                .addAction(0, context.getString(R.string.mark_read), broadcastIntent(context,
                        markReadIntent, buildRequestCode(threadId, REQUEST_MARK_READ)))
                .setOnlyAlertOnce(!alert)
                .setSilent(!alert);

        Integer themeColor = getThemeColor();
        if (themeColor != null) {
            builder.setColor(themeColor);
        }

        if (alert) {
            // Below API 26 the notification carries the alert settings; from 26 the channel does.
            Uri sound = getSoundUri();
            if (sound != null) {
                builder.setSound(sound);
            }
            if (CAPreferences.getBoolean(CAPreference.NOTIFICATIONS_VIBRATION)) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
            if (CAPreferences.getBoolean(CAPreference.NOTIFICATIONS_LED)) {
                builder.setLights(getLedColor(context), 1000, 1000);
            }
        }
        return builder.build();
    }

    /**
     * The unread and unseen incoming SMS and MMS, by thread in the order of their newest message,
     * each thread's messages oldest first.
     */
    private static Map<Long, List<IncomingMessage>> loadNewMessages(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Map<String, String> names = new HashMap<>();
        List<IncomingMessage> all = new ArrayList<>();
        String newSelection = "read = 0 AND seen = 0";

        try (Cursor cursor = resolver.query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
                newSelection, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // As in the thread, an internet message shows without its marker.
                    String body = cursor.getString(2);
                    all.add(new IncomingMessage(cursor.getLong(0),
                            getContactName(context, cursor.getString(1), names),
                            body == null ? "" : body.replace(" [Data Messaging]", ""), cursor.getLong(3)));
                }
            }
        }

        try (Cursor cursor = resolver.query(Telephony.Mms.Inbox.CONTENT_URI,
                new String[]{Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE, Telephony.Mms.SUBJECT},
                newSelection + " AND " + Telephony.Mms.MESSAGE_TYPE + " IN ("
                        + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND + ", "
                        + PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF + ")", null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long messageId = cursor.getLong(0);
                    String text = getMmsText(resolver, messageId);
                    if (TextUtils.isEmpty(text)) {
                        text = cursor.getString(3);
                    }
                    if (TextUtils.isEmpty(text)) {
                        text = context.getString(R.string.notification_mms);
                    }
                    // MMS dates are in seconds.
                    all.add(new IncomingMessage(cursor.getLong(1),
                            getContactName(context, getMmsSender(resolver, messageId), names),
                            text, cursor.getLong(2) * 1000L));
                }
            }
        }

        Collections.sort(all, (a, b) -> Long.compare(a.date, b.date));

        Map<Long, List<IncomingMessage>> byThread = new LinkedHashMap<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            IncomingMessage message = all.get(i);
            List<IncomingMessage> thread = byThread.get(message.threadId);
            if (thread == null) {
                thread = new ArrayList<>();
                byThread.put(message.threadId, thread);
            }
            thread.add(0, message);
        }
        return byThread;
    }

    private static String getMmsText(ContentResolver resolver, long messageId) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = resolver.query(Uri.parse("content://mms/part"),
                new String[]{Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT},
                Telephony.Mms.Part.MSG_ID + " = " + messageId, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String partText = cursor.getString(1);
                    if ("text/plain".equals(cursor.getString(0)) && !TextUtils.isEmpty(partText)) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        text.append(partText);
                    }
                }
            }
        }
        return text.toString();
    }

    private static String getMmsSender(ContentResolver resolver, long messageId) {
        try (Cursor cursor = resolver.query(Uri.parse("content://mms/" + messageId + "/addr"),
                new String[]{Telephony.Mms.Addr.ADDRESS},
                Telephony.Mms.Addr.TYPE + " = " + PduHeaders.FROM, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private static void showFlagNotification(Context context, long threadId, String body, int flag,
                                             String flagText) {
        Map<String, String> names = new HashMap<>();
        List<String> recipients = new ArrayList<>();
        for (String address : getThreadAddresses(context, threadId)) {
            recipients.add(getContactName(context, address, names));
        }
        String who = recipients.isEmpty()
                ? context.getString(R.string.unknown_sender) : TextUtils.join(", ", recipients);

        String emoji = FlagMessageView.getFlaggedEmoji(flag);
        String title = context.getString(R.string.notification_flag_title, who, emoji == null ? "" : emoji);

        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(body)) {
            text.append('"').append(body).append('"');
        }
        if (!TextUtils.isEmpty(flagText)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(flagText);
        }

        createGeneralChannel(context);
        NotificationCompat.Builder builder = generalBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setContentIntent(conversationIntent(context, threadId));

        NotificationManagerCompat.from(context).notify(TAG_FLAG, (int) threadId, builder.build());
    }

    private static long getThreadId(Context context, Uri messageUri) {
        if (messageUri == null) {
            return -1L;
        }
        try (Cursor cursor = context.getContentResolver().query(messageUri,
                new String[]{Telephony.Sms.THREAD_ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1L;
    }

    /**
     * The addresses of a conversation's recipients, from the thread's recipient ids.
     */
    private static List<String> getThreadAddresses(Context context, long threadId) {
        List<String> addresses = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        String recipientIds = null;
        try (Cursor cursor = resolver.query(Uri.parse("content://mms-sms/conversations?simple=true"),
                new String[]{Telephony.Threads.RECIPIENT_IDS},
                Telephony.Threads._ID + " = " + threadId, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                recipientIds = cursor.getString(0);
            }
        }
        if (TextUtils.isEmpty(recipientIds)) {
            return addresses;
        }
        for (String recipientId : recipientIds.trim().split(" +")) {
            try (Cursor cursor = resolver.query(
                    Uri.parse("content://mms-sms/canonical-address/" + recipientId),
                    new String[]{Telephony.CanonicalAddressesColumns.ADDRESS}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    addresses.add(cursor.getString(0));
                }
            }
        }
        return addresses;
    }

    /**
     * The contact's display name, or the address itself without READ_CONTACTS or a match.
     * Answers are kept in names for the rest of one build.
     */
    private static String getContactName(Context context, String address, Map<String, String> names) {
        if (TextUtils.isEmpty(address)) {
            return context.getString(R.string.unknown_sender);
        }
        String name = names.get(address);
        if (name != null) {
            return name;
        }
        name = address;
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            try (Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    name = cursor.getString(0);
                }
            } catch (IllegalArgumentException e) {
                // An address the lookup cannot parse, such as an email gateway, keeps its text.
                Log.w(TAG, "Contact lookup failed for " + address, e);
            }
        }
        names.put(address, name);
        return name;
    }

    private static String getMessagesChannelId() {
        String channelId = CAPreferences.getString(CAPreference.NOTIFICATIONS_CHANNEL_ID);
        return TextUtils.isEmpty(channelId) ? buildNotificationChannelId(0L, false) : channelId;
    }

    private static void createGeneralChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (notificationManager.getNotificationChannel(GENERAL_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(GENERAL_CHANNEL_ID,
                    context.getString(R.string.notification_channel_general),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static NotificationCompat.Builder generalBuilder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, GENERAL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_mei_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        Integer themeColor = getThemeColor();
        if (themeColor != null) {
            builder.setColor(themeColor);
        }
        return builder;
    }

    /**
     * Opens the conversation through MainActivity, which hands "conversation_id" on to the
     * message list. The request code matches the one WhatsappService builds for the same intent.
     */
    private static PendingIntent conversationIntent(Context context, long threadId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("conversation_id", threadId);
        return mainActivityIntent(context, intent, buildRequestCode(threadId, REQUEST_OPEN_CONVERSATION));
    }

    private static PendingIntent mainActivityIntent(Context context, Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, pendingIntentFlags());
    }

    private static PendingIntent broadcastIntent(Context context, Intent intent, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * The ringtone chosen in the settings; null for "silent", stored as an empty string.
     */
    private static Uri getSoundUri() {
        String sound = CAPreferences.getString(CAPreference.NOTIFICATIONS_SOUND);
        return TextUtils.isEmpty(sound) ? null : Uri.parse(sound);
    }

    private static int getLedColor(Context context) {
        String color = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_THEME_LED, DEFAULT_LED_COLOR);
        try {
            return Integer.parseInt(color);
        } catch (NumberFormatException e) {
            return Integer.parseInt(DEFAULT_LED_COLOR);
        }
    }

    /**
     * The app's theme color, stored as a decimal string; null when it does not parse.
     */
    private static Integer getThemeColor() {
        try {
            return Integer.parseInt(CAPreferences.getString(CAPreference.THEME));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
