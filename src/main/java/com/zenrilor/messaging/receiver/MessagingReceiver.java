package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.handler.InsertMessageNotifyHandler;

import java.util.List;

/**
 * Receives incoming SMS. The PDUs of one broadcast (the parts of a long message) are joined into
 * one body and handed, off the main thread, to InsertMessageNotifyHandler, which stores and
 * notifies. SMS_DELIVER reaches only the default SMS app; the SMS_RECEIVED copy every app gets is
 * ignored: the default app has the message already, and what reaches the inbox while another app is
 * the default is imported by NewMessagesCheckJob, so a message is not handled twice.
 */
public class MessagingReceiver extends BroadcastReceiver {

    private static final String TAG = MessagingReceiver.class.getSimpleName();

    /**
     * A received message with the same text in the same conversation within this time is taken
     * as a second delivery of the same SMS.
     */
    private static final long DUPLICATE_WINDOW_MS = 60 * 1000L;

    /**
     * How many of the conversation's newest messages are compared with a new one.
     */
    private static final int DUPLICATE_LOOKBACK = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
            return;
        }

        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : messages) {
            if (part != null && part.getDisplayMessageBody() != null) {
                body.append(part.getDisplayMessageBody());
            }
        }
        String address = messages[0].getDisplayOriginatingAddress();
        if (address == null) {
            Log.w(TAG, "SMS without a sender address dropped");
            return;
        }

        final Intent work = new Intent();
        work.putExtra("body", body.toString());
        work.putExtra(Constants.ADDRESS, address);
        // The time it arrived here, as the stock messaging app stores it, so messages keep the
        // order they came in even when the network's clock is off.
        work.putExtra("date", System.currentTimeMillis());
        work.putExtra("slot", intent.getIntExtra("slot",
                intent.getIntExtra(SubscriptionManager.EXTRA_SLOT_INDEX, -1)));
        work.putExtra("subscription", intent.getIntExtra("subscription",
                intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)));

        final Context appContext = context.getApplicationContext();
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                new InsertMessageNotifyHandler(appContext).insertAndNotify(work);
            } catch (RuntimeException e) {
                Log.e(TAG, "Incoming SMS from " + address + " not handled", e);
            } finally {
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * False when the conversation (threadId, or the one of the cleaned number when it is null)
     * already holds a received message with the same text from within the last minute, so a
     * second delivery of one SMS is not saved twice.
     */
    public static boolean shouldSaveMessage(Context context, Message message, String clean, Long threadId) {
        Long conversationId = threadId != null ? threadId : DataSource.INSTANCE.findConversationId(context, clean);
        if (conversationId == null || message.getData() == null) {
            return true;
        }
        List<Message> latest = DataSource.INSTANCE.getMessages(context, conversationId, DUPLICATE_LOOKBACK);
        for (Message stored : latest) {
            if (stored.getType() == Message.TYPE_RECEIVED
                    && message.getData().equals(stored.getData())
                    && Math.abs(stored.getTimestamp() - message.getTimestamp()) < DUPLICATE_WINDOW_MS) {
                return false;
            }
        }
        return true;
    }
}
