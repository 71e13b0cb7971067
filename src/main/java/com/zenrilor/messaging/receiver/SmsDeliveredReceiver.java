package com.zenrilor.messaging.receiver;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.DeliveredReceiver;

/**
 * Told that a sent text was delivered: a text's delivery report (Transaction.sendNewMessage with
 * delivery reports on), or an internet text's receipt (CFirebaseMessagingService's SMS_DELIVERED).
 * The library marks the text delivered in Android's store, whose lists follow its changes, so
 * nothing more is done here. The manifest names it by the SMS_DELIVERED action in its task
 * affinity, and in its filter for the receipt's broadcast.
 */
public class SmsDeliveredReceiver extends DeliveredReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
    }
}
