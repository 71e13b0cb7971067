package com.zenrilor.messaging.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.SentReceiver;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * Told by the SMS/MMS library how each sent text went (the radio's answer to the sent intent of
 * Transaction.sendNewMessage). The library moves the text to the sent box, or marks it failed and
 * tells MessageFailedReceiver; the lists of Android's store follow its changes. With the app's
 * database synced (stream on), the newest sending copy of the text in its conversation there
 * becomes sent or failed the same way, and the open message list is told to reload.
 * The manifest names it by the library's SMS_SENT action in its task affinity.
 */
public class SmsSentReceiver extends SentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        String uri = intent.getStringExtra("message_uri");
        if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) || uri == null) return;
        com.zenrilor.messaging.data.Message sent = new com.zenrilor.messaging.data.Message(context, Uri.parse(uri));
        String body = sent.getBody();
        for (Message copy : DataSource.INSTANCE.getMessages(context, sent.getThreadId(), 20)) {
            if (copy.isSending() && body != null && copy.getData() != null && body.startsWith(copy.getData())) {
                DataSource.INSTANCE.updateMessageType(context, copy.getId(), resultCode == Activity.RESULT_OK ? Message.TYPE_SENT : Message.TYPE_ERROR);
                EventBus.getDefault().postSticky(new UpdateMessageListEvent(copy));
                return;
            }
        }
    }
}
