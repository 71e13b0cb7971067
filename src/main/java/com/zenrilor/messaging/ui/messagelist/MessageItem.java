package com.zenrilor.messaging.ui.messagelist;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.util.Log;

import com.android.mms.util.DownloadManager;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.model.SlideshowModel;
import com.zenrilor.messaging.transaction.SmsHelper;
import com.zenrilor.messaging.utils.AddressUtils;
import com.zenrilor.messaging.utils.DateFormatter;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One row of the combined SMS/MMS cursor of a conversation, read into the fields the message list
 * binds. An MMS also needs its PDU (text, subject, slideshow): it is loaded at once when the
 * caller may block, otherwise in the background, and the PduLoadedCallback is then told on the
 * main thread.
 */
public class MessageItem {

    private static final String TAG = "MessageItem";

    /**
     * What the list can say about the delivery of a message.
     */
    public enum DeliveryStatus {
        /** No report asked for. */
        NONE,
        /** An MMS that asked for a delivery report; the details tell more. */
        INFO,
        FAILED,
        PENDING,
        RECEIVED
    }

    /**
     * Told on the main thread once the PDU of an MMS item has been loaded (or failed to load).
     */
    public interface PduLoadedCallback {
        void onPduLoaded(MessageItem messageItem);
    }

    // Values of mAttachmentType
    private static final int ATTACHMENT_TEXT = 0;
    private static final int ATTACHMENT_IMAGE = 1;
    private static final int ATTACHMENT_VIDEO = 2;
    private static final int ATTACHMENT_AUDIO = 3;
    /** More than one medium or text: the text lives in the slides and mBody is null. */
    private static final int ATTACHMENT_SLIDESHOW = 4;
    private static final int ATTACHMENT_VCARD = 5;

    // Message boxes, the same numbers for SMS "type" and MMS "msg_box"
    private static final int BOX_ALL = 0;
    private static final int BOX_INBOX = 1;
    private static final int BOX_SENT = 2;
    private static final int BOX_OUTBOX = 4;
    private static final int BOX_FAILED = 5;
    private static final int BOX_QUEUED = 6;

    private final Context mContext;

    /** "sms" or "mms". */
    public final String mType;
    public final long mMsgId;
    public final Uri mMessageUri;
    /** Milliseconds. */
    public final long mDate;
    /** The formatted date, e.g. "10:42" today. */
    public final String mTimestamp;
    /** The SIM subscription the message went through, or -1 when unknown. */
    public final int mSubscriptionId;
    /** Emphasised in the body, e.g. the words searched for; may be null. */
    public final Pattern mHighlight;
    /** The MMS PDU type, e.g. 130 for a notification of a message still to download; 0 for SMS. */
    public final int mMessageType;
    public final DeliveryStatus mDeliveryStatus;
    /** True for an MMS whose sender asked for a read report. */
    public final boolean mReadReport;

    /** The other party's number for a received message; null for one of mine. */
    public String mAddress;
    /** The display name of whoever wrote the message. */
    public String mContact;
    public String mBody;
    public String mSubject;
    /** Kilobytes are shown from this for a notification of an MMS still to download. */
    public int mMessageSize;
    public int mAttachmentType = ATTACHMENT_TEXT;
    /** Null for SMS, and for MMS until the PDU is loaded. */
    public SlideshowModel mSlideshow;

    private final int mBoxId;
    private final int mErrorType;
    private final int mMmsStatus;
    private CharSequence mCachedFormattedMessage;
    private PduLoadedCallback mPduLoadedCallback;
    private boolean mPduLoaded;

    /**
     * Reads the cursor's current row.
     *
     * @param type     "sms" or "mms", the transport type of the row
     * @param canBlock true to load an MMS PDU and the contact on this thread
     * @throws MmsException for an unknown type, or when an MMS PDU loaded here can't be read
     */
    public MessageItem(Context context, String type, Cursor cursor, MessageColumns.ColumnsMap columnsMap,
                       Pattern highlight, boolean canBlock) throws MmsException {
        mContext = context.getApplicationContext();
        mType = type;
        mMsgId = cursor.getLong(columnsMap.mColumnMsgId);
        mHighlight = highlight;
        mSubscriptionId = readSubscriptionId(cursor, columnsMap.mColumnSubscriptionId);

        if ("sms".equals(type)) {
            mBoxId = cursor.getInt(columnsMap.mColumnSmsType);
            mAddress = isMe() ? null : cursor.getString(columnsMap.mColumnSmsAddress);
            mBody = cursor.getString(columnsMap.mColumnSmsBody);
            mDate = cursor.getLong(columnsMap.mColumnSmsDate);
            mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMsgId);
            mDeliveryStatus = smsDeliveryStatus(cursor.getLong(columnsMap.mColumnSmsStatus));
            mMessageType = 0;
            mReadReport = false;
            mErrorType = 0;
            mMmsStatus = 0;
            mTimestamp = DateFormatter.getMessageTimestamp(mContext, mDate);
            mContact = contactName(canBlock);
            mPduLoaded = true;
        } else if ("mms".equals(type)) {
            mBoxId = cursor.getInt(columnsMap.mColumnMmsMessageBox);
            mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            mErrorType = cursor.getInt(columnsMap.mColumnMmsErrorType);
            mMmsStatus = cursor.getInt(columnsMap.mColumnMmsStatus);
            mSubject = decode(cursor.getString(columnsMap.mColumnMmsSubject),
                    cursor.getInt(columnsMap.mColumnMmsSubjectCharset));
            // MMS dates are stored in seconds
            mDate = cursor.getLong(columnsMap.mColumnMmsDate) * 1000L;
            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            mReadReport = cursor.getInt(columnsMap.mColumnMmsReadReport) == PduHeaders.VALUE_YES;
            mDeliveryStatus = cursor.getInt(columnsMap.mColumnMmsDeliveryReport) == PduHeaders.VALUE_YES
                    ? DeliveryStatus.INFO : DeliveryStatus.NONE;
            mTimestamp = DateFormatter.getMessageTimestamp(mContext, mDate);
            if (canBlock) {
                loadPdu(true);
                mPduLoaded = true;
            } else {
                MessagingApp.getApplication().mExecutor.execute(this::loadPduInBackground);
            }
        } else {
            throw new MmsException("Unknown type of the message: " + type);
        }
    }

    public long getMessageId() {
        return mMsgId;
    }

    /**
     * The SMS "type" or MMS "msg_box" of the message: 1 received, 2 sent, 4 outbox, 5 failed,
     * 6 queued.
     */
    public int getBoxId() {
        return mBoxId;
    }

    public boolean isSms() {
        return "sms".equals(mType);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    /**
     * True for a message written by the user, in any box but the inbox.
     */
    public boolean isMe() {
        return mBoxId != BOX_INBOX && mBoxId != BOX_ALL;
    }

    /**
     * True for a message the user sent or is sending, failed ones included.
     */
    public boolean isOutgoingMessage() {
        return mBoxId == BOX_SENT || mBoxId == BOX_OUTBOX || mBoxId == BOX_FAILED || mBoxId == BOX_QUEUED;
    }

    public boolean isSending() {
        return !isFailedMessage() && (mBoxId == BOX_OUTBOX || mBoxId == BOX_QUEUED);
    }

    /**
     * An SMS in the failed box, or an MMS with a permanent error.
     */
    public boolean isFailedMessage() {
        if (isMms()) {
            return mErrorType >= Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT;
        }
        return mBoxId == BOX_FAILED;
    }

    public boolean isScheduledMessage() {
        return SmsHelper.isScheduledMessaging(mBody);
    }

    public boolean isExpiringMessage() {
        return SmsHelper.isExpiring(mBody);
    }

    public boolean isDisappearing() {
        return SmsHelper.isDisappearingMessage(mBody);
    }

    public boolean isDataMessage() {
        return SmsHelper.isDataMessage(mBody);
    }

    public boolean isWhatsAppMessage() {
        return SmsHelper.isWhatsAppImported(mBody);
    }

    public boolean isLINEMessage() {
        return SmsHelper.isLINEImported(mBody);
    }

    /**
     * The download state of an MMS notification (DownloadManager.STATE_...), without the
     * deferred flag.
     */
    public int getMmsDownloadStatus() {
        return mMmsStatus & ~DownloadManager.DEFERRED_MASK;
    }

    /**
     * The text formatted for the list, kept so it is built once; null to build it again.
     */
    public void setCachedFormattedMessage(CharSequence formattedMessage) {
        mCachedFormattedMessage = formattedMessage;
    }

    /**
     * Sets who is told when the PDU is loaded; null tells no one. When it is loaded already, the
     * callback is told on the next turn of the main thread.
     */
    public void setOnPduLoaded(PduLoadedCallback callback) {
        final boolean loaded;
        synchronized (this) {
            mPduLoadedCallback = callback;
            loaded = mPduLoaded;
        }
        if (callback != null && loaded) {
            new Handler(Looper.getMainLooper()).post(this::notifyPduLoaded);
        }
    }

    private void loadPduInBackground() {
        try {
            loadPdu(false);
        } catch (MmsException e) {
            Log.e(TAG, "cannot load the PDU of " + mMessageUri, e);
        }
        synchronized (this) {
            mPduLoaded = true;
        }
        new Handler(Looper.getMainLooper()).post(this::notifyPduLoaded);
    }

    private void notifyPduLoaded() {
        PduLoadedCallback callback;
        synchronized (this) {
            callback = mPduLoadedCallback;
        }
        if (callback != null) {
            callback.onPduLoaded(this);
        }
    }

    /**
     * Reads the sender, and from the PDU the size of a notification or the text, subject and
     * slides of a message.
     */
    private void loadPdu(boolean canBlock) throws MmsException {
        if (!isMe()) {
            mAddress = AddressUtils.getFrom(mContext, mMessageUri);
        }
        mContact = contactName(canBlock);

        GenericPdu pdu = PduPersister.getPduPersister(mContext).load(mMessageUri);
        if (pdu instanceof NotificationInd) {
            NotificationInd notification = (NotificationInd) pdu;
            mMessageSize = (int) notification.getMessageSize();
            if (mSubject == null && notification.getSubject() != null) {
                mSubject = notification.getSubject().getString();
            }
        } else if (pdu instanceof MultimediaMessagePdu) {
            MultimediaMessagePdu message = (MultimediaMessagePdu) pdu;
            if (mSubject == null && message.getSubject() != null) {
                mSubject = message.getSubject().getString();
            }
            PduBody body = message.getBody();
            readBody(body);
            mSlideshow = SlideshowModel.createFromPduBody(mContext, body);
        }
    }

    /**
     * Sets the attachment type and, unless the message is a slideshow, the body from the text
     * part.
     */
    private void readBody(PduBody body) {
        int media = 0;
        int texts = 0;
        int kind = ATTACHMENT_TEXT;
        String text = null;
        int count = body == null ? 0 : body.getPartsNum();
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            if (part.getContentType() == null) {
                continue;
            }
            String type = new String(part.getContentType()).toLowerCase(Locale.ROOT);
            if (type.equals("text/plain")) {
                texts++;
                if (text == null && part.getData() != null) {
                    text = new EncodedStringValue(part.getCharset(), part.getData()).getString();
                }
            } else if (type.startsWith("image/")) {
                media++;
                kind = ATTACHMENT_IMAGE;
            } else if (type.startsWith("video/")) {
                media++;
                kind = ATTACHMENT_VIDEO;
            } else if (type.startsWith("audio/")) {
                media++;
                kind = ATTACHMENT_AUDIO;
            } else if (type.equals("text/x-vcard") || type.equals("text/vcard")) {
                media++;
                kind = ATTACHMENT_VCARD;
            }
        }
        if (media > 1 || texts > 1) {
            mAttachmentType = ATTACHMENT_SLIDESHOW;
            mBody = null;
        } else {
            mAttachmentType = media == 1 ? kind : ATTACHMENT_TEXT;
            mBody = text;
        }
    }

    /**
     * The user's own name for their messages, otherwise the name (or number) of the sender.
     */
    private String contactName(boolean canBlock) {
        if (isMe()) {
            return Contact.getMe(canBlock).getName();
        }
        return mAddress == null ? null : Contact.get(mAddress, false, canBlock).getName();
    }

    private static DeliveryStatus smsDeliveryStatus(long status) {
        if (status == Telephony.Sms.STATUS_NONE) {
            return DeliveryStatus.NONE;
        } else if (status >= Telephony.Sms.STATUS_FAILED) {
            return DeliveryStatus.FAILED;
        } else if (status >= Telephony.Sms.STATUS_PENDING) {
            return DeliveryStatus.PENDING;
        }
        return DeliveryStatus.RECEIVED;
    }

    /**
     * -1 when the cursor has no subscription column (older providers) or the value is missing.
     */
    private static int readSubscriptionId(Cursor cursor, int column) {
        if (column < 0 || column >= cursor.getColumnCount() || cursor.isNull(column)) {
            return -1;
        }
        return cursor.getInt(column);
    }

    private static String decode(String text, int charset) {
        if (text == null) {
            return null;
        }
        return new EncodedStringValue(charset, PduPersister.getBytes(text)).getString();
    }
}
