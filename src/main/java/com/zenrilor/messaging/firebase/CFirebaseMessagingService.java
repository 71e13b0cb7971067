/*
 * Handles Firebase Cloud Messaging pushes by dispatching on the numeric "type" field of the data
 * payload. Depending on the type, it fetches and stores data messages, confirms or syncs them with
 * the messaging server, deletes local SMS copies, records poll, credit and subscription updates,
 * or shows app notifications. Data messages go from onMessageReceived through getMessage or
 * getFollowMessage into insertMessageAndNotify. That method either writes an inbox SMS or builds
 * an MMS through buildPdu and insertAndProcessPartMessages, and notifyMessageInserted finishes the
 * job with notifications and a database record. The fields mContext, mPrefs and SMS_DELIVERED are
 * filled in by onMessageReceived, or by getFollowMessage on an instance no push has reached, and
 * the helpers below read them, so one of those entry points must run first. The static methods at
 * the end register the messaging token and report user state without needing a push.
 */
package com.zenrilor.messaging.firebase;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.klinker.android.send_message.BroadcastUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.MainMessagingAPI;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.BlockedConversationHelper;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ConversationPrefsHelper;
import com.zenrilor.messaging.common.CursorUtil;
import com.zenrilor.messaging.common.PollFollowConversationHelper;
import com.zenrilor.messaging.common.SmsMmsUtils;
import com.zenrilor.messaging.common.utils.DisappearingMessageUtils;
import com.zenrilor.messaging.common.utils.ExpiredMessageUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.CreditsDebitEvent;
import com.zenrilor.messaging.crushh.events.RefreshNeededEvent;
import com.zenrilor.messaging.crushh.events.SubscriptionChangeEvent;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.crushh.services.UploadAndStatsService;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.handler.InsertMessageNotifyHandler;
import com.zenrilor.messaging.handler.PopupNotificationHandler;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.interfaces.GetMessageResponseListener;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.interfaces.UpdateUserStateResponseListener;
import com.zenrilor.messaging.jobs.RescheduleDownloadJob;
import com.zenrilor.messaging.model.CChannel;
import com.zenrilor.messaging.model.CExplodeMessage;
import com.zenrilor.messaging.model.CFile;
import com.zenrilor.messaging.model.CImage;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.model.CMessageConversion;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.model.DisappearingMessage;
import com.zenrilor.messaging.model.MeiNotification;
import com.zenrilor.messaging.receiver.MmsReceivedReceiver;
import com.zenrilor.messaging.service.SyncContactsService;
import com.zenrilor.messaging.service.UnreadBadgeService;
import com.zenrilor.messaging.submanagement.SubscriptionUtils;
import com.zenrilor.messaging.transaction.NotificationManager;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.credits.CreditsUtil;
import com.zenrilor.messaging.ui.credits.SubscriptionActivity;
import com.zenrilor.messaging.ui.messagelist.MessageColumns;
import com.zenrilor.messaging.ui.messagelist.MessageItem;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.messaging.utils.DateFormatter;
import com.zenrilor.messaging.utils.FileUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.PhoneUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.personality.WebService;
import com.zenrilor.poll.models.PollDiscussionsItem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = CFirebaseMessagingService.class.getSimpleName();
    /**
     * Name of the private preferences file that onNewToken writes the latest token into, under the
     * key fcm_token. It is a separate file from the default shared preferences held in mPrefs, so
     * reading the token back needs this name and MODE_PRIVATE rather than PreferenceManager.
     */
    private String PREFS_NAME = "crushh-data-messaging-pref";
    /**
     * Default shared preferences, assigned in onMessageReceived or in getFollowMessage.
     * notifyMessageInserted reads the blocked-conversation state and the global notification
     * switch from it, so it is null until one of those entry points has run on this instance.
     */
    private SharedPreferences mPrefs;
    /**
     * Application context captured when work starts on this instance. Most helpers use this field
     * rather than the service itself, which is why getFollowMessage fills it in when it runs on an
     * instance that never received a push.
     */
    private Context mContext;

    /**
     * Fixed tail of the delivery-report broadcast action, kept separate so that the full action
     * can be rebuilt from whichever context is available.
     */
    private static final String SMS_DELIVERED_SUFFIX = ".SMS_DELIVERED";
    /**
     * Action used by markDataMessageAsDelivered. It starts as the bare suffix and is replaced by
     * the package name followed by the suffix before any delivery broadcast is sent. For example,
     * a package named p.q yields p.q.SMS_DELIVERED.
     */
    public String SMS_DELIVERED = SMS_DELIVERED_SUFFIX;

    // Base address of the server that hosts message attachments
    private static final String FILE_BASE_URL = "http://media-cdn.example/";

    /**
     * Zero-length associated-data argument shared by every call to hybridDecrypt.decrypt in
     * attemptDecrypt. Decryption only succeeds for content that was encrypted with matching
     * associated data, so changing this array breaks decryption of incoming messages.
     */
    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];

    /**
     * Runs once for each push. Firebase delivers it off the main thread, which is what allows the
     * blocking HTTP call in getMessage and the blocking Glide loads reached through it. It first
     * refreshes mContext, mPrefs and SMS_DELIVERED, then dispatches on the integer in the data key
     * "type"; an unknown type falls through with no effect. A notification payload, if present, is
     * only logged after the data branch has finished.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        final long messageSentTime = remoteMessage.getSentTime();
        // The delay is the gap between the server's send time and local receipt. For example, a
        // message sent at 1000 ms and handled at 4500 ms gives 3500. The value is only logged, and
        // clock differences between server and device can make it negative.
        long downloadDelay = System.currentTimeMillis() - messageSentTime;
        Log.i(TAG, "FCM message... Delay: " + downloadDelay);

        // Both fields are refreshed on every push because one service instance can handle many
        // pushes, and the helpers below read these fields rather than taking them as parameters.
        mContext = getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // SMS_DELIVERED has to be rebuilt before any branch below can call
        // markDataMessageAsDelivered, which broadcasts with this action. The else branch falls
        // back to the application singleton's package name.
        if (mContext != null) {
            SMS_DELIVERED = mContext.getPackageName() + SMS_DELIVERED_SUFFIX;
        } else {
            SMS_DELIVERED =
                    MessagingApp.getApplication().getApplicationContext().getPackageName() + SMS_DELIVERED_SUFFIX;
        }

        // Stays 0 when the push carries no data map, in which case none of the type branches runs
        // and only the notification check at the end applies.
        int firebaseMessageType = 0;

        if (remoteMessage.getData().size() > 0) {
            // Integer.parseInt throws NumberFormatException for a missing "type" key (null) or
            // non-numeric text, which ends the handler before the notification payload is checked.
            firebaseMessageType = Integer.parseInt(remoteMessage.getData().get("type"));

            if (firebaseMessageType == 1) {
                // new one-to-one data message
                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                // Long.parseLong throws NumberFormatException when msgID or channelID is missing,
                // so a malformed type-1 push does nothing further.
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));
                final String mTargetNumber = remoteMessage.getData().get("targetNumber");

                // The target number is queued for a contact sync before the message is fetched.
                // The sync is enqueued as separate work and does not wait for the fetch below, or
                // the fetch for it.
                ArrayList<String> numbers = new ArrayList<>();
                numbers.add(mTargetNumber);
                Intent intent = new Intent(mContext, SyncContactsService.class);
                intent.putExtra("EXTRA_CONTACT_LIST", numbers);
                intent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, intent);

                final String mSenderNumber = remoteMessage.getData().get("senderNumber");
                final String mSenderFCMID = remoteMessage.getData().get("senderFCMID");
                // isFirst is forwarded to the server unchanged. What getMessage stores about the
                // channel depends on the isFirstConversation value in the server's response, not
                // on this push value.
                final int mIsFirstConversation = Integer.parseInt(remoteMessage.getData().get("isFirst"));

                // getMessage blocks on a synchronous HTTP request. Calling it inline is possible
                // only because this handler runs off the main thread.
                getMessage(mMsgID, mChannelID, mTargetNumber, mSenderNumber, mSenderFCMID,
                        mIsFirstConversation);

            } else if (firebaseMessageType == 2) {
                // data message was sent
                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));
                final String mSenderNumber = remoteMessage.getData().get("senderNumber");

                // Once the server reports the message as sent, the pending confirmation entry for
                // this message ID is removed from the contacts database.
                removeConfirmMessage(mMsgID);

                // PhoneNumberUtils.compare matches numbers loosely, so formatting differences such
                // as a missing plus sign can still match. When senderNumber is not this device,
                // the sync is reported with type 2. On the sender's own device, type 1 is reported
                // and, if delivery reports are enabled, the matching local sent SMS is marked as
                // delivered.
                if (!PhoneNumberUtils.compare(getYourPhoneNumber(), mSenderNumber)) {
                    syncMessage(mMsgID, 2, mChannelID, mSenderNumber);
                } else {
                    syncMessage(mMsgID, 1, mChannelID, mSenderNumber);
                    if (CAPreferences.getBoolean(CAPreference.DELIVERY_REPORTS)) {
                        markDataMessageAsDelivered(mMsgID, mChannelID);
                    }
                }

            } else if (firebaseMessageType == 50) {
                // received expiring message has been seen
                final int mSenderID = Integer.parseInt(remoteMessage.getData().get("senderID"));
                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                // Type 50 deletes the received copy of an expiring message once the push says it
                // has been seen; the message is located from msgID and channelID.
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));

                // removeMessage looks up the inbox SMS that mirrors this data message and deletes
                // it after marking it read.
                removeMessage(mMsgID, mChannelID);
            } else if (firebaseMessageType == 51) {
                // For this type, the key "number" carries a phone number and "content" carries
                // message text, whatever the local variable names suggest. removeSMS uses the
                // first as an SMS address and the second as the body to match.
                String crushhMessageBody = remoteMessage.getData().get("number");
                String crushhMessageSenderText = remoteMessage.getData().get("content");

                removeSMS(crushhMessageBody, crushhMessageSenderText);
            } else if (firebaseMessageType == 52) {
                // regular SMS received for a message that also came as data message
                final String mSenderNumber = remoteMessage.getData().get("senderNumber");
                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                // Type 52 arrives when a regular SMS copy of a data message also reached the
                // device, so one of the two local copies has to go.
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));

                // Only the receiving side removes its duplicate; a push naming this device as the
                // sender is ignored. The match is on the stored content plus the data-messaging
                // suffix.
                if (!PhoneNumberUtils.compare(getYourPhoneNumber(), mSenderNumber)) {
                    removeDuplicatedMessage(-1, mMsgID, mChannelID);
                }
            } else if (firebaseMessageType == 60) {
                // new user registered
                String mTargetNumber = remoteMessage.getData().get("targetNumber");

                ArrayList<String> mNumbers = new ArrayList<>();
                // A missing or empty target number skips the contact sync entirely. This request
                // is the only one in the handler that also sets EXTRA_FULL_CONTACT_SYNC, here to
                // false.
                if (mTargetNumber != null && !mTargetNumber.isEmpty()) {
                    mNumbers.add(mTargetNumber);
                    Intent intent = new Intent(mContext, SyncContactsService.class);
                    intent.putExtra("EXTRA_CONTACT_LIST", mNumbers);
                    intent.putExtra("EXTRA_FULL_CONTACT_SYNC", false);
                    intent.putExtra("EXTRA_CONTACT_BYDATE", false);
                    SyncContactsService.enqueueWork(mContext, intent);
                }
            } else if (firebaseMessageType == 90) {
                // group data message

                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));
                final String mTargetNumber = remoteMessage.getData().get("targetNumber");

                ArrayList<String> mNumbers = new ArrayList<>();
                // Group pushes carry every recipient in one comma-separated string. For example,
                // "A,B" becomes two entries for the contact sync. getMessage still receives the
                // original unsplit string and splits it itself.
                if (mTargetNumber.contains(",")) {
                    String[] arrTargetNumbers = mTargetNumber.split(",");
                    mNumbers.addAll(Arrays.asList(arrTargetNumbers));
                } else {
                    mNumbers.add(mTargetNumber);
                }
                Intent intent = new Intent(mContext, SyncContactsService.class);
                intent.putExtra("EXTRA_CONTACT_LIST", mNumbers);
                intent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, intent);

                final String mSenderNumber = remoteMessage.getData().get("senderNumber");
                final String mSenderFCMID = remoteMessage.getData().get("senderFCMID");
                final int mIsFirstConversation = Integer.parseInt(remoteMessage.getData().get(
                        "isFirst"));

                // The group path reuses getMessage. The server response's messageType 2 is what
                // makes getMessage treat it as a group, skip decryption and build the thread from
                // all participants.
                getMessage(mMsgID, mChannelID, mTargetNumber, mSenderNumber, mSenderFCMID,
                        mIsFirstConversation);

            } else if (firebaseMessageType == 3) {
                // data message flagged

                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));
                final String mSenderNumber = remoteMessage.getData().get("senderNumber");
                final int mFlag = Integer.parseInt(remoteMessage.getData().get("flag"));
                final String mFlagText = remoteMessage.getData().get("flagText");

                // Only the original sender's device applies the flag, because flagDataMessage
                // looks up the message among sent SMS rows (MESSAGE_TYPE_SENT).
                if (PhoneNumberUtils.compare(getYourPhoneNumber(), mSenderNumber)) {
                    flagDataMessage(mMsgID, mChannelID, mFlag, mFlagText);
                }

            } else if (firebaseMessageType == 200) {

                // Type 200 stores the reply text as a notification record without posting a system
                // notification, unlike types 209 and 219.
                ContactsDatabase database = new ContactsDatabase(getBaseContext());
                MeiNotification meiNotification = new MeiNotification();
                meiNotification.setBody(remoteMessage.getData().get("reply_text"));
                meiNotification.setType(firebaseMessageType);
                database.insertNotification(meiNotification);

            } else if (firebaseMessageType == 201) {


            } else if (firebaseMessageType == 202) {

                // The alert ID is parsed before the call, so a missing mei_message_id throws
                // NumberFormatException before any request is made.
                long mMeiMessageID = Long.parseLong(remoteMessage.getData().get("mei_message_id"));
                try {
                    // getMeiMessage returns at once when UploadUtil.hasDefaultAuth() is true. Its
                    // UnsupportedEncodingException comes only from URL-encoding with the name
                    // utf-8.
                    getMeiMessage(mMeiMessageID);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } else if (firebaseMessageType == 203) {

                long mPollID = Long.parseLong(remoteMessage.getData().get("poll_id"));
                // moderatePoll only builds a URL and posts a notification; nothing is stored for
                // this type.
                moderatePoll(mPollID);


            } else if (firebaseMessageType == 204 || firebaseMessageType == 205 || firebaseMessageType == 206 || firebaseMessageType == 208) {

                long mPollID = Long.parseLong(remoteMessage.getData().get("poll_id"));
                String mPollTitle = remoteMessage.getData().get("poll_title");
                // Types 204, 205, 206 and 208 share one path. The defaults of not selected,
                // criteria "general" and an empty rejection reason stay in place unless the type
                // supplies its own: 205 adds rejection_reason, 206 adds winner_selected and
                // bid_type.
                boolean mSelected = false;
                String mCriteria = "general";
                String mRejectionReason = "";

                if (firebaseMessageType == 205) {
                    mRejectionReason = remoteMessage.getData().get("rejection_reason");
                } else if (firebaseMessageType == 206) {
                    // Boolean.parseBoolean returns false for anything other than a
                    // case-insensitive "true", including a missing key, so no exception can come
                    // from this field.
                    mSelected = Boolean.parseBoolean(remoteMessage.getData().get("winner_selected"));
                    mCriteria = remoteMessage.getData().get("bid_type");
                }

                // The push type itself is passed on as the result kind, and both the stored
                // moderation result and the notification are keyed on it.
                insertAndNotifyResults(mPollID, mPollTitle, firebaseMessageType, mSelected, mCriteria, mRejectionReason);
            } else if (firebaseMessageType == 207 || firebaseMessageType == 92) {

                // updateCreditBalance is posted to the main looper rather than called here. An
                // UnsupportedEncodingException from it is printed and nothing else happens.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateCreditBalance();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (firebaseMessageType == 209) {

                // Type 209 both posts a system notification and stores the same record; type 219
                // below does the same and also keeps the poll ID as the notification's data.
                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                meiNotification.setBody(remoteMessage.getData().get("text"));
                meiNotification.setTitle(remoteMessage.getData().get("header"));
                meiNotification.setType(firebaseMessageType);
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);

            } else if (firebaseMessageType == 219) {

                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                meiNotification.setBody(remoteMessage.getData().get("text"));
                meiNotification.setTitle(remoteMessage.getData().get("header"));
                meiNotification.setData(remoteMessage.getData().get("poll_id"));
                meiNotification.setType(firebaseMessageType);
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);

            } else if (firebaseMessageType == 212) {

                String prediction_color = remoteMessage.getData().get("prediction");
                // Storing a new prediction resets COLOR_PREDICTION_SEEN to false, so every newly
                // received prediction counts as unseen even if an earlier one was seen.
                CAPreferences.setBoolean(CAPreference.HAS_BEEN_COLOR_PREDICTED, true);
                CAPreferences.setString(CAPreference.AI_COLOR_PREDICTED, prediction_color);
                CAPreferences.setBoolean(CAPreference.COLOR_PREDICTION_SEEN, false);

            } else if (firebaseMessageType == 213) {

                String pollId = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String creditsPpm = remoteMessage.getData().get("credits_per_message");

                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                // The body comes from the string resource creator_of_the_poll_like_to_chat,
                // formatted with the poll title first and the credits per message second. The
                // resource's placeholders must keep that order.
                meiNotification.setBody(String.format(mContext.getString(R.string.creator_of_the_poll_like_to_chat), pollTitle, creditsPpm));
                meiNotification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                meiNotification.setType(firebaseMessageType);
                meiNotification.setData(pollId); //this should be poll id
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);
                // A sticky event stays on the EventBus after posting, so a screen that registers
                // later still receives the most recent RefreshNeededEvent.
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if (firebaseMessageType == 214) {

                String pollId = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String user_id = remoteMessage.getData().get("recipient_user_id");
                String contact = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                // Type 214 formats its resource with the contact nickname first and the poll title
                // second, while types 215 and 216 use the reverse order. Each resource's
                // placeholders have to match its own call.
                meiNotification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has), contact, pollTitle));
                meiNotification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                meiNotification.setType(firebaseMessageType);
                meiNotification.setData(pollId); //this should be poll id
                // The nickname and the poll title are also stored as separate fields, so the
                // notification record does not depend on the formatted body text.
                meiNotification.setContact(contact);
                meiNotification.setResponse(pollTitle);
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if (firebaseMessageType == 215) {

                String pollId = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String user_id = remoteMessage.getData().get("recipient_user_id");
                String contact = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                // Rejection by the respondent; the arguments are the title and then the nickname,
                // matching respondent_of_the_poll_has_rejected.
                meiNotification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has_rejected), pollTitle, contact));
                meiNotification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                meiNotification.setType(firebaseMessageType);
                meiNotification.setData(pollId); //this should be poll id
                meiNotification.setContact(contact);
                meiNotification.setResponse(pollTitle);
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);
                EventBus.getDefault().postSticky(new RefreshNeededEvent());

            } else if (firebaseMessageType == 216) {

                String pollId = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");
                String user_id = remoteMessage.getData().get("recipient_user_id");
                String contact = remoteMessage.getData().get("recipient_nickname");

                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                // Ended by the respondent. In addition to the notification, this type marks the
                // local conversation as ended, which the steps below derive from the recipient's
                // hashed user ID.
                meiNotification.setBody(String.format(mContext.getString(R.string.respondent_of_the_poll_has_ended), pollTitle, contact));
                meiNotification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                meiNotification.setType(firebaseMessageType);
                meiNotification.setData(pollId); //this should be poll id
                meiNotification.setContact(contact);
                meiNotification.setResponse(pollTitle);
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);

                // The recipient's hashed user ID is resolved to an active user, then to the follow
                // number and its SMS thread. That thread ID is carried in the "ended" refresh
                // event and keys both status updates below.
                String contactNumber = Utils.getFollowNumber(database.getActiveUserIDbyHash(user_id));
                long threadId = Utils.getThreadId(mContext, contactNumber);

                EventBus.getDefault().postSticky(new RefreshNeededEvent("ended", threadId));

                // When a discussion item exists for the thread, its status is set to
                // recipient_ended_conversation and written back with add.
                PollDiscussionsItem pdItem = PollsDBHelper.getInstance(mContext).getPollDiscussionItem(threadId);
                if (pdItem != null) {
                    pdItem.setStatus("recipient_ended_conversation");
                    PollsDBHelper.getInstance(mContext).add(pdItem);
                }

                // The per-thread ended flag is set even when no discussion item was found for the
                // thread.
                ConversationPrefsHelper prefsHelper = new ConversationPrefsHelper(mContext, threadId);
                prefsHelper.setConversationEnded(true);

            } else if (firebaseMessageType == 217) {

                String pollId = remoteMessage.getData().get("poll_id");
                String pollTitle = remoteMessage.getData().get("poll_title");

                ContactsDatabase database = new ContactsDatabase(getBaseContext().getApplicationContext());
                MeiNotification meiNotification = new MeiNotification();
                // Ended by the creator. Unlike type 216, this path finds the discussion by poll ID
                // and reads the thread from the item it finds.
                meiNotification.setBody(String.format(mContext.getString(R.string.creator_of_the_poll_has_ended), pollTitle));
                meiNotification.setTitle(mContext.getString(R.string.initiate_follow_chat));
                meiNotification.setType(firebaseMessageType);
                meiNotification.setData(pollId); //this should be poll id
                meiNotification.setResponse(pollTitle);
                NotificationManager.createMeiNotification(mContext, meiNotification);
                database.insertNotification(meiNotification);

                EventBus.getDefault().postSticky(new RefreshNeededEvent());

                // A missing poll_id skips both status updates, while a non-numeric one throws
                // NumberFormatException after the notification has already been stored.
                if (pollId != null) {
                    PollDiscussionsItem pdItem = PollsDBHelper.getInstance(mContext).getPollDiscussionItemByPollId(Long.parseLong(pollId));
                    if (pdItem != null) {
                        pdItem.setStatus("creator_ended_conversation");
                        PollsDBHelper.getInstance(mContext).add(pdItem);

                        // The item stores its thread ID as text, so it is parsed here; the
                        // conversation is marked ended only when an item was found.
                        ConversationPrefsHelper prefsHelper = new ConversationPrefsHelper(mContext, Long.parseLong(pdItem.getThreadId()));
                        prefsHelper.setConversationEnded(true);
                    }
                }

            } else if (firebaseMessageType == 91) {
                // follow conversation data message
                final long mMsgID = Long.parseLong(remoteMessage.getData().get("msgID"));
                final long mChannelID = Long.parseLong(remoteMessage.getData().get("channelID"));
                final String mTargetNumber = remoteMessage.getData().get("targetNumber");

                // Same contact sync as type 1, done before the asynchronous follow-message fetch
                // starts.
                ArrayList<String> numbers = new ArrayList<>();
                numbers.add(mTargetNumber);
                Intent intent = new Intent(mContext, SyncContactsService.class);
                intent.putExtra("EXTRA_CONTACT_LIST", numbers);
                intent.putExtra("EXTRA_CONTACT_BYDATE", false);
                SyncContactsService.enqueueWork(mContext, intent);

                final String mSenderNumber = remoteMessage.getData().get("senderNumber");
                final String mSenderFCMID = remoteMessage.getData().get("senderFCMID");
                final int mIsFirstConversation = Integer.parseInt(remoteMessage.getData().get("isFirst"));

                // With a null listener, getFollowMessage schedules a RescheduleDownloadJob on the
                // failures it handles instead of reporting back, except for errorCode 11, which
                // logs out.
                getFollowMessage(mMsgID, mChannelID, mTargetNumber, mSenderNumber, mSenderFCMID,
                        mIsFirstConversation, null);

            } else if (firebaseMessageType == 218) {
                // subscription changed
                boolean isSubscriber = Boolean.parseBoolean(remoteMessage.getData().get("subscriber"));
                // The subscription fields are parsed first and written afterwards.
                String subscriptionStatus = remoteMessage.getData().get("subscription_status");
                String subscriptionEndTimestamp = remoteMessage.getData().get("subscription_end_timestamp");
                boolean isAutoRenewal = Boolean.parseBoolean(remoteMessage.getData().get("subscription_auto_renewal"));
                // Long.parseLong throws on a missing or non-numeric renewal count before any
                // preference below is written, so such a push leaves all five subscription
                // preferences unchanged.
                long renewalCount = Long.parseLong(remoteMessage.getData().get("subscription_renewal_count"));

                CAPreferences.setBoolean(CAPreference.IS_CURRENT_SUBSCRIBER, isSubscriber);
                CAPreferences.setString(CAPreference.SUBSCRIPTION_STATUS, subscriptionStatus);
                CAPreferences.setString(CAPreference.SUBSCRIPTION_END_TIMESTAMP, subscriptionEndTimestamp);
                CAPreferences.setBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL, isAutoRenewal);
                CAPreferences.setLong(CAPreference.SUBSCRIPTION_RENEWAL_COUNT, renewalCount);
                Log.d(SubscriptionActivity.TAG, "FIREBASE_TYPE_SUBSCRIPTION_CHANGED");
                // The sticky event lets a subscription screen that opens later still see that the
                // state changed.
                EventBus.getDefault().postSticky(new SubscriptionChangeEvent());

            } else if (firebaseMessageType == 93) {
                // regular SMS of a group conversation

                final String mTargetNumber = remoteMessage.getData().get("targetNumber");
                final String mSenderNumber = remoteMessage.getData().get("senderNumber");
                String mRemoteMessageBody = remoteMessage.getData().get
                        ("message_body");

                // The thread comes from the sender alone even though the push belongs to a group
                // conversation; insertMessageAndNotify is called with isGroupMessage false, so the
                // text goes into that thread as an inbox SMS.
                long mThreadID = Utils.getOrCreateThreadId(mContext, mSenderNumber);

                // Without READ_SMS the message is dropped completely, since the SMS provider
                // cannot be written.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // The trailing true is isDefaultSub, which makes the SMS insert use
                    // subscription -2 instead of the default SMS subscription. An empty CMessage
                    // is passed so that notifyMessageInserted has an object in which to record the
                    // local message ID.
                    insertMessageAndNotify(
                            mSenderNumber,
                            com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(mTargetNumber, ","),
                            null, mRemoteMessageBody, null, null, false,
                            mThreadID, System.currentTimeMillis(), new CMessage(),
                            new ContactsDatabase(MessagingApp.getApplication()
                                    .getApplicationContext()), true);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only data payloads drive behaviour; a notification payload is just logged.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Fetches the token balance and, when a numeric previous balance is stored, saves the new
     * balance and posts the difference as a sticky CreditsDebitEvent. For example, a stored "120"
     * and a new "95" give -25.0. When the stored value is "-", neither the stored balance nor the
     * event changes. A failure callback is ignored.
     */
    public static void updateCreditBalance() throws UnsupportedEncodingException {
        CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The text search guards the getString below, so a response without a balance
                    // key is ignored instead of throwing.
                    if (response.toString().contains("\"balance\":")) {
                        String previousBalance = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE);
                        String currentBalance = response.getString("balance");
                        if (!previousBalance.equalsIgnoreCase("-")) {
                            // Double.parseDouble throws NumberFormatException, which this handler
                            // does not catch, if either balance is non-numeric.
                            Double previousBalanceParsed = Double.parseDouble(previousBalance);
                            double newCreditValue = (Double.valueOf(Double.parseDouble(currentBalance)) - previousBalanceParsed);
                            // The new balance is stored before the event is posted, so a
                            // subscriber reading the preference already sees the current value.
                            CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, currentBalance);
                            EventBus.getDefault().postSticky(new CreditsDebitEvent(newCreditValue, currentBalance));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }


    /**
     * Stores the moderation outcome in the polls database, then posts a notification for the same
     * poll ID and type. Both steps use the context captured in onMessageReceived.
     */
    private void insertAndNotifyResults(long mPollID, String mPollTitle, long mFirebaseMessageType,
                                        boolean mSelected, String mCriteria, String mRejectionReason) {
        insertPollModerationResults(mContext, mPollID, mPollTitle,
                mFirebaseMessageType, mSelected, mCriteria,
                mRejectionReason);
        NotificationManager.createPollResultsNotification(mContext, mPollID,
                mFirebaseMessageType);
    }

    /**
     * Takes the context explicitly and forwards every value unchanged to PollsDBHelper; the log
     * line records only the poll ID.
     */
    private void insertPollModerationResults(Context context, long mPollID, String mPollTitle,
                                             long mFirebaseMessageType, boolean mSelected, String
                                                     mCriteria, String mRejectionReason) {
        PollsDBHelper.getInstance(context).addPollModerationResults(mPollID, mPollTitle,
                mFirebaseMessageType, mSelected, mCriteria, mRejectionReason);
        Log.d(CFirebaseMessagingService.class.getSimpleName(), "Inserted Poll to Moderate in DB -> " + mPollID);
    }

    private void moderatePoll(long mPollID) {
        // The poll ID replaces the {tag_poll_id} placeholder in the moderation URL template. For
        // example, poll 42 puts 42 in that spot, and the resulting URL travels with the
        // notification.
        String url = APIConstants.MEI_POLL_MODERATION_URL.replace("{tag_poll_id}", String.valueOf(mPollID));
        NotificationManager.createPollToModerateNotification(mContext, mPollID, url);
    }

    /**
     * Fetches a single alert by ID and stores it only when the response echoes the same
     * mei_message_id. It returns at once when UploadUtil.hasDefaultAuth() is true. The request
     * goes through getSyncHttpClient2, a synchronous client, so the callbacks run before get
     * returns and the insert happens on this worker thread.
     */
    private void getMeiMessage(long mMeiMessageID) throws UnsupportedEncodingException {
        Log.d(TAG, "Fetching Mei Alerts -> " + mMeiMessageID);

        if (UploadUtil.hasDefaultAuth()) {
            return;
        }

        // The national number is read before the request, and the success callback uses this
        // captured value as the owner of the inserted alerts.
        final String number = CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER);
        // Three placeholders are filled: the hashed user ID as is, the encrypted user ID
        // URL-encoded as UTF-8 because it can contain characters not allowed in a URL, and the
        // alert ID.
        String url = APIConstants.MEI_FOLLOW_ON_MESSAGE.replace("{tag_user_id}",
                CAPreferences.getString(CAPreference.HASHED_USER_ID))
                .replace("{encrypted_user_id}", URLEncoder.encode(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID), "utf-8"))
                .replace("{tag_mei_message_id}", String.valueOf(mMeiMessageID));

        RequestParams params = new RequestParams();
        // Location, app version, messaging token and locale are added as query parameters.
        WebService.addLocationParams(params);
        WebService.addVersionToParams(params);
        WebService.addFirebaseMessagingToken(params);
        WebService.addLocaleToParams(params);

        CACompatActivity.getSyncHttpClient2().get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "Success Fetch Mei Alerts -> " + mMeiMessageID);

                if (response != null) {
                    Log.d(TAG, response.toString());
                    try {
                        // An error object is detected by a text search and only logged. Otherwise
                        // the returned ID is compared as text, case-insensitively, with the
                        // requested one, so 17 in the JSON matches 17 requested; a mismatch drops
                        // the response silently.
                        if (response.toString().contains("\"error\":")) {
                            Log.d(TAG, "Mei Alerts Fetch Error -> " + response.toString());
                        } else if (response.get("mei_message_id").toString().equalsIgnoreCase(String.valueOf(mMeiMessageID))) {
                            // The single object is wrapped in a JSONArray because the insert
                            // helper takes a batch.
                            UploadUtil.insertMeiMessagesInDB(mContext, number, new JSONArray().put(response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                ApiErrorUtils errorUtils = new ApiErrorUtils();
                String message = errorUtils.getErrorMessage(error, statusCode);
                // HTTP failures are reported to Crashlytics; the error message built above is only
                // computed.
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        });
    }

    /**
     * Applies a flag to the local sent SMS that mirrors a data message, then posts a flag
     * notification. With the synced app database it loads the message through DataSource;
     * otherwise it reads the provider row and builds a MessageItem from it. If no row is found,
     * nothing is flagged.
     */
    private void flagDataMessage(long msgID, long channelID, int flag, String flagText) {
        // getSmsMessageId returns 0 when no sent SMS matches, and neither branch below finds a
        // message for that ID.
        long messageId = getSmsMessageId(msgID, channelID, true, Telephony.Sms.MESSAGE_TYPE_SENT);

        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            com.zenrilor.messaging.database.model.Message message =
                    DataSource.INSTANCE.getMessage(mContext, messageId);
            if (message != null) {
                MessageUtils.flagMessage(mContext, message, flag, flagText);
                NotificationManager.createFlagNotification(mContext, message, flag, flagText);
            }
        } else {
            final Uri messageUri = MessageUtils.getMessageUriById(messageId);
            // try-with-resources closes the cursor on every exit, including exceptions; the
            // explicit close further down just releases it sooner, once the row has been turned
            // into a MessageItem.
            try (
                    Cursor cursor =
                            mContext.getContentResolver().query(messageUri,
                                    new String[]{"_id",
                                            "thread_id",
                                            "address",
                                            "body", "date",
                                            "date_sent", "read",
                                            "type", "status",
                                            "locked", "error_code"},
                                    null/*selection*/, null/*selectionArgs*/,
                                    "date ASC");
            ) {
                if (cursor != null) {
                    // Only the first row is used, since the URI addresses a single message.
                    if (cursor.moveToFirst()) {
                        MessageColumns.ColumnsMap columnsMap = new MessageColumns.ColumnsMap(cursor);
                        MessageItem messageItem = null;
                        try {
                            // An MmsException leaves messageItem null, which skips both the flag
                            // and the notification.
                            messageItem = new MessageItem(mContext, "sms",
                                    cursor, columnsMap, null, true);
                        } catch (MmsException e) {
                            e.printStackTrace();
                        }

                        cursor.close();

                        if (messageItem != null) {
                            MessageUtils.flagMessage(mContext, messageItem, flag, flagText);
                            NotificationManager.createFlagNotification(mContext, messageItem, flag
                                    , flagText);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the query or the flagging is printed and swallowed, so a
                // failure here never stops the push handler.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the delivery-report broadcast for the local sent copy of a data message, identified by
     * the message_uri extra. If no URI can be built, an empty string is sent in its place.
     */
    private void markDataMessageAsDelivered(long mMsgID, long channelID) {
        long messageId = getSmsMessageId(mMsgID, channelID, true, Telephony.Sms.MESSAGE_TYPE_SENT);
        final Uri messageUri = MessageUtils.getMessageUriById(messageId);
        final Intent deliveryReceiptBroadcast = new Intent(SMS_DELIVERED)
                .putExtra("message_uri", messageUri == null ? "" : messageUri.toString());

        // The broadcast goes out as an implicit ordered broadcast with no permission, result
        // receiver or initial result data supplied.
        BroadcastUtils.sendImplicitOrderedBroadcast(mContext, deliveryReceiptBroadcast, null, null, null, -1, null, null);
    }

    /**
     * Maps a server message to the local SMS row that holds it. A local ID recorded earlier on the
     * CMessage wins outright. Otherwise the exact body the row was written with is rebuilt and
     * queried among rows of the given type, newest first, limited to ten. For example, content
     * "hi", remote, flag 2 gives "hi [Data Messaging][Flag:2]". The thread filter is added when a
     * thread is known. The result is the newest match's _id, or 0 when nothing matches.
     */
    private long getSmsMessageId(long mMsgID, long channelID, boolean isRemoteMessage,
                                 int messageType) {
        final Context context = MessagingApp.getApplication().getApplicationContext();
        final ContactsDatabase contactsDB = new ContactsDatabase(context);
        // The thread comes from the channel mapping first and from the stored message second; -1
        // means neither source knows it.
        long threadID = contactsDB.getThreadIDFromChannelID(channelID);
        final CMessage cMessage = contactsDB.getMessageFromMessageID(mMsgID);

        // -1 is the marker for no recorded local ID, which notifyMessageInserted also sets when an
        // insert yields no URI.
        if (cMessage.getLocalMessageId() != -1L) {
            return cMessage.getLocalMessageId();
        }

        final long noThreadID = -1;
        if (threadID == noThreadID) {
            threadID = cMessage.getThreadID();
        }

        String localStoredMessage = cMessage.getContent();
        String queryLocalMessage = null;
        long uriMessageId = 0L;

        // The suffix has to match the body insertMessageAndNotify stored; getMessage appends "
        // [Data Messaging]" to plain messages, so lookups for remote messages add it back here.
        if (isRemoteMessage) {
            localStoredMessage = localStoredMessage + " [Data Messaging]";
        }

        // A flagged message's stored body carries the flag tag directly after the text, with no
        // space, and it must be rebuilt the same way or the equality match fails.
        if (cMessage.getFlag() != 0) {
            localStoredMessage = localStoredMessage + "[Flag:" + cMessage.getFlag() + "]";
        }

        queryLocalMessage = localStoredMessage;

        String selectionClause;
        String[] selectionArgs = {String.valueOf(queryLocalMessage)};
        // LIMIT rides on the sort-order string because the content provider query has no separate
        // limit argument; only the first row is read anyway.
        String sortOrder = "date desc LIMIT 10";
        Cursor cursor = null;

        if (threadID != noThreadID) {
            // Message type and thread ID are numbers written straight into the clause, while the
            // body goes through a bound argument so quotes in user text cannot break the SQL.
            selectionClause = "type = " + messageType + " AND body = ? AND thread_id = " + threadID;
            cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION, selectionClause, selectionArgs, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                // The loop reads one row and breaks, so it behaves like moveToFirst and picks the
                // newest match.
                while (cursor.moveToNext()) {
                    uriMessageId = cursor.getLong(cursor.getColumnIndex("_id"));
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return uriMessageId;
        } else {
            // Without a known thread, the same body is searched across all threads, so identical
            // text sent to different people can match the wrong conversation's row.
            selectionClause = "type = " + messageType + " AND body = ?";
            cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER,
                    SmsMessageIdQuery.PROJECTION, selectionClause, selectionArgs, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    uriMessageId = cursor.getLong(cursor.getColumnIndex("_id"));
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return uriMessageId;
        }
    }


    /**
     * Fetches one data message with a blocking form POST and turns it into local state. It decodes
     * and decrypts the message, resolves its SMS thread, stores channel and group-image data when
     * the server reports a first conversation, and handles expiring, disappearing and attachment
     * content. It then inserts and notifies, and confirms receipt to the server. Early returns
     * skip insertion for server isError 2, for an image this device sent, and when READ_SMS is
     * missing. A Fail state with errorCode 11 logs the user out.
     */
    private void getMessage(long msgId, final long mChannelID, final String mTargetNumber, final
    String mSenderNumber, final String mSenderFCMID, int mIsFirstConversation) {
        Log.d(TAG, "Getting the message");

        Context context = MessagingApp.getApplication();
        final ContactsDatabase contactsDb = new ContactsDatabase(context);
        // getMyActiveUserInfo supplies the user ID and API key sent with the fetch and, later, the
        // confirmation.
        final CUser pCUser = contactsDb.getMyActiveUserInfo();

        final long msgID = msgId;
        final long channelID = mChannelID;
        final int userID = pCUser.getUserID();
        final int isFirstConversation = mIsFirstConversation;
        // One-element arrays let the anonymous download listener below read values assigned later
        // in this method, since inner classes can only capture effectively final locals.
        final long[] mThreadID = {-1};
        final long[] mDate = {0};
        final ExpiredMessageUtils[] emUtil = {null};
        final DisappearingMessageUtils[] dmUtil = {null};

        CloseableHttpClient httpClient = null;
        try {
            httpClient = HttpClients.createDefault();

            HttpResponse response = null;
            JSONObject jsonObject = null;

            HttpEntityEnclosingRequestBase httpPost = new HttpPost(QuickCommonAPIs.GET_MESSAGE_URL);
            // The initial capacity matches the seven form fields added below.
            List<NameValuePair> nvps = new ArrayList<>(7);
            nvps.add(new BasicNameValuePair("msgID", msgID + ""));
            nvps.add(new BasicNameValuePair("channelID", channelID + ""));
            nvps.add(new BasicNameValuePair("userID", userID + ""));
            nvps.add(new BasicNameValuePair("apiKey", pCUser.getApiKey()));
            nvps.add(new BasicNameValuePair("isFirstConversation", isFirstConversation + ""));
            nvps.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID,
                    CAPreferences.getString(CAPreference.HASHED_USER_ID)));
            nvps.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID,
                    CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            // httpClient.execute blocks until the server answers, so getMessage must not run on
            // the main thread.
            response = httpClient.execute(httpPost);
            if (response != null) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                jsonObject = new JSONObject(result);
                Log.d("jsonObject: ", "" + jsonObject);

                String state = jsonObject.getString("state");
                String message = jsonObject.getString("message");
                // The "data" field is itself a JSON string, and so is its "message" field, so the
                // payload is parsed in two more steps.
                String data = jsonObject.getString("data");
                int errorCode = jsonObject.getInt("errorCode");

                if (state.equals("Success")) {
                    Log.d(TAG, "getMesage() message: " + message);
                    JSONObject dataObject = new JSONObject(data);
                    data = dataObject.getString("message");

                    JSONObject messageObject = new JSONObject(data);

                    final CMessage cMessage = new CMessage();
                    final int mMessageType = messageObject.getInt("messageType");
                    cMessage.setMessageID(messageObject.getLong("messageID"));
                    cMessage.setUserID(messageObject.getInt("userID"));
                    cMessage.setTopicID(messageObject.getString("topicID"));
                    cMessage.setChannelID(messageObject.getLong("channelID"));
                    // group messages (type 2) are not encrypted
                    if (mMessageType != 2) {
                        // attemptDecrypt returns its input when decryption fails, so content that
                        // was never encrypted passes through unchanged.
                        cMessage.setContent(attemptDecrypt(messageObject.getString("content")));
                    } else {
                        cMessage.setContent(messageObject.getString("content"));
                    }

                    // One-to-one (type 1) messages from another number are marked incognito; a
                    // message whose sender is this device, or of any other type, is not.
                    if (mMessageType == 1 &&
                            !PhoneNumberUtils.compare(getYourPhoneNumber(), mSenderNumber)) {
                        cMessage.setIncognito(true);
                    } else {
                        cMessage.setIncognito(false);
                    }

                    cMessage.setIsRead(messageObject.getInt("isRead"));
                    cMessage.setIsError(messageObject.getInt("isError"));

                    // A server isError of 2 drops the message before any thread is created,
                    // nothing is stored and no confirmation is sent.
                    if (cMessage.getIsError() == 2) {
                        return;
                    }

                    cMessage.setHasAttachment(messageObject.getInt("hasAttachment"));
                    cMessage.setMessageFrom(messageObject.getInt("messageFrom"));
                    cMessage.setMessageType(mMessageType);
                    cMessage.setIsSync(messageObject.getInt("isSync"));
                    cMessage.setCreatedAt(messageObject.getString("createdAt"));
                    cMessage.setUpdatedAt(messageObject.getString("updatedAt"));
                    cMessage.setFileId(messageObject.getLong("fileId"));
                    cMessage.setImage(messageObject.getBoolean("isImage"));

                    // A missing parts key makes getString throw JSONException, which leaves parts
                    // null; that is the normal case for plain text messages.
                    ArrayList<Parts> parts = null;
                    try {
                        String partsData = messageObject.getString("parts");
                        Type partsListType = new TypeToken<ArrayList<Parts>>() {
                        }.getType();
                        parts = new Gson().fromJson(partsData, partsListType);
                    } catch (JSONException ignored) {
                        //not having parts is normal
                    }
                    cMessage.setParts(parts);
                    // finalParts is a final copy so the image download listener can pass the parts
                    // along.
                    final ArrayList<Parts> finalParts = parts;

                    final String[] targetNumbers;
                    final boolean isGroupMessage;
                    // Direct messages use the sender's thread. Group messages use the thread for
                    // the whole set of target numbers plus the sender; for example, targets "A,B"
                    // from C give the thread for {A, B, C}. The hash set removes duplicates before
                    // the lookup.
                    if (mMessageType != 2) {
                        targetNumbers =
                                com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(mTargetNumber, ",");
                        mThreadID[0] = Utils.getOrCreateThreadId(mContext, mSenderNumber);
                        isGroupMessage = false;
                    } else {
                        targetNumbers =
                                com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(mTargetNumber, ",");
                        List<String> numberList =
                                com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayToList(targetNumbers);
                        List<String> phoneNumbers = new ArrayList<>(numberList);
                        phoneNumbers.add(mSenderNumber);
                        HashSet<String> phoneNumbersHash = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersHashSet(
                                com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersListToArray(phoneNumbers));
                        mThreadID[0] = Utils.getOrCreateThreadId(mContext, phoneNumbersHash);
                        isGroupMessage = true;
                    }

                    cMessage.setThreadID(mThreadID[0]);
                    cMessage.setFilePath(messageObject.getString("filePath"));
                    // isFirstConversation in the response (not the push value) decides the channel
                    // handling: 1 means a new channel, stored along with its profile image; 2 is
                    // acted on only for groups and refreshes a changed picture.
                    final int responseIsFirstConversation = dataObject.getInt("isFirstConversation");
                    if (responseIsFirstConversation == 1) {

                        JSONObject channelObject = new JSONObject(dataObject.getString("channel"));

                        final com.zenrilor.messaging.model.CChannel channel = new CChannel();
                        channel.setChannelID(channelObject.getLong("channelID"));
                        channel.setName(channelObject.getString("name"));
                        channel.setTopicID(channelObject.getString("topicID"));
                        channel.setUserIDs(channelObject.getString("userIDs"));

                        channel.setCreatedBy(channelObject.getInt("createdBy"));
                        channel.setCreatedAt(channelObject.getString("createdAt"));
                        channel.setUpdatedAt(channelObject.getString("updatedAt"));
                        channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                        channel.setGroupProfileImagePath(
                                channelObject.getString("groupProfileImagePath"));

                        contactsDb.addChannel(channel);
                        // A groupProfileImageID of -1 means the channel has no picture, so nothing
                        // is downloaded.
                        if (channel.getGroupProfileImageID() != -1L) {
                            final com.zenrilor.messaging.model.CImage cImageGroupProfile = new CImage();
                            cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                            cImageGroupProfile.setName("");
                            cImageGroupProfile.setPathSmall("");
                            cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                            cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                            cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                            cImageGroupProfile.setUserID(channel.getCreatedBy());
                            cImageGroupProfile.setChannelID(channel.getChannelID());
                            // The image row is inserted before the download starts so that the
                            // completion callback can attach the local file path to imageID.
                            final long imageID = contactsDb.addImage(cImageGroupProfile);

                            File image = null;
                            String fileExt;
                            fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                            FileDownloader.setup(mContext);
                            try {
                                // createImageFile can throw IOException, which skips the download
                                // and leaves the image row without a local path.
                                image = ImageUtils.createImageFile(fileExt, false);
                                final String localPath = image.getAbsolutePath();

                                ImageUtils.galleryAddPic(localPath, mContext);
                                Log.d(TAG, "Local Path " + localPath);

                                // The server's relative image path is appended to FILE_BASE_URL to
                                // form the download address.
                                BaseDownloadTask task = FileDownloader.getImpl().create(
                                        new StringBuilder().append(FILE_BASE_URL).append(cImageGroupProfile.getPathLarge()).toString());
                                task.setPath(localPath);
                                task.setListener(new FileDownloadListener() {
                                    @Override
                                    protected void pending(BaseDownloadTask task, int soFarBytes,
                                                           int totalBytes) {

                                    }

                                    @Override
                                    protected void progress(BaseDownloadTask task, int soFarBytes,
                                                            int totalBytes) {

                                    }

                                    @Override
                                    protected void paused(BaseDownloadTask task, int soFarBytes,
                                                          int totalBytes) {

                                    }

                                    @Override
                                    protected void completed(BaseDownloadTask task) {
                                        // Only completion has an effect: the row is added again
                                        // and the local path recorded. An error leaves the image
                                        // row without a local path, and the message flow does not
                                        // wait for this download.
                                        contactsDb.addImage(cImageGroupProfile);
                                        contactsDb.updateImageLocalPath(imageID, localPath);
                                    }

                                    @Override
                                    protected void error(BaseDownloadTask task, Throwable e) {

                                    }

                                    @Override
                                    protected void warn(BaseDownloadTask task) {

                                    }

                                    @Override
                                    protected void blockComplete(BaseDownloadTask task) {

                                    }
                                });

                                task.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (isGroupMessage && responseIsFirstConversation == 2) {

                        JSONObject channelObject = new JSONObject(dataObject.getString("channel"));

                        final com.zenrilor.messaging.model.CChannel channel = new CChannel();
                        channel.setChannelID(channelObject.getLong("channelID"));
                        channel.setName(channelObject.getString("name"));
                        channel.setTopicID(channelObject.getString("topicID"));
                        channel.setUserIDs(channelObject.getString("userIDs"));

                        channel.setCreatedBy(channelObject.getInt("createdBy"));
                        channel.setCreatedAt(channelObject.getString("createdAt"));
                        channel.setUpdatedAt(channelObject.getString("updatedAt"));
                        channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                        channel.setGroupProfileImagePath(
                                channelObject.getString("groupProfileImagePath"));

                        // The channel row is written for every type-2 group response; the picture
                        // is re-downloaded only if it changed.
                        contactsDb.addChannel(channel);
                        if (channel.getGroupProfileImageID() != -1L) {
                            String localChannelImagePath =
                                    contactsDb.getGroupProfileImagePath(channel.getChannelID());
                            // The stored path is compared case-insensitively with the server path,
                            // so an unchanged group picture is not downloaded again.
                            if (!localChannelImagePath.equalsIgnoreCase(channel.getGroupProfileImagePath())) {
                                final com.zenrilor.messaging.model.CImage cImageGroupProfile = new CImage();
                                cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                cImageGroupProfile.setName("");
                                cImageGroupProfile.setPathSmall("");
                                cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                cImageGroupProfile.setUserID(channel.getCreatedBy());
                                cImageGroupProfile.setChannelID(channel.getChannelID());
                                final long imageID = contactsDb.addImage(cImageGroupProfile);

                                File image = null;
                                String fileExt;
                                fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                FileDownloader.setup(mContext);
                                try {
                                    image = ImageUtils.createImageFile(fileExt, false);
                                    final String localPath = image.getAbsolutePath();

                                    ImageUtils.galleryAddPic(localPath, mContext);

                                    BaseDownloadTask task = FileDownloader.getImpl().create(
                                            FILE_BASE_URL + cImageGroupProfile.getPathLarge());
                                    task.setPath(localPath);
                                    task.setListener(new FileDownloadListener() {
                                        @Override
                                        protected void pending(BaseDownloadTask task, int soFarBytes,
                                                               int totalBytes) {

                                        }

                                        @Override
                                        protected void progress(BaseDownloadTask task, int soFarBytes,
                                                                int totalBytes) {

                                        }

                                        @Override
                                        protected void paused(BaseDownloadTask task, int soFarBytes,
                                                              int totalBytes) {

                                        }

                                        @Override
                                        protected void completed(BaseDownloadTask task) {
                                            contactsDb.addImage(cImageGroupProfile);
                                            contactsDb.updateImageLocalPath(imageID, localPath);
                                        }

                                        @Override
                                        protected void error(BaseDownloadTask task, Throwable e) {

                                        }

                                        @Override
                                        protected void warn(BaseDownloadTask task) {

                                        }

                                        @Override
                                        protected void blockComplete(BaseDownloadTask task) {

                                        }
                                    });

                                    task.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    final String mCreatedAt = cMessage.getCreatedAt();
                    // createdAt is parsed with this pattern in the default locale and time zone.
                    // Text that does not match falls back to the current time, so the message
                    // still gets a date.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" +
                            ".SSS", Locale.getDefault());

                    try {
                        mDate[0] = format.parse(mCreatedAt).getTime();
                    } catch (ParseException e) {
                        mDate[0] = System.currentTimeMillis();
                        e.printStackTrace();
                    }

                    final String[] mBody = new String[1];
                    // Expiring content has the form text[Expire]delay. For example, "see
                    // you[Expire] 60000" splits into "see you" and 60000 ms. The delay is stored
                    // with an explode record, and ExpiredMessageUtils later schedules removal once
                    // the local message URI is known.
                    if (SmsHelper.isExpiring(cMessage.getContent())) {
                        String[] parts_expire_message =
                                cMessage.getContent().split("\\[Expire]");

                        // Long.valueOf throws NumberFormatException if the part after the marker
                        // is missing or not a number; the method catches only JSON and IO
                        // exceptions, so that aborts processing of this message.
                        long delayExpiringMessage = Long.valueOf(parts_expire_message[1].trim());
                        long now = System.currentTimeMillis();
                        String createdAt = now + "";
                        String delay = DateFormatter.generateFutureTimestamp(delayExpiringMessage);

                        CExplodeMessage explodeMessage = new CExplodeMessage();
                        explodeMessage.setContent(parts_expire_message[0].trim());
                        explodeMessage.setType(1);
                        explodeMessage.setDelay(delay);
                        explodeMessage.setDelayMillis(delayExpiringMessage);
                        explodeMessage.setRecipientNumber(mTargetNumber);
                        explodeMessage.setCreatedBy(contactsDb.getMyActiveUserID());
                        explodeMessage.setChannelID(channelID);
                        explodeMessage.setThreadID(mThreadID[0]);
                        explodeMessage.setCreatedAt(createdAt);
                        explodeMessage.setUpdatedAt(createdAt);
                        explodeMessage.setDataMessage(true);

                        long emID = contactsDb.addOrUpdateExplodeMessage(explodeMessage);

                        emUtil[0] = new ExpiredMessageUtils(mContext, delayExpiringMessage, emID);

                        // mBody keeps the full marked text, because insertMessageAndNotify
                        // recognizes expiring messages from that body; the stored CMessage keeps
                        // only the plain text. This body gets no " [Data Messaging]" suffix.
                        mBody[0] = cMessage.getContent();
                        cMessage.setContent(parts_expire_message[0].trim());
                    } else if (SmsHelper.isDisappearingMessage(cMessage.getContent())) {

                        // Disappearing content follows the same text[Disappearing]delay layout and
                        // bookkeeping, with a DisappearingMessage record and its own helper
                        // object.
                        String[] parts_disappearing_message =
                                cMessage.getContent().split("\\[Disappearing]");

                        long delayDisappearingMessage =
                                Long.parseLong(parts_disappearing_message[1].trim());
                        long now = System.currentTimeMillis();
                        String createdAt = now + "";
                        String delay =
                                DateFormatter.generateFutureTimestamp(delayDisappearingMessage);

                        DisappearingMessage disappearingMessage = new DisappearingMessage();
                        disappearingMessage.setContent(parts_disappearing_message[0].trim());
                        disappearingMessage.setType(1);
                        disappearingMessage.setDelay(delay);
                        disappearingMessage.setDelayMillis(delayDisappearingMessage);
                        disappearingMessage.setRecipientNumber(mTargetNumber);
                        disappearingMessage.setCreatedBy(contactsDb.getMyActiveUserID());
                        disappearingMessage.setChannelID(channelID);
                        disappearingMessage.setThreadID(mThreadID[0]);
                        disappearingMessage.setCreatedAt(createdAt);
                        disappearingMessage.setUpdatedAt(createdAt);
                        disappearingMessage.setDataMessage(true);

                        long dmID = contactsDb.addOrUpdateDisappearingMessage(disappearingMessage);

                        dmUtil[0] =
                                new DisappearingMessageUtils(mContext, delayDisappearingMessage,
                                        dmID);

                        mBody[0] = cMessage.getContent();
                        cMessage.setContent(parts_disappearing_message[0].trim());

                    } else {
                        // Plain messages get the data-messaging suffix in the SMS body.
                        // getSmsMessageId and removeDuplicatedMessage rely on exactly this suffix
                        // when they search for the row later.
                        mBody[0] =
                                cMessage.getContent() + " [Data Messaging]";
                    }

                    if (cMessage.getHasAttachment() == 1) {
                        // Image attachments are downloaded and inserted from the download
                        // callback. Other files are only linked by URL below, and in both cases
                        // the method returns without reaching the plain-text path.
                        if (cMessage.isImage()) {

                            final com.zenrilor.messaging.model.CImage cImage = new CImage();
                            cImage.setImageID(cMessage.getFileId());
                            cImage.setName("");
                            cImage.setPathSmall("");
                            cImage.setPathLarge(cMessage.getFilePath());
                            cImage.setUserID(cMessage.getUserID());
                            cImage.setChannelID(cMessage.getChannelID());

                            cImage.setCreatedAt(cMessage.getCreatedAt());
                            cImage.setUpdatedAt(cMessage.getUpdatedAt());

                            // An image this device sent itself is not stored again; the method
                            // returns before any image row is added.
                            if (PhoneNumberUtils.compare(getYourPhoneNumber(), mSenderNumber)) {
                                return;
                            }

                            // The image row is added before the download, and completion updates
                            // its local path.
                            final long imageID = contactsDb.addImage(cImage);
                            File image = null;
                            String fileExt;
                            fileExt = getFileExt(cImage.getPathLarge());
                            // FileDownloader.setup is called before each use, with the application
                            // context here.
                            FileDownloader.setup(context);
                            try {

                                image = ImageUtils.createImageFile(fileExt, false);
                                final String localPath = image.getAbsolutePath();

                                galleryAddPic(localPath);

                                BaseDownloadTask task = FileDownloader.getImpl().create(
                                        FILE_BASE_URL + cImage.getPathLarge());
                                task.setPath(localPath
                                );
                                // completed() files and notifies the message, which loads the
                                // sender's picture with a blocking Glide call: off the main thread.
                                task.setSyncCallback(true);
                                // completed inserts the message only after the file exists. Errors
                                // and warnings do nothing, so a failed image download produces no
                                // local message at all.
                                task.setListener(new FileDownloadListener() {
                                    @Override
                                    protected void pending(BaseDownloadTask task, int soFarBytes,
                                                           int totalBytes) {

                                    }

                                    @Override
                                    protected void progress(BaseDownloadTask task, int soFarBytes,
                                                            int totalBytes) {

                                    }

                                    @Override
                                    protected void paused(BaseDownloadTask task, int soFarBytes,
                                                          int totalBytes) {

                                    }

                                    @Override
                                    protected void completed(BaseDownloadTask task) {
                                        // The local file path and image ID are appended to the
                                        // stored content after a fixed marker, so the conversation
                                        // record carries both the text and a reference to the
                                        // file.
                                        cMessage.setContent(cMessage.getContent() + "*d3sf**IMG" + localPath + " IMGID" + cImage.getImageID());
                                        mBody[0] = cMessage.getContent() + " [Data " +
                                                "Messaging]";
                                        // The conversation record is written with the
                                        // marker-extended content before the SMS insert is
                                        // attempted.
                                        storeCMessageConversation(cMessage);

                                        contactsDb.addImage(cImage);
                                        contactsDb.updateImageLocalPath(imageID, localPath);

                                        // Without READ_SMS the conversation and image rows are
                                        // stored but no SMS is inserted. This image path never
                                        // calls callConfirmMessageForSender, unlike the file and
                                        // text paths.
                                        if (ContextCompat.checkSelfPermission(mContext,
                                                Manifest.permission.READ_SMS) !=
                                                PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                        if (!isME(mSenderNumber)) {
                                            insertMessageAndNotify(
                                                    mSenderNumber,
                                                    targetNumbers,
                                                    finalParts,
                                                    mBody[0],
                                                    emUtil[0],
                                                    dmUtil[0],
                                                    isGroupMessage,
                                                    mThreadID[0],
                                                    mDate[0],
                                                    cMessage,
                                                    contactsDb);
                                        }
                                    }

                                    @Override
                                    protected void error(BaseDownloadTask task, Throwable e) {

                                    }

                                    @Override
                                    protected void warn(BaseDownloadTask task) {

                                    }

                                    @Override
                                    protected void blockComplete(BaseDownloadTask task) {

                                    }
                                });

                                task.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Returns right after the download starts; everything else for an
                            // image message happens in completed.
                            return;
                        }

                        // Other attachments are recorded but not downloaded. The content is
                        // prefixed with the full download URL, a space and a newline, so path
                        // f/x.pdf with text "hi" becomes FILE_BASE_URL + "f/x.pdf \nhi".
                        final com.zenrilor.messaging.model.CFile cFile = new CFile();
                        cFile.setFileID(cMessage.getFileId());
                        cFile.setName("");
                        cFile.setPath(cMessage.getFilePath());
                        cFile.setUserID(cMessage.getUserID());
                        cFile.setChannelID(cMessage.getChannelID());

                        cFile.setCreatedAt(cMessage.getCreatedAt());
                        cFile.setUpdatedAt(cMessage.getUpdatedAt());

                        contactsDb.addFile(cFile);

                        String content = cMessage.getContent();
                        content = FILE_BASE_URL + cFile.getPath() + " \n" +
                                content;
                        cMessage.setContent(content);

                        mBody[0] =
                                cMessage.getContent() + " [Data Messaging]";

                        storeCMessageConversation(cMessage);

                        // Insertion and receipt confirmation both require READ_SMS and a sender
                        // other than this device; without the permission the server is never told
                        // the message arrived.
                        if (ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.READ_SMS) ==
                                PackageManager.PERMISSION_GRANTED) {
                            if (!isME(mSenderNumber)) {
                                insertMessageAndNotify(
                                        mSenderNumber,
                                        targetNumbers,
                                        null,
                                        mBody[0],
                                        emUtil[0],
                                        dmUtil[0],
                                        isGroupMessage,
                                        mThreadID[0],
                                        mDate[0],
                                        cMessage,
                                        contactsDb);
                            }
                            if (!isME(mSenderNumber)) {
                                callConfirmMessageForSender(userID, pCUser.getApiKey(), msgID, channelID,
                                        mSenderNumber, mSenderFCMID);
                            }
                        }
                        return;
                    }

                    // Plain text and parts-based media take this path; parts are downloaded inside
                    // insertMessageAndNotify.
                    ArrayList<Parts> messageParts = cMessage.getParts();
                    // The conversation record is stored before the permission check, so the
                    // thread's latest timestamp is updated even when no SMS is inserted.
                    storeCMessageConversation(cMessage);

                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_SMS) ==
                            PackageManager.PERMISSION_GRANTED) {
                        if (!isME(mSenderNumber)) {
                            insertMessageAndNotify(
                                    mSenderNumber,
                                    targetNumbers,
                                    messageParts,
                                    mBody[0],
                                    emUtil[0],
                                    dmUtil[0],
                                    isGroupMessage,
                                    mThreadID[0],
                                    mDate[0],
                                    cMessage,
                                    contactsDb);
                        }
                        // The receipt is confirmed after the insert call returns. For messages
                        // with parts, that insert may still be finishing downloads in the
                        // background.
                        if (!isME(mSenderNumber)) {
                            callConfirmMessageForSender(userID, pCUser.getApiKey(), msgID, channelID,
                                    mSenderNumber, mSenderFCMID);
                        }
                    }
                } else if (state.equals("Fail") && errorCode == 11) {
                    // errorCode 11 on a Fail response logs the user out; the reason string names
                    // this method for tracing.
                    UploadUtil.logout(MessagingApp.getApplication(), "getMessage in " + TAG);
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            // The HTTP client is closed on every path, including the early returns above.
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follow-conversation counterpart of getMessage. It posts the same fields except the API key
     * through getSyncHttpClient4 and handles the response in the callback. It adds poll-follow
     * bookkeeping for one-to-one threads whose sender starts with +859. hasAttachment is recorded,
     * but files and images are not downloaded here; media arrives only through parts. An optional
     * listener gets success after insertion, or a failure message.
     */
    public void getFollowMessage(long msgId, final long mChannelID, final String mTargetNumber,
                                 final String mSenderNumber,
                                 final String mSenderFCMID, int mIsFirstConversation, final GetMessageResponseListener listener) {

        Context context = MessagingApp.getApplication();
        // Called by RescheduleDownloadJob on a new instance, which no push has given its context
        // and preferences (onMessageReceived sets them).
        if (mContext == null) {
            mContext = context;
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SMS_DELIVERED = context.getPackageName() + SMS_DELIVERED_SUFFIX;
        }
        // The database and user lookups use the application context, independent of the fallback
        // assignment above.
        final ContactsDatabase contactsDb = new ContactsDatabase(context);
        final CUser pCUser = contactsDb.getMyActiveUserInfo();

        final long msgID = msgId;
        final long channelID = mChannelID;
        final int userID = pCUser.getUserID();
        final int isFirstConversation = mIsFirstConversation;
        // A one-element array so the callback can overwrite the first-conversation value with the
        // server's response.
        final int[] finalIsFirstConversation = new int[1];
        finalIsFirstConversation[0] = isFirstConversation;
        final long[] mThreadID = {-1};
        final long[] mDate = {0};
        final ExpiredMessageUtils[] emUtil = {null};
        final DisappearingMessageUtils[] dmUtil = {null};

        RequestParams params = new RequestParams();
        params.put("msgID", msgID + "");
        params.put("channelID", channelID + "");
        params.put("userID", userID + "");
        params.put("isFirstConversation", isFirstConversation + "");
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        Log.d("CFirebaseMessaging", "Get Follow Message: passed " + params.toString());
        // getSyncHttpClient4 runs the callbacks on the calling thread before post returns, so a
        // RescheduleDownloadJob caller sees the result synchronously.
        CACompatActivity.getSyncHttpClient4().post(QuickCommonAPIs.GET_MESSAGE_URL, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject mainObject) {
                        Log.d("CFirebaseMessaging", "Success Call to Get Follow Message -> ");
                        if (mainObject != null) {

                            try {
                                String state = mainObject.getString("state");
                                String message = mainObject.getString("message");
                                String data = mainObject.getString("data");
                                int errorCode = mainObject.getInt("errorCode");

                                if (state.equals("Success")) {
                                    Log.d(TAG, "getMesage() message: " + message);
                                    JSONObject dataObject = new JSONObject(data);
                                    data = dataObject.getString("message");

                                    JSONObject messageObject = new JSONObject(data);

                                    final CMessage cMessage = new CMessage();
                                    final int mMessageType = messageObject.getInt("messageType");
                                    cMessage.setMessageID(messageObject.getLong("messageID"));
                                    cMessage.setUserID(messageObject.getInt("userID"));
                                    cMessage.setTopicID(messageObject.getString("topicID"));
                                    cMessage.setChannelID(messageObject.getLong("channelID"));
                                    // group messages (type 2) are not encrypted
                                    if (mMessageType != 2) {
                                        cMessage.setContent(attemptDecrypt(messageObject.getString(
                                                "content")));
                                    } else {
                                        cMessage.setContent(messageObject.getString("content"));
                                    }

                                    if (mMessageType == 1 &&
                                            !PhoneNumberUtils.compare(getYourPhoneNumber(),
                                                    mSenderNumber)) {
                                        cMessage.setIncognito(true);
                                    } else {
                                        cMessage.setIncognito(false);
                                    }

                                    cMessage.setIsRead(messageObject.getInt("isRead"));
                                    cMessage.setIsError(messageObject.getInt("isError"));

                                    // isError 2 returns before anything is stored; no listener
                                    // callback happens on this path.
                                    if (cMessage.getIsError() == 2) {
                                        return;
                                    }

                                    cMessage.setHasAttachment(messageObject.getInt("hasAttachment"));
                                    cMessage.setMessageFrom(messageObject.getInt("messageFrom"));
                                    cMessage.setMessageType(mMessageType);
                                    cMessage.setIsSync(messageObject.getInt("isSync"));
                                    cMessage.setCreatedAt(messageObject.getString("createdAt"));
                                    cMessage.setUpdatedAt(messageObject.getString("updatedAt"));
                                    cMessage.setFileId(messageObject.getLong("fileId"));
                                    cMessage.setImage(messageObject.getBoolean("isImage"));

                                    ArrayList<Parts> parts = null;
                                    try {
                                        String partsData = messageObject.getString("parts");
                                        Type partsListType = new TypeToken<ArrayList<Parts>>() {
                                        }.getType();
                                        parts = new Gson().fromJson(partsData, partsListType);
                                    } catch (JSONException ignored) {
                                        //not having parts is normal
                                    }
                                    cMessage.setParts(parts);

                                    final String[] targetNumbers;
                                    final boolean isGroupMessage;
                                    if (mMessageType != 2) {
                                        targetNumbers = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(mTargetNumber, ",");
                                        mThreadID[0] = Utils.getOrCreateThreadId(mContext, mSenderNumber);
                                        isGroupMessage = false;
                                    } else {
                                        targetNumbers = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayDelimited(mTargetNumber, ",");
                                        List<String> numberList = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersArrayToList(targetNumbers);
                                        List<String> phoneNumbers = new ArrayList<>(numberList);
                                        phoneNumbers.add(mSenderNumber);
                                        HashSet<String> phoneNumbersHash = com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersHashSet(com.zenrilor.messaging.utils.PhoneNumberUtils.getNumbersListToArray(phoneNumbers));
                                        mThreadID[0] = Utils.getOrCreateThreadId(mContext, phoneNumbersHash);
                                        isGroupMessage = true;
                                    }

                                    cMessage.setThreadID(mThreadID[0]);

                                    // Only one-to-one messages whose sender number starts with the
                                    // prefix +859 get this handling: the thread is marked as a
                                    // follow conversation, then the poll discussion, if one
                                    // exists, decides whether credits are charged.
                                    if (!isGroupMessage && mSenderNumber.startsWith("+859")) {
                                        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(mContext);
                                        PollFollowConversationHelper.setFollowConversation(preferenceManager, mThreadID[0]);

                                        PollsDBHelper pollsDBHelper = PollsDBHelper.getInstance(context);
                                        PollDiscussionsItem pdItem = pollsDBHelper.getPollDiscussionItem(mThreadID[0]);

                                        if (pdItem != null) {
                                            ConversationPrefsHelper prefsHelper = new ConversationPrefsHelper(mContext, mThreadID[0]);
                                            // A creator is charged once per thread on this device:
                                            // the answered flag is set before the charge request,
                                            // so a second incoming message does not charge again
                                            // even while the first request is still running. On a
                                            // recipient's device the flag is reset to false
                                            // instead.
                                            if (pdItem.getParticipationType().equalsIgnoreCase("creator")) {
                                                if (!prefsHelper.getBoolean("pref_key_follow_message_answered", false)) {
                                                    prefsHelper.putBoolean("pref_key_follow_message_answered", true);

                                                    //charge credits
                                                    WebService.chargeForFollowConversation("creator", new OptPollingResponseListener() {
                                                        @Override
                                                        public void onSuccess(String message) {
                                                            try {
                                                                // A successful charge refreshes the stored token
                                                                // balance, which posts a CreditsDebitEvent for the
                                                                // change.
                                                                updateCreditBalance();
                                                            } catch (UnsupportedEncodingException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(String message) {

                                                        }
                                                    });

                                                }
                                            } else if (pdItem.getParticipationType().equalsIgnoreCase("recipient")) {
                                                prefsHelper.putBoolean("pref_key_follow_message_answered", false);
                                            }

                                        }
                                    }

                                    cMessage.setFilePath(messageObject.getString("filePath"));
                                    // The response value replaces the value sent in the request.
                                    finalIsFirstConversation[0] = dataObject.getInt("isFirstConversation");
                                    if (finalIsFirstConversation[0] == 1) {

                                        JSONObject channelObject = new JSONObject(dataObject.getString("channel"));

                                        final com.zenrilor.messaging.model.CChannel channel = new CChannel();
                                        channel.setChannelID(channelObject.getLong("channelID"));
                                        channel.setName(channelObject.getString("name"));
                                        channel.setTopicID(channelObject.getString("topicID"));
                                        channel.setUserIDs(channelObject.getString("userIDs"));

                                        channel.setCreatedBy(channelObject.getInt("createdBy"));
                                        channel.setCreatedAt(channelObject.getString("createdAt"));
                                        channel.setUpdatedAt(channelObject.getString("updatedAt"));
                                        channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                                        channel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));

                                        contactsDb.addChannel(channel);
                                        if (channel.getGroupProfileImageID() != -1L) {
                                            final com.zenrilor.messaging.model.CImage cImageGroupProfile = new CImage();
                                            cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                            cImageGroupProfile.setName("");
                                            cImageGroupProfile.setPathSmall("");
                                            cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                            cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                            cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                            cImageGroupProfile.setUserID(channel.getCreatedBy());
                                            cImageGroupProfile.setChannelID(channel.getChannelID());
                                            final long imageID = contactsDb.addImage(cImageGroupProfile);

                                            File image = null;
                                            String fileExt;
                                            fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                            FileDownloader.setup(mContext);
                                            try {
                                                image = ImageUtils.createImageFile(fileExt, false);
                                                final String localPath = image.getAbsolutePath();

                                                ImageUtils.galleryAddPic(localPath, mContext);

                                                BaseDownloadTask task = FileDownloader.getImpl().create(FILE_BASE_URL + cImageGroupProfile.getPathLarge());
                                                task.setPath(localPath);
                                                task.setListener(new FileDownloadListener() {
                                                    @Override
                                                    protected void pending(BaseDownloadTask task, int soFarBytes,
                                                                           int totalBytes) {

                                                    }

                                                    @Override
                                                    protected void progress(BaseDownloadTask task, int soFarBytes,
                                                                            int totalBytes) {

                                                    }

                                                    @Override
                                                    protected void paused(BaseDownloadTask task, int soFarBytes,
                                                                          int totalBytes) {

                                                    }

                                                    @Override
                                                    protected void completed(BaseDownloadTask task) {
                                                        contactsDb.addImage(cImageGroupProfile);
                                                        contactsDb.updateImageLocalPath(imageID, localPath);
                                                    }

                                                    @Override
                                                    protected void error(BaseDownloadTask task, Throwable e) {

                                                    }

                                                    @Override
                                                    protected void warn(BaseDownloadTask task) {

                                                    }

                                                    @Override
                                                    protected void blockComplete(BaseDownloadTask task) {

                                                    }
                                                });

                                                task.start();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (isGroupMessage && finalIsFirstConversation[0] == 2) {

                                        JSONObject channelObject = new JSONObject(dataObject.getString("channel"));

                                        final com.zenrilor.messaging.model.CChannel channel = new CChannel();
                                        channel.setChannelID(channelObject.getLong("channelID"));
                                        channel.setName(channelObject.getString("name"));
                                        channel.setTopicID(channelObject.getString("topicID"));
                                        channel.setUserIDs(channelObject.getString("userIDs"));

                                        channel.setCreatedBy(channelObject.getInt("createdBy"));
                                        channel.setCreatedAt(channelObject.getString("createdAt"));
                                        channel.setUpdatedAt(channelObject.getString("updatedAt"));
                                        channel.setGroupProfileImageID(channelObject.getLong("groupProfileImageID"));
                                        channel.setGroupProfileImagePath(channelObject.getString("groupProfileImagePath"));

                                        contactsDb.addChannel(channel);
                                        if (channel.getGroupProfileImageID() != -1L) {
                                            String localChannelImagePath = contactsDb.getGroupProfileImagePath(channel.getChannelID());
                                            if (!localChannelImagePath.equalsIgnoreCase(channel.getGroupProfileImagePath())) {
                                                final com.zenrilor.messaging.model.CImage cImageGroupProfile = new CImage();
                                                cImageGroupProfile.setImageID(channel.getGroupProfileImageID());
                                                cImageGroupProfile.setName("");
                                                cImageGroupProfile.setPathSmall("");
                                                cImageGroupProfile.setPathLarge(channel.getGroupProfileImagePath());
                                                cImageGroupProfile.setCreatedAt(channel.getCreatedAt());
                                                cImageGroupProfile.setUpdatedAt(channel.getUpdatedAt());
                                                cImageGroupProfile.setUserID(channel.getCreatedBy());
                                                cImageGroupProfile.setChannelID(channel.getChannelID());
                                                final long imageID = contactsDb.addImage(cImageGroupProfile);

                                                File image = null;
                                                String fileExt;
                                                fileExt = ImageUtils.getFileExt(cImageGroupProfile.getPathLarge());
                                                FileDownloader.setup(mContext);
                                                try {
                                                    image = ImageUtils.createImageFile(fileExt, false);
                                                    final String localPath = image.getAbsolutePath();

                                                    ImageUtils.galleryAddPic(localPath, mContext);

                                                    BaseDownloadTask task = FileDownloader.getImpl().create(FILE_BASE_URL + cImageGroupProfile.getPathLarge());
                                                    task.setPath(localPath);
                                                    task.setListener(new FileDownloadListener() {
                                                        @Override
                                                        protected void pending(BaseDownloadTask task, int soFarBytes,
                                                                               int totalBytes) {

                                                        }

                                                        @Override
                                                        protected void progress(BaseDownloadTask task, int soFarBytes,
                                                                                int totalBytes) {

                                                        }

                                                        @Override
                                                        protected void paused(BaseDownloadTask task, int soFarBytes,
                                                                              int totalBytes) {

                                                        }

                                                        @Override
                                                        protected void completed(BaseDownloadTask task) {
                                                            contactsDb.addImage(cImageGroupProfile);
                                                            contactsDb.updateImageLocalPath(imageID, localPath);
                                                        }

                                                        @Override
                                                        protected void error(BaseDownloadTask task, Throwable e) {

                                                        }

                                                        @Override
                                                        protected void warn(BaseDownloadTask task) {

                                                        }

                                                        @Override
                                                        protected void blockComplete(BaseDownloadTask task) {

                                                        }
                                                    });

                                                    task.start();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // Date parsing, expiring and disappearing handling below
                                    // follow getMessage exactly.
                                    final String mCreatedAt = cMessage.getCreatedAt();
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" +
                                            ".SSS", Locale.getDefault());

                                    try {
                                        mDate[0] = format.parse(mCreatedAt).getTime();
                                    } catch (ParseException e) {
                                        mDate[0] = System.currentTimeMillis();
                                        e.printStackTrace();
                                    }

                                    final String[] mBody = new String[1];
                                    if (SmsHelper.isExpiring(cMessage.getContent())) {
                                        String[] parts_expire_message =
                                                cMessage.getContent().split("\\[Expire]");

                                        long delayExpiringMessage = Long.valueOf(parts_expire_message[1].trim());
                                        long now = System.currentTimeMillis();
                                        String createdAt = now + "";
                                        String delay = DateFormatter.generateFutureTimestamp(delayExpiringMessage);

                                        CExplodeMessage explodeMessage = new CExplodeMessage();
                                        explodeMessage.setContent(parts_expire_message[0].trim());
                                        explodeMessage.setType(1);
                                        explodeMessage.setDelay(delay);
                                        explodeMessage.setDelayMillis(delayExpiringMessage);
                                        explodeMessage.setRecipientNumber(mTargetNumber);
                                        explodeMessage.setCreatedBy(contactsDb.getMyActiveUserID());
                                        explodeMessage.setChannelID(channelID);
                                        explodeMessage.setThreadID(mThreadID[0]);
                                        explodeMessage.setCreatedAt(createdAt);
                                        explodeMessage.setUpdatedAt(createdAt);
                                        explodeMessage.setDataMessage(true);

                                        long emID = contactsDb.addOrUpdateExplodeMessage(explodeMessage);

                                        emUtil[0] = new ExpiredMessageUtils(mContext, delayExpiringMessage, emID);

                                        mBody[0] = cMessage.getContent();
                                        cMessage.setContent(parts_expire_message[0].trim());

                                    } else if (SmsHelper.isDisappearingMessage(cMessage.getContent())) {

                                        String[] parts_disappearing_message =
                                                cMessage.getContent().split("\\[Disappearing]");

                                        long delayDisappearingMessage = Long.valueOf(parts_disappearing_message[1].trim());
                                        long now = System.currentTimeMillis();
                                        String createdAt = now + "";
                                        String delay = DateFormatter.generateFutureTimestamp(delayDisappearingMessage);

                                        DisappearingMessage disappearingMessage = new DisappearingMessage();
                                        disappearingMessage.setContent(parts_disappearing_message[0].trim());
                                        disappearingMessage.setType(1);
                                        disappearingMessage.setDelay(delay);
                                        disappearingMessage.setDelayMillis(delayDisappearingMessage);
                                        disappearingMessage.setRecipientNumber(mTargetNumber);
                                        disappearingMessage.setCreatedBy(contactsDb.getMyActiveUserID());
                                        disappearingMessage.setChannelID(channelID);
                                        disappearingMessage.setThreadID(mThreadID[0]);
                                        disappearingMessage.setCreatedAt(createdAt);
                                        disappearingMessage.setUpdatedAt(createdAt);
                                        disappearingMessage.setDataMessage(true);

                                        long dmID = contactsDb.addOrUpdateDisappearingMessage(disappearingMessage);

                                        dmUtil[0] = new DisappearingMessageUtils(mContext, delayDisappearingMessage, dmID);

                                        mBody[0] = cMessage.getContent();
                                        cMessage.setContent(parts_disappearing_message[0].trim());

                                    } else {
                                        // Plain text gets the data-messaging suffix in the SMS
                                        // body, matching what the lookup helpers search for later.
                                        mBody[0] = cMessage.getContent() + " [Data Messaging]";
                                    }

                                    ArrayList<Parts> messageParts = cMessage.getParts();
                                    // Storing the conversation record happens before the
                                    // permission check, as in getMessage.
                                    storeCMessageConversation(cMessage);

                                    // Without READ_SMS the method returns after storing the
                                    // conversation record, so neither the confirmation nor the
                                    // listener callback happens.
                                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    if (!isME(mSenderNumber)) {
                                        insertMessageAndNotify(mSenderNumber, targetNumbers, messageParts, mBody[0], emUtil[0], dmUtil[0], isGroupMessage, mThreadID[0], mDate[0], cMessage, contactsDb);
                                    }

                                    // The sender is confirmed only for messages from another
                                    // number, after the insert call has returned.
                                    if (!isME(mSenderNumber)) {
                                        callConfirmMessageForSender(userID, pCUser.getApiKey(), msgID, channelID,
                                                mSenderNumber, mSenderFCMID);
                                    }
                                    // Success is reported only after the insert and confirmation
                                    // calls have returned.
                                    if (listener != null) {
                                        listener.onSuccess("Message recovered successfully");
                                    }
                                } else if (state.equals("Fail")) {

                                    // Codes 4, 21 and other unknown codes either report to the
                                    // listener or, with no listener, reschedule the same download.
                                    // case 11 still matches exactly 11 even though it is written
                                    // after default, because switch label order does not affect
                                    // matching, and each break stops fall-through.
                                    switch (errorCode) {
                                        case 4:
                                            if (listener != null) {
                                                listener.onFailure("Invalid User");
                                            } else {
                                                RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, mTargetNumber,
                                                        mSenderNumber, mSenderFCMID, isFirstConversation);
                                            }
                                            break;
                                        case 21:
                                            if (listener != null) {
                                                listener.onFailure("User not belong to the conversation");
                                            } else {
                                                RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, mTargetNumber,
                                                        mSenderNumber, mSenderFCMID, isFirstConversation);
                                            }
                                            break;
                                        default:
                                            if (listener != null) {
                                                listener.onFailure("Server Exception");
                                            } else {
                                                RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, mTargetNumber,
                                                        mSenderNumber, mSenderFCMID, isFirstConversation);
                                            }
                                            break;
                                        case 11:
                                            if (listener != null) {
                                                listener.onFailure("Non Authentic Call");
                                            }
                                            // errorCode 11 logs out whether or not a listener is
                                            // present, and it never reschedules.
                                            UploadUtil.logout(MessagingApp.getApplication(), "getFollowMessage in " + TAG);
                                            break;
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed response is treated like other failures: the
                                // listener gets the exception text, or the download is
                                // rescheduled.
                                if (listener != null) {
                                    listener.onFailure(e.getMessage());
                                } else {
                                    RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, mTargetNumber,
                                            mSenderNumber, mSenderFCMID, isFirstConversation);
                                }
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Transport failures follow the same listener-or-reschedule rule as server
                        // failures.
                        if (listener != null) {
                            listener.onFailure(throwable.getMessage());
                        } else {
                            RescheduleDownloadJob.scheduleDownloadMessageJob(msgID, channelID, mTargetNumber,
                                    mSenderNumber, mSenderFCMID, isFirstConversation);
                        }
                        ApiErrorUtils utils = new ApiErrorUtils();
                        String message = utils.getErrorMessage(throwable, statusCode);
                        Log.d("CFirebaseMessaging", "Get Follow Message Failure -> " + message + " " + throwable.getClass().getName());
                    }
                });

    }

    /**
     * Confirms to the server that this device received the message. Only Fail responses have an
     * effect: errorCode 11 logs out, and every other code, including 4, leaves a Crashlytics
     * breadcrumb. Transport failures are only logged.
     */
    private void callConfirmMessageForSender(int userID, String apiKey, long msgID, long channelID,
                                             String mSenderNumber, String mSenderFCMID) {

        MainMessagingAPI.confirmMessage(userID, apiKey, msgID, channelID,
                mSenderNumber, mSenderFCMID,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject mainObject) {
                        Log.d("CFirebaseMessaging", "Success Call to confirm message -> ");

                        if (mainObject != null) {

                            try {
                                String state = mainObject.getString("state");
                                String message = mainObject.getString("message");
                                String data = mainObject.getString("data");
                                int errorCode = mainObject.getInt("errorCode");

                                if (state.equals("Fail")) {
                                    FirebaseCrashlytics crashlytics;
                                    switch (errorCode) {
                                        case 4:
                                            crashlytics = FirebaseCrashlytics.getInstance();
                                            crashlytics.log("Invalid User");
                                            break;
                                        case 11:
                                            UploadUtil.logout(MessagingApp.getApplication(),
                                                    "callConfirmMessageForSender in " + TAG);
                                            crashlytics = FirebaseCrashlytics.getInstance();
                                            crashlytics.log("Non Authentic Call");
                                            break;
                                        default:
                                            crashlytics = FirebaseCrashlytics.getInstance();
                                            crashlytics.log("Server Exception");
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                        ApiErrorUtils utils = new ApiErrorUtils();
                        String message = utils.getErrorMessage(throwable, statusCode);
                        Log.d("CFirebaseMessaging", "Confirm DM Failure -> " + message + " " + throwable.getClass().getName());
                    }

                });

    }

    private void removeConfirmMessage(long msgID) {
        final Context context = MessagingApp.getApplication().getApplicationContext();
        final ContactsDatabase contactsDB = new ContactsDatabase(context);
        // The removal is keyed on the server message ID alone, not on the channel.
        contactsDB.removeConfirmedMessageWithMID(msgID);
    }

    /**
     * Reports a sent data message to the server with a sync type, which onMessageReceived sets to
     * 1 on the sender's own device and 2 elsewhere. Of the responses, only Fail with errorCode 11
     * changes state, by logging out. Transport failures go to Crashlytics.
     */
    private void syncMessage(long msgID, final int syncMessageType,
                             final long channelID, final String mFrom) {
        MessagingApp mMeiMessaging = MessagingApp.getApplication();
        final ContactsDatabase contactsDB = new ContactsDatabase(mMeiMessaging);
        CUser cUser = contactsDB.getMyActiveUserInfo();
        MainMessagingAPI.syncMessage(cUser, msgID, syncMessageType,
                channelID, mFrom,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject mainObject) {
                        Log.d("CFirebaseMessaging", "Success User State Updated -> ");

                        if (mainObject != null) {

                            try {
                                String state = mainObject.getString("state");
                                String message = mainObject.getString("message");
                                String data = mainObject.getString("data");
                                int errorCode = mainObject.getInt("errorCode");

                                if (state.equals("Success")) {
                                    if (errorCode == 109) {
                                        JSONObject jsonObject = new JSONObject(data);
                                        final long messageID = jsonObject.getLong("msgID");
                                    }
                                } else if (state.equals("Fail")) {
                                    if (errorCode == 11) {
                                        UploadUtil.logout(MessagingApp.getApplication(),
                                                "syncMessage in " + TAG);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        ApiErrorUtils errorUtils = new ApiErrorUtils();
                        String exceptionString = errorUtils.getErrorMessage(throwable, statusCode);
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        Log.d("CFirebaseMessaging", "Sync DM Failure -> " + exceptionString + " " + throwable.getClass().getName());
                    }
                });
    }

    /**
     * Updates the conversation record for the message's thread. It loads the record for that
     * thread, overwrites its thread, channel and creation time with this message's values, and
     * saves it again, so the record follows the latest message handled.
     */
    private void storeCMessageConversation(CMessage cMessage) {
        ContactsDatabase cContactDB = new ContactsDatabase(mContext);

        CMessageConversion tempCMessage =
                cContactDB.getMessageConversation(cMessage.getThreadID());

        tempCMessage.setThreadID(cMessage.getThreadID());
        tempCMessage.setChannelID(cMessage.getChannelID());
        tempCMessage.setCreatedAt(cMessage.getCreatedAt());
        cContactDB.addMessageConversion(tempCMessage);
    }

    /**
     * Deletes the received inbox copy of a data message after marking it read. The row is found
     * with getSmsMessageId and the data-messaging suffix; when nothing matches, the ID is 0 and a
     * Message is built for that ID.
     */
    private void removeMessage(long mMsgID, long channelID) {

        final long messageId = getSmsMessageId(mMsgID, channelID, true, Telephony.Sms.MESSAGE_TYPE_INBOX);

        final com.zenrilor.messaging.data.Message message =
                new com.zenrilor.messaging.data.Message(mContext, messageId);
        message.markRead();
        message.delete();
    }

    /**
     * Scans the 50 newest SMS rows of any type and thread and deletes the first whose body equals
     * the stored content plus " [Data Messaging]", after marking it read. Only one row is removed
     * even if several match.
     */
    private void removeDuplicatedMessage(int messageType, long mMsgID, long channelID) {

        final Context context = MessagingApp.getApplication().getApplicationContext();
        final ContactsDatabase contactsDB = new ContactsDatabase(context);
        final long threadID = contactsDB.getThreadIDFromChannelID(channelID);
        final CMessage cMessage = contactsDB.getMessageFromMessageID(mMsgID);

        String localStoredMessage = cMessage.getContent() + " [Data Messaging]";
        String queryLocalMessage = null;
        long uriMessageId = 0L;
        queryLocalMessage = localStoredMessage;

        Cursor cursor = null;

        // Null projection, selection and arguments read every column of every SMS row; only the
        // LIMIT in the sort string bounds the scan.
        cursor = context.getContentResolver().query(SmsHelper.SMS_CONTENT_PROVIDER, null, null
                , null,
                "date desc LIMIT 50");

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                uriMessageId = cursor.getLong(cursor.getColumnIndex("_id"));
                long threadIDNative = cursor.getLong(cursor.getColumnIndex("thread_id"));
                String bodyText = cursor.getString(cursor.getColumnIndex("body"));

                // An exact, case-sensitive equality match, so a row whose body was stored with a
                // flag tag or another suffix is not removed.
                if (bodyText.equals(queryLocalMessage)) {

                    final com.zenrilor.messaging.data.Message message =
                            new com.zenrilor.messaging.data.Message(mContext, uriMessageId);
                    message.markRead();
                    message.delete();
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Deletes the newest SMS from a number whose body is the given text, with or without the
     * data-messaging suffix. The number is matched both as given and with "+" plus the country
     * code removed; for example, "+15550001" with code 1 also matches "5550001". Only the two
     * newest rows from either form are checked. Exceptions are printed and swallowed.
     */
    private void removeSMS(String crushhMessageBody, String crushhMessageSenderText) {

        Context context = MessagingApp.getApplication();
        String myNationalNumber = "";

        // String.replace removes every occurrence of "+" plus the country code, not only a leading
        // one.
        myNationalNumber = crushhMessageBody.replace("+" + Utils.GetCountryZipCode(getApplication()), "");

        String where = "address = ? OR address = ?";
        // LIMIT 2 in the sort string caps the rows examined.
        String smsSortOrder = "date DESC LIMIT 2";
        Cursor cursor = null;
        try {
            Uri message = Uri.parse("content://sms");
            cursor = context.getContentResolver().query(message, null, where, new String[]{myNationalNumber, crushhMessageBody}, smsSortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String smsBody = cursor.getString(cursor.getColumnIndex("body"));
                    // The first row whose body matches is deleted and the scan stops.
                    if (smsBody.equals(crushhMessageSenderText) || smsBody.equals(crushhMessageSenderText + " [Data Messaging]")) {
                        final com.zenrilor.messaging.data.Message message1 =
                                new com.zenrilor.messaging.data.Message(mContext, messageId);
                        message1.markRead();
                        message1.delete();
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns this account's phone number from preferences. The stored value "+0000000000"
     * triggers a lookup from the system when READ_PHONE_STATE is granted; if that gives nothing,
     * "+0000000000" is written back and returned. A number found this way is returned but not
     * saved, so the lookup repeats on the next call.
     */
    private String getYourPhoneNumber() {
        String mFrom = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
        // PhoneNumberUtils.compare matches loosely, so formatting variants of the stored value
        // also count as a match.
        if (PhoneNumberUtils.compare("+0000000000", mFrom)) {

            // The permission is only checked; without it no lookup happens and the code falls
            // through to the empty-number check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "READ_PHONE_STATE permission not granted, asking for it...");
            } else {
                Log.d(TAG, "READ_PHONE_STATE permission granted, getting the phone number from " +
                        "the system..");
                mFrom = PhoneUtils.getMyPhoneNumber(getApplicationContext());
            }

            if (mFrom == null || mFrom.trim().isEmpty()) {
                CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT,
                        "+0000000000");
                mFrom = CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT);
            }
        }
        return mFrom;
    }


    /**
     * Asks the media scanner to index the file at the given path through a broadcast from this
     * service.
     */
    private void galleryAddPic(String localPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(localPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns the text after the last dot; for example, "img/a.b.jpg" gives "jpg". With no dot,
     * lastIndexOf returns -1, so the whole string is returned.
     */
    public String getFileExt(String url) {
        return url.substring(url.lastIndexOf(".") + 1);
    }

    /**
     * Overload for data messages: isDefaultSub false, so the default SMS subscription is used.
     */
    private void insertMessageAndNotify(String mSenderNumber, String[] targetNumbers,
                                        ArrayList<Parts> parts, String mRemoteMessageBody,
                                        ExpiredMessageUtils expiredMessageUtils,
                                        DisappearingMessageUtils disappearingMessageUtils,
                                        boolean isGroupMessage, long mThreadID, long mRemoteMessageDate,
                                        CMessage cMessage, ContactsDatabase contactsDB) {
        insertMessageAndNotify(mSenderNumber, targetNumbers, parts, mRemoteMessageBody,
                expiredMessageUtils, disappearingMessageUtils, isGroupMessage, mThreadID,
                mRemoteMessageDate, cMessage, contactsDB, false);
    }

    /**
     * Chooses between MMS and SMS storage. With parts, each part's media is fetched and the
     * collected parts become one MMS once every fetch has finished. Without parts, a group message
     * becomes a text-only MMS, and a one-to-one message becomes an inbox SMS, optionally also
     * inserted into the app database, followed by expiry bookkeeping and notification.
     * isDefaultSub true puts -2 in place of the default SMS subscription.
     */
    private void insertMessageAndNotify(String mSenderNumber, String[] targetNumbers,
                                        ArrayList<Parts> parts, String mRemoteMessageBody,
                                        ExpiredMessageUtils emUtil,
                                        DisappearingMessageUtils dmUtil,
                                        boolean isGroupMessage, long mThreadID, long mRemoteMessageDate,
                                        CMessage cMessage, ContactsDatabase contactsDB, Boolean isDefaultSub) {

        if (parts != null && parts.size() > 0) {
            // A shallow copy is iterated, but the Parts objects themselves are shared with the
            // caller and receive their media bytes in place.
            ArrayList<Parts> tmpParts = (ArrayList<Parts>) parts.clone();
            final ArrayList<Parts> partsList = new ArrayList<>();
            final ArrayList<MMSPart> newParts = new ArrayList<>();
            // pendingParts starts at 1 as a guard held by the loop. Each download adds one before
            // it starts and subtracts one when it ends, and the loop drops the guard after it
            // finishes. Whoever reaches zero builds the MMS once; for example, two downloads go 1,
            // 2, 3, then the loop end gives 2, and the second download to finish reaches 0.
            final AtomicInteger pendingParts = new AtomicInteger(1);

            for (final Parts part : tmpParts) {
                Log.d(TAG, "PartName " + part.getPartName());
                Log.d(TAG, "PartType " + part.getPartType());
                Log.d(TAG, "PartPath " + part.getMediaPartPath());

                // GIF parts are loaded through Glide as raw bytes, decoded as a GIF and not
                // disk-cached. submit().get() blocks the caller, so this must run off the main
                // thread. A failed load drops the part from the MMS.
                if (part.getPartType().contains("gif")) {
                    final RequestOptions requestOptions = new RequestOptions()
                            .decode(GifDrawable.class)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);

                    try {
                        RequestBuilder<byte[]> bytesRequest =
                                Glide.with(mContext.getApplicationContext()).as(byte[].class);
                        bytesRequest.load(FILE_BASE_URL +
                                part.getMediaPartPath());
                        // The downloaded bytes are stored on the shared part, and only parts
                        // loaded successfully are added to partsList.
                        part.setMediaPart(bytesRequest.apply
                                (requestOptions).submit(Target.SIZE_ORIGINAL,
                                Target.SIZE_ORIGINAL).get());

                        partsList.add(part);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } else if (part.getPartType().contains("image")) {
                    // Other images are re-encoded as JPEG at quality 80 at original size, again
                    // with a blocking load.
                    final RequestOptions requestOptions = new RequestOptions()
                            .encodeFormat(Bitmap.CompressFormat.JPEG).encodeQuality(80)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);

                    try {
                        RequestBuilder<byte[]> bytesRequest =
                                Glide.with(mContext.getApplicationContext()).as(byte[].class);
                        bytesRequest.load(FILE_BASE_URL +
                                part.getMediaPartPath());
                        part.setMediaPart(bytesRequest
                                .apply(requestOptions)
                                .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .get());

                        partsList.add(part);
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                } else if (ContentType.isAudioType(part.getPartType()) || ContentType.isVideoType(part.getPartType())
                        || MimeType.INSTANCE.isSupported(part.getPartType()) || ContentType.isSupportedType(part.getPartType())) {


                    // Audio, video and other supported types are downloaded to a media file
                    // instead of being loaded through Glide, and are added to partsList from the
                    // completion callback.
                    FileDownloader.setup(mContext);
                    try {
                        // createMediaFile chooses the file from the part's MIME type and name; an
                        // IOException there skips the part without changing the counter.
                        File image = ImageUtils.createMediaFile(part.getPartType(), part.getPartName(), false);
                        final String localPath = image.getAbsolutePath();

                        galleryAddPic(localPath);

                        BaseDownloadTask task = FileDownloader.getImpl().create(FILE_BASE_URL + part.getMediaPartPath());
                        task.setPath(localPath);
                        task.setListener(new FileDownloadListener() {
                            @Override
                            protected void pending(BaseDownloadTask task, int soFarBytes,
                                                   int totalBytes) {

                            }

                            @Override
                            protected void progress(BaseDownloadTask task, int soFarBytes,
                                                    int totalBytes) {

                                Log.d(TAG, "FileDownloader progress soFarBytes: " + soFarBytes + " totalBytes: " + totalBytes);

                            }

                            @Override
                            protected void paused(BaseDownloadTask task, int soFarBytes,
                                                  int totalBytes) {

                            }

                            @Override
                            protected void completed(BaseDownloadTask task) {
                                // The finished file is read back into memory so the MMS can carry
                                // the part's bytes.
                                final byte[] dataPart = FileUtils.filePathToBytes(localPath);
                                part.setMediaPart(dataPart);
                                partsList.add(part);

                                // Whichever download finishes last, if the loop has already ended,
                                // builds the MMS with every part collected so far.
                                if (pendingParts.decrementAndGet() == 0) {
                                    insertAndProcessPartMessages(partsList, newParts, mRemoteMessageBody, targetNumbers, mSenderNumber, mThreadID, null, emUtil, dmUtil, contactsDB, cMessage);
                                }
                            }

                            @Override
                            protected void error(BaseDownloadTask task, Throwable e) {
                                Log.d(TAG, "FileDownloader error " + e.getLocalizedMessage());
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // A failed download still counts down, so the MMS is built without
                                // that part instead of never being built.
                                if (pendingParts.decrementAndGet() == 0) {
                                    insertAndProcessPartMessages(partsList, newParts, mRemoteMessageBody, targetNumbers, mSenderNumber, mThreadID, null, emUtil, dmUtil, contactsDB, cMessage);
                                }
                            }

                            @Override
                            protected void warn(BaseDownloadTask task) {
                                Log.d(TAG, "FileDownloader warn ");
                            }

                            @Override
                            protected void blockComplete(BaseDownloadTask task) {
                                Log.d(TAG, "FileDownloader blockComplete");

                            }
                        });

                        // The count goes up before start, so this download cannot finish and count
                        // down before it has been counted.
                        pendingParts.incrementAndGet();
                        task.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            // Removes the loop's guard. With no background downloads, or when all of them have
            // already finished, the MMS is built here on this thread.
            if (pendingParts.decrementAndGet() == 0) {
                insertAndProcessPartMessages(partsList, newParts, mRemoteMessageBody,
                        targetNumbers, mSenderNumber, mThreadID,
                        null, emUtil, dmUtil, contactsDB, cMessage);
            }

        } else {
            // A group message without parts still becomes an MMS, holding only the text part, so
            // it lands in the group's thread.
            if (isGroupMessage) {
                final ArrayList<Parts> partsListMain = new ArrayList<>();
                final ArrayList<MMSPart> newParts = new ArrayList<>();
                insertAndProcessPartMessages(partsListMain, newParts, mRemoteMessageBody, targetNumbers, mSenderNumber, mThreadID, null, emUtil, dmUtil, contactsDB, cMessage);
            } else {
                long messageId = 0;

                // When the app database is synced, the SMS goes there first. A return of -2 stops
                // processing before the provider insert and before any notification.
                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    messageId = InsertMessageNotifyHandler.insertSms(getApplicationContext(),
                            mSenderNumber, mRemoteMessageBody,
                            isDefaultSub ? -2 : SubscriptionUtils.getDefaultSmsSubscription(mContext), mThreadID);
                    if (messageId == -2) {
                        return;
                    }
                }

                // The provider insert uses the server's message date, not the time of receipt.
                Uri messageUri = SmsHelper.addMessageToInbox(mContext, mSenderNumber, mRemoteMessageBody, mRemoteMessageDate,
                        isDefaultSub ? -2 : SubscriptionUtils.getDefaultSmsSubscription(mContext));

                // An expiring message gets its explode timer scheduled with the new URI; a
                // disappearing message gets the URI saved on its record.
                if (emUtil != null && SmsHelper.isExpiring(mRemoteMessageBody)) {
                    emUtil.scheduleExplodeMessage(messageUri);
                } else if (dmUtil != null && SmsHelper.isDisappearingMessage(mRemoteMessageBody)) {
                    DisappearingMessage disappearingMessage =
                            contactsDB.getDisappearingMessageByDmId(dmUtil.dmID);
                    disappearingMessage.setMessageUri(messageUri);
                    contactsDB.addOrUpdateDisappearingMessage(disappearingMessage);
                }

                // messageId is 0 when the app database is not synced and the result of insertSms
                // otherwise; notifyMessageInserted suppresses the popup when it is -1.
                notifyMessageInserted(messageUri, mSenderNumber, messageId, mThreadID, cMessage,
                        contactsDB);
            }
        }
    }

    /**
     * Converts the fetched parts into MMSParts and adds the body text as the final text/plain
     * part. It then builds a received-message PDU, persists it into the MMS inbox, and sets its
     * thread, date and unread state. Expiry or disappearing bookkeeping follows, then the
     * synced-database handoff to MmsReceivedReceiver, then the notification. An MmsException from
     * the persister is printed and recorded, and nothing is notified.
     */
    private void insertAndProcessPartMessages(ArrayList<Parts> mPartsList,
                                              ArrayList<MMSPart> mNewParts, String
                                                      mRemoteMessageBody,
                                              String[] targetNumbers, String mSenderNumber, long mThreadID,
                                              Uri uri, ExpiredMessageUtils expiredMessageUtils,
                                              DisappearingMessageUtils disappearingMessageUtils,
                                              ContactsDatabase contactsDB, CMessage cMessage) {

        for (final Parts smilParts : mPartsList) {
            final MMSPart mmsPart = new MMSPart();
            // A part with no name gets one from the major MIME type and the current time; for
            // example, image/png at time 12345 becomes "image_12345".
            if (smilParts.getPartName() != null) {
                mmsPart.Name = smilParts.getPartName();
            } else {
                mmsPart.Name = smilParts.getPartType().split("/")[0] + "_" + System
                        .currentTimeMillis();
            }
            mmsPart.MimeType = smilParts.getPartType();

            Log.d(TAG, "passed mime " + mmsPart.MimeType);
            mmsPart.Data = smilParts.getMediaPart();
            mNewParts.add(mmsPart);
        }

        // The body text is added after the media parts and only when it is non-empty, so a
        // media-only message carries no text part.
        if (mRemoteMessageBody != null && !mRemoteMessageBody.isEmpty()) {
            final MMSPart mmsText = new MMSPart();
            mmsText.Name = "text";
            mmsText.MimeType = "text/plain";
            mmsText.Data = mRemoteMessageBody.getBytes(StandardCharsets.UTF_8);
            mNewParts.add(mmsText);
        }

        // The sender becomes the PDU's From address and the targets its recipients.
        SendReq sendReq =
                buildPdu(targetNumbers, null/*subject*/, mNewParts, mSenderNumber);
        PduPersister p = PduPersister.getPduPersister(mContext);
        Uri messageUri = null;
        try {
            messageUri =
                    p.persist(sendReq, Uri.parse("content://mms/inbox"), true,
                            CAPreferences.getBoolean(CAPreference.GROUP_DATA_MESSAGING), null/*preOpenedFiles*/, -1/*no explicit subscription id*/);

            // The persisted row is then forced into the given thread. The date is stored in
            // seconds, so 1700000000123 ms becomes 1700000000, and READ and SEEN of 0 make the
            // message show as new.
            final ContentValues values = new ContentValues(4);
            values.put(Telephony.Mms.THREAD_ID, mThreadID);
            values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
            values.put(Telephony.Mms.READ, 0);
            values.put(Telephony.Mms.SEEN, 0);

            final ContentResolver contentResolver = mContext.getContentResolver();
            SqliteWrapper.update(mContext, contentResolver, messageUri, values, null, null);

            // Expiry and disappearing bookkeeping are applied to the MMS URI as they are for SMS,
            // and again detected from the marked body text.
            if (expiredMessageUtils != null && SmsHelper.isExpiring(mRemoteMessageBody)) {
                expiredMessageUtils.scheduleExplodeMessage(messageUri);
            } else if (disappearingMessageUtils != null &&
                    SmsHelper.isDisappearingMessage(mRemoteMessageBody)) {
                DisappearingMessage disappearingMessage =
                        contactsDB.getDisappearingMessageByDmId(disappearingMessageUtils.dmID);
                disappearingMessage.setMessageUri(messageUri);
                contactsDB.addOrUpdateDisappearingMessage(disappearingMessage);
            }

            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                // With the synced database, the stored MMS row is handed to MmsReceivedReceiver.
                // If it cannot be read back, the cursor is closed quietly and this handoff is
                // skipped.
                Cursor placeholderCursor = SmsMmsUtils.getMmsMessage(mContext, messageUri, null);
                if (placeholderCursor != null && placeholderCursor.moveToFirst()) {
                    MmsReceivedReceiver.Companion.handleMms(mContext, messageUri,
                            placeholderCursor, mThreadID, true);
                } else {
                    try {
                        CursorUtil.closeSilent(placeholderCursor);
                    } catch (Exception ignored) {
                    }
                }
            }
            // mThreadID is passed in the messageId slot, so the popup check in
            // notifyMessageInserted compares the thread ID against -1.
            notifyMessageInserted(messageUri, mSenderNumber, mThreadID, mThreadID, cMessage,
                    contactsDB);
        } catch (MmsException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Finishes a local insertion. With no URI, it only resolves the local message ID from the app
     * database. Otherwise it applies future blocking, shows a popup and notification when allowed,
     * queues a stats upload for subscribers, and records the local ID. Last, for messages not sent
     * by this device, media bytes are cleared and the CMessage is saved on a new thread.
     */
    private void notifyMessageInserted(Uri messageUri, String mFrom, long messageId, final long mThreadID,
                                       CMessage cMessage, ContactsDatabase contactsDB) {
        // -1 is the same no-local-ID marker that getSmsMessageId checks.
        if (messageUri == null) {
            cMessage.setLocalMessageId(-1L);
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Message latestMessage =
                        DataSource.INSTANCE.getLatestMessage(mContext, mThreadID);
                if (latestMessage != null) {
                    cMessage.setLocalMessageId(latestMessage.getId());
                }
            }
        } else {
            com.zenrilor.messaging.data.Message message = new com.zenrilor.messaging.data.Message(mContext, messageUri);

            // Per-conversation settings are keyed on the thread that the stored message actually
            // landed in.
            ConversationPrefsHelper conversationPrefs = new ConversationPrefsHelper(mContext, message.getThreadId());
            // A sender marked as blocked in future is turned into a block on this thread: the
            // future mark is removed, the thread is blocked and the message marked seen. Otherwise
            // a notification needs the global switch (on by default), the thread's own switch, an
            // unblocked thread and a messageId other than -1; failing any of these, the message is
            // marked seen.
            if (BlockedConversationHelper.isFutureBlocked(mPrefs, mFrom)) {
                BlockedConversationHelper.unblockFutureConversation(mPrefs, mFrom);
                BlockedConversationHelper.blockConversation(mPrefs, message.getThreadId());
                message.markSeen();
                // Update UI
                BlockedConversationHelper.FutureBlockedConversationObservable.getInstance()
                        .futureBlockedConversationReceived();
            } else if (mPrefs.getBoolean("pref_key_notifications", true) && conversationPrefs.getNotificationsEnabled() && !BlockedConversationHelper.getBlockedConversationIds(PreferenceManager.getDefaultSharedPreferences(mContext)).contains(message.getThreadId()) && messageId != -1) {

                // Popup
                Intent popup = new Intent(mContext, PopupNotificationHandler.class);
                // The popup handler receives the message URI and thread ID as extras and builds
                // the popup directly, without starting an activity here.
                popup.putExtra("popup", true);
                popup.putExtra("uri", messageUri.toString());
                popup.putExtra("thread_id", message.getThreadId());
                new PopupNotificationHandler(mContext).createPopup(popup);

                // Update badge
                UnreadBadgeService.update(mContext);

                // The system notification is posted only with READ_SMS; the popup and badge update
                // above do not check it.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "READ_SMS permission not granted, asking for it...");
                } else {
                    Log.d(TAG, "READ_SMS permission granted, do your stuff...");

                    com.zenrilor.messaging.transaction.NotificationManager.create(mContext, mThreadID);
                }

            } else {
                message.markSeen();
            }

            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {

                // Stats upload runs only for messages from other numbers, after the whole database
                // has been uploaded once, and only for current subscribers.
                if (!isME(mFrom) && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                    if (CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
                        Intent intent = new Intent(mContext, UploadAndStatsService.class);
                        intent.putExtra("EXTRA_CONTACT_ID", mFrom);
                        UploadAndStatsService.enqueueWork(mContext, intent);
                    }
                }
            }

            // The ID from the URI is the default; with the synced database it is replaced by the
            // newest message in the thread.
            cMessage.setLocalMessageId(message.getId());
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                Message latestMessage =
                        DataSource.INSTANCE.getLatestMessage(mContext, mThreadID);
                if (latestMessage != null) {
                    cMessage.setLocalMessageId(latestMessage.getId());
                }
            }
        }

        if (!isME(mFrom)) {
            // Media bytes are cleared before saving so the database row does not hold attachment
            // data. The Parts objects are shared, so the caller's parts lose their bytes as well.
            if (cMessage.getParts() != null) {
                for (final Parts smilParts : cMessage.getParts()) {
                    smilParts.setMediaPart(null);
                }
            }
            // The save runs on a new plain thread, so this method returns before the row is
            // written.
            new Thread(() -> contactsDB.addMessage(cMessage)).start();
        }
    }

    /**
     * Decodes Base64 and decrypts with the application's hybrid decrypter. Security failures, a
     * missing decrypter (NullPointerException) and malformed Base64 (IllegalArgumentException) all
     * return the input unchanged, so text that was never encrypted is shown as received.
     */
    private String attemptDecrypt(String dataMessageContent) {
        try {
            final byte[] base64Bytes = base64Decode(dataMessageContent);
            final MessagingApp application = MessagingApp.getApplication();
            final byte[] decryptedBytes = application.hybridDecrypt.decrypt(base64Bytes,
                    EMPTY_ASSOCIATED_DATA);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();

            return dataMessageContent;
        }
    }

    /**
     * Base64.DEFAULT uses the standard alphabet and tolerates line breaks in the input.
     */
    private static byte[] base64Decode(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    /**
     * Loose number comparison against this account's number; getYourPhoneNumber may query the
     * system each time.
     */
    private boolean isME(String mFrom) {
        return PhoneNumberUtils.compare(getYourPhoneNumber(), mFrom);
    }

    /**
     * Saves the new token in the private preferences file and the contacts database. For a
     * registered user (ID above 0) it sends the token to the messaging server, and also to the
     * stats server when analytics features are on. Both sends are blocking HTTP calls.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "refreshedToken: " + refreshedToken);

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString("fcm_token", refreshedToken);
        editor.apply();

        final ContactsDatabase contactsDB = new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());

        CUser cUser = contactsDB.getMyActiveUserInfo();
        final int userId = cUser.getUserID();

        // The token and the current time in milliseconds are stored in the local user record
        // before any upload.
        contactsDB.updateActiveUserToken(userId, refreshedToken, System.currentTimeMillis() + "");

        if (userId > 0) {
            sendRegistrationToServer(refreshedToken, cUser);
            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                sendRegistrationToAIServer(refreshedToken);
            }
        }

        super.onNewToken(refreshedToken);
    }

    /**
     * Posts the token with a blocking form request. On Success, the device subscribes to the
     * user's topic and TOKEN_SYNC_FAILED is cleared; on Fail, the flag is set. IO or JSON errors
     * are printed and leave the flag unchanged.
     */
    public static void sendRegistrationToServer(String refreshedToken, CUser cUser) {
        final int userID = cUser.getUserID();
        CloseableHttpClient httpClient = null;
        try {
            httpClient = HttpClients.createDefault();

            HttpResponse response = null;
            JSONObject jsonObject = null;

            HttpEntityEnclosingRequestBase httpPost = new HttpPost(QuickCommonAPIs.UPDATE_TOKEN_USER_URL);
            List<NameValuePair> nvps = new ArrayList<>(6);

            nvps.add(new BasicNameValuePair("token", refreshedToken));
            // The firebase_project field is a fixed value sent with every registration.
            nvps.add(new BasicNameValuePair("firebase_project", "mei"));
            nvps.add(new BasicNameValuePair("userID", userID + ""));
            nvps.add(new BasicNameValuePair("apiKey", cUser.getApiKey()));
            nvps.add(new BasicNameValuePair(QuickCommonAPIs.HASHED_USER_ID,
                    CAPreferences.getString(CAPreference.HASHED_USER_ID)));
            nvps.add(new BasicNameValuePair(QuickCommonAPIs.ENCRYPTED_USER_ID,
                    CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            response = httpClient.execute(httpPost);
            if (response != null) {
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                jsonObject = new JSONObject(result);

                String state = jsonObject.getString("state");
                String message = jsonObject.getString("message");
                String data = jsonObject.getString("data");

                if (state.equals("Success")) {
                    JSONObject jsonData = new JSONObject(data);
                    String current_time = jsonData.getString("current_time");
                    // The topic is derived from the numeric user ID, so the device receives pushes
                    // addressed to this user's topic.
                    FirebaseMessaging.getInstance().subscribeToTopic(QuickCommonAPIs.getUserTopicID(userID));
                    CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, false);
                } else if (state.equals("Fail")) {
                    CAPreferences.setBoolean(CAPreference.TOKEN_SYNC_FAILED, true);
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the token with both user IDs to the stats server using a blocking request; the
     * response is not examined, and only IOException is caught.
     */
    public static void sendRegistrationToAIServer(String refreshedToken) {
        String hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        String encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);
        CloseableHttpClient httpClient = null;
        try {
            httpClient = HttpClients.createDefault();

            HttpResponse response = null;

            HttpEntityEnclosingRequestBase httpPost = new HttpPost(APIConstants.UPDATE_USER_FCM_TOKEN);
            List<NameValuePair> nvps = new ArrayList<>(3);

            nvps.add(new BasicNameValuePair("firebase_token", refreshedToken));
            nvps.add(new BasicNameValuePair("user_id", hashedUserId));
            nvps.add(new BasicNameValuePair("encrypted_user_id", encryptedUserId));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            response = httpClient.execute(httpPost);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a received-message PDU. Every part is added in order while its data length is summed
     * into the message size, and then a SMIL document generated from the body is inserted at index
     * 0. The SMIL therefore describes the media parts but is not counted in the size; for example,
     * parts of 1200 and 5 bytes give 1205.
     */
    private static SendReq buildPdu(String[] recipients, String subject, List<MMSPart> parts, String fromAddress) {
        final SendReq req = new SendReq();
        // A missing from address leaves the PDU without a sender field.
        if (!TextUtils.isEmpty(fromAddress)) {
            req.setFrom(new EncodedStringValue(fromAddress));
        }
        for (final String recipient : recipients) {
            req.addTo(new EncodedStringValue(recipient));
        }
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject));
        }
        // The PDU date is in seconds, while System.currentTimeMillis is in milliseconds.
        req.setDate(System.currentTimeMillis() / 1000);
        final PduBody body = new PduBody();
        int size = 0;
        for (int i = 0; i < parts.size(); i++) {
            size += addTextPart(body, parts.get(i));
        }

        // add a SMIL document for compatibility
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(body), out);
        final PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(out.toByteArray());
        // Index 0 places the SMIL part before all media parts.
        body.addPart(0, smilPart);

        req.setBody(body);
        req.setMessageSize(size);
        req.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        // The expiry is given in seconds: 7 × 24 × 60 × 60 = 604800, which is seven days.
        req.setExpiry(7 * 24 * 60 * 60L);
        try {
            req.setPriority(PduHeaders.PRIORITY_NORMAL);
            req.setDeliveryReport(PduHeaders.VALUE_NO);
            req.setReadReport(PduHeaders.VALUE_NO);
            // The retrieve-confirmation type marks a received message, matching the inbox the PDU
            // is persisted to. Any InvalidHeaderValueException is printed and the PDU is returned
            // anyway.
            req.setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        } catch (InvalidHeaderValueException e) {
            e.printStackTrace();
        }

        return req;
    }

    /**
     * Adds any part, text or media. Text types get the UTF-8 charset. The content location is the
     * part name and the content ID is the name without its last extension; for example,
     * "photo.v2.jpg" gives "photo.v2". Returns the data length, so Data must not be null.
     */
    private static int addTextPart(PduBody pb, MMSPart item) {
        final String filename = item.Name;
        final PduPart part = new PduPart();
        // Set Charset if it's a text media.
        if (item.MimeType.startsWith("text")) {
            part.setCharset(CharacterSets.UTF_8);
        }
        // Set Content-Type.
        part.setContentType(item.MimeType.getBytes());
        // Set Content-Location.
        part.setContentLocation(filename.getBytes());
        int index = filename.lastIndexOf(".");
        String contentId = (index == -1) ? filename : filename.substring(0, index);
        part.setContentId(contentId.getBytes());
        part.setData(item.Data);
        pb.addPart(part);
        return part.getData().length;
    }

    /**
     * Reports login, online and data-messaging state with an asynchronous POST. The listener's
     * onSuccess fires only for Success with errorCode 118. onFailure fires for Fail with 11 or 13,
     * for a malformed response, and for either HTTP failure. Other codes produce no callback.
     */
    public static void updateUserStateDM(final CUser cUser, final UpdateUserStateResponseListener
            updateUserStateResponseListener) {
        final RequestParams requestParams = new RequestParams();
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put("apiKey", cUser.getApiKey());
        requestParams.put("userID", cUser.getUserID());
        // Activity and online state travel as booleans derived from the numeric fields, where 1
        // means true.
        requestParams.put("isLoggedIn", cUser.getActiveUser() == 1);
        requestParams.put("isUserOnline", cUser.getStatus() == 1);
        requestParams.put("isDMEnabled", cUser.isDMEnabled());

        Log.d("CFirebaseMessaging", "Update User State: requestParams: passed " + requestParams.toString());
        CACompatActivity.getAsyncHttpClient2().post
                (QuickCommonAPIs.UPDATE_USER_STATE, requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject mainObject) {
                        Log.d("CFirebaseMessaging", "Success User State Updated -> ");

                        if (mainObject != null) {

                            try {
                                String state = mainObject.getString("state");
                                String message = mainObject.getString("message");
                                String data = mainObject.getString("data");
                                int errorCode = mainObject.getInt("errorCode");

                                if (state.equals("Success")) {
                                    if (errorCode == 118) {
                                        updateUserStateResponseListener.onSuccess();
                                    }
                                } else if (state.equals("Fail")) {
                                    if (errorCode == 11 || errorCode == 13) {
                                        updateUserStateResponseListener.onFailure();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                updateUserStateResponseListener.onFailure();
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                        ApiErrorUtils errorUtils = new ApiErrorUtils();
                        String message = errorUtils.getErrorMessage(throwable, statusCode);
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        updateUserStateResponseListener.onFailure();
                        Log.d("CFirebaseMessaging", "Failed User State Update -> " + message + " " + throwable.getClass().getName());
                    }

                    // This overload handles failures that carry a JSON error body; the listener
                    // gets onFailure here as well.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        ApiErrorUtils errorUtils = new ApiErrorUtils();
                        String message = errorUtils.getErrorMessage(throwable, statusCode);
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        updateUserStateResponseListener.onFailure();
                        Log.d("CFirebaseMessaging", "Failed User State Update -> " + message + " " + throwable.getClass().getName());
                    }
                });
    }

    /**
     * Tells the server about a redeemed premium purchase with an asynchronous POST. Results of any
     * kind are only logged, so the caller is never told whether it succeeded.
     */
    public static void updateUserPurchase(int userID) {
        final RequestParams requestParams = new RequestParams();
        requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        requestParams.put("userID", userID);

        Log.d("CFirebaseMessaging", "Update User State: requestParams: passed " + requestParams.toString());
        CACompatActivity.getAsyncHttpClient2().post
                (QuickCommonAPIs.PREMIUM_REDEEMED, requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject mainObject) {
                        Log.d("CFirebaseMessaging", "Success User State Updated -> ");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Log.d("CFirebaseMessaging", "Failed User State Update -> " + responseString + " " + throwable.getClass().getName());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        Log.d("CFirebaseMessaging", "Failed User State Update ->  " + throwable.getClass().getName());
                    }
                });
    }

    /**
     * Columns requested by getSmsMessageId; only _id is read from the rows it returns.
     */
    private interface SmsMessageIdQuery {

        String[] PROJECTION = new String[]{Telephony.Sms._ID, Telephony.Sms.THREAD_ID,
                Telephony.Sms.BODY, Telephony.Sms.ADDRESS};
    }
}
