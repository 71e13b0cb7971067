/*
 * Schedules alarm-driven delivery of a stored message to ScheduledMessageReceiver and cancels such
 * deliveries, keyed by message ID. scheduleMessage registers the alarm. cancelScheduledMessages
 * removes the pending database entry, cancels the alarm and its PendingIntent, then replaces the
 * message text with a "canceled" notice. Which store gets rewritten depends on the
 * IS_DATABASE_SYNCED preference: the app's DataSource, followed by sticky EventBus events, or the
 * system SMS/MMS provider, followed by a refresh broadcast.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPersister;
import com.klinker.android.send_message.BroadcastUtils;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.receiver.ExpiredMessageReceiver;
import com.zenrilor.messaging.common.receiver.ScheduledMessageReceiver;
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.DateFormatter;

import org.greenrobot.eventbus.EventBus;

public class ScheduledMessageUtils {
    private static final String TAG = "ScheduledMessageUtils";
    private Context mContext;
    private long messageId;
    /**
     * Same units as in scheduleMessage: up to one hour it is a relative delay, above that an epoch
     * time. cancelScheduledMessages also derives its database key from it.
     */
    private long delayTiming;

    public ScheduledMessageUtils(Context context, long delayTiming, long messageId){
        this.mContext = context;
        this.delayTiming = delayTiming;
        this.messageId = messageId;
    }


    public void scheduleMessage(){
        Intent intentAlarm = new Intent(mContext, ScheduledMessageReceiver.class);
        intentAlarm.putExtra(ScheduledMessageReceiver.NOTIFICATION_ID, messageId);
        // The target class and request code here must match getPendingIntent. Otherwise
        // cancelScheduledMessages would not find this alarm, because extras are ignored when
        // PendingIntents are matched.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, (int) messageId, intentAlarm,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Up to one hour the timing is a relative delay, beyond that an absolute wall-clock time
        if(null != alarmManager)
            if(delayTiming <= DateUtils.HOUR_IN_MILLIS)
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delayTiming, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, delayTiming, pendingIntent);
    }


    public void cancelScheduledMessages() {
        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
        // The removal is keyed by the timestamp that DateFormatter derives from delayTiming, not
        // by messageId, so the same delayTiming value has to be supplied on cancel.
        contactsDatabase.removeSentDrunkMessages(DateFormatter.generateFutureTimestamp(delayTiming));

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Passing messageId as both the extra and the request code rebuilds an intent equal to the
        // one scheduleMessage registered, which lets AlarmManager.cancel match it.
        PendingIntent pendingIntent = getPendingIntent(mContext, messageId, messageId);
        if (null != alarmManager) {
            alarmManager.cancel(pendingIntent);
        }
        // Cancelling the PendingIntent itself, not only the alarm, keeps a later getBroadcast for
        // this request code from handing back the old token.
        pendingIntent.cancel();
        if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            updateMessage(mContext, messageId);
        } else {
            updateMessageInternal(messageId);
        }
    }

    /**
     * Rewrites the message text to the fixed prefix plus the localized notice, sets its type, then
     * re-reads the row so the conversation summary is refreshed from the updated message.
     */
    private void updateMessage(Context mContext, long messageId) {
        DataSource.INSTANCE.updateMessageData(mContext, messageId, "\uD83D\uDEAB " + mContext.getString(R.string.scheduled_canceled));
        DataSource.INSTANCE.updateMessageType(mContext, messageId, 1);
        Message message = DataSource.INSTANCE.getMessage(mContext, messageId);
        // If the message can no longer be read, the data is still rewritten but no conversation
        // update or UI event follows.
        if (null != message) {
            DataSource.INSTANCE.updateConversation(mContext, message.getConversationId(), message.getRead(), message.getTimestamp(), message.getData(), message.getMimeType(), message.getType());
            // Sticky posts stay on the bus, so a message list or conversation list that registers
            // later still receives the change.
            EventBus.getDefault().postSticky(new UpdateMessageListEvent(message));
            EventBus.getDefault().postSticky(new UpdateConversationListEvent(message.getConversationId(), message.getData(), true));
        }
    }

    /**
     * Rewrites the message directly in the system provider: the SMS body column for SMS, or the
     * text parts of the PDU body for MMS.
     */
    private void updateMessageInternal(long messageId) {
        ContentValues messageDetails = new ContentValues();
        com.zenrilor.messaging.data.Message mMessage = new com.zenrilor.messaging.data.Message(mContext, messageId);
        if (!mMessage.isMms()) {
            messageDetails.put(Telephony.TextBasedSmsColumns.BODY, "\uD83D\uDEAB " + mContext.getString(R.string.scheduled_canceled));
            // Only the body column changes; address, date and type of the SMS row are left as they
            // were.
            mContext.getContentResolver().update(Uri.parse("content://sms/" + messageId), messageDetails, null, null);
        } else {
            try {
                // The load result is cast to MultimediaMessagePdu, so this path expects the stored
                // PDU to be of that kind.
                PduBody pduBody = ((MultimediaMessagePdu) PduPersister.getPduPersister(mContext).load(Uri.parse("content://mms/" + messageId))).getBody();
                // The stored text parts give way to the notice; the other parts stay.
                for (int i = pduBody.getPartsNum() - 1; i >= 0; i--) {
                    // Walking from the last index down keeps removePart from shifting parts not
                    // yet checked. With text at indexes 1 and 2, removing 2 first leaves 1 where
                    // it was. startsWith also catches content types that carry parameters after
                    // "text/plain".
                    if (new String(pduBody.getPart(i).getContentType()).startsWith("text/plain")) {
                        pduBody.removePart(i);
                    }
                }
                MMSPart textPart = new MMSPart();
                textPart.Name = "text";
                textPart.MimeType = "text/plain";
                textPart.Data = ("\uD83D\uDEAB " + mContext.getString(R.string.scheduled_canceled)).getBytes();
                // The rebuilt text part is handed to the receiver's helper with the body whose
                // text parts were just removed.
                ExpiredMessageReceiver.updateTextPart(pduBody, textPart);
                PduPersister.getPduPersister(mContext).updateParts(Uri.parse("content://mms/" + messageId), pduBody, null);
            } catch (MmsException e) {
                // A load failure is only logged. The refresh broadcast below is still sent, with
                // the message left unchanged.
                Log.e(TAG, "Failed to load the message: " + Uri.parse("content://mms/" + messageId), e);
            }
        }
        // Sent on both the SMS and the MMS paths so that views backed by the system provider
        // reload the rewritten message.
        BroadcastUtils.sendExplicitBroadcast(mContext, new Intent(), "com.klinker.android.send_message.REFRESH");
    }

    /**
     * timerId travels as the extra, and threadIdInternal, cast to int, becomes the request code.
     * Only the request code and target class decide which PendingIntent is returned.
     */
    PendingIntent getPendingIntent(Context context, long timerId, long threadIdInternal) {
        return PendingIntent.getBroadcast(
                context,
                (int) threadIdInternal,
                new Intent(context, ScheduledMessageReceiver.class).putExtra(ScheduledMessageReceiver.NOTIFICATION_ID, timerId),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
