package com.zenrilor.messaging.receiver;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.SentReceiver;

/**
 * Told by the SMS/MMS library how each sent text went (the radio's answer to the sent intent of
 * Transaction.sendNewMessage). The library moves the text to the sent box, or marks it failed and
 * tells MessageFailedReceiver; the lists of Android's store follow its changes, so nothing more is
 * done here. The app database's copy of a sent text (stream on) keeps its sending type.
 * The manifest names it by the library's SMS_SENT action in its task affinity.
 */
public class SmsSentReceiver extends SentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
    }
}
