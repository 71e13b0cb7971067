package com.zenrilor.messaging.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * Told by the SMS/MMS library how a sent MMS went (the carrier's answer to Transaction's MMS_SENT
 * intent); the library has already moved it to Android's sent box. With the app's database synced
 * (stream on), the sending copies of the MMS in its conversation there, its text and its parts,
 * become sent or failed, as SmsSentReceiver does for texts, and the open message list is told to
 * reload. The manifest names it by the library's MMS_SENT action in its task affinity.
 */
public class MmsSentReceiver extends com.klinker.android.send_message.MmsSentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        String uri = intent.getStringExtra(EXTRA_CONTENT_URI);
        if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) || uri == null) return;
        com.zenrilor.messaging.data.Message sent = new com.zenrilor.messaging.data.Message(context, Uri.parse(uri));
        String body = sent.getBody();
        for (Message copy : DataSource.INSTANCE.getMessages(context, sent.getThreadId(), 20)) {
            boolean part = !"text/plain".equals(copy.getMimeType());
            if (copy.isSending() && (part || copy.getData() != null && copy.getData().equals(body))) {
                DataSource.INSTANCE.updateMessageType(context, copy.getId(), resultCode == Activity.RESULT_OK ? Message.TYPE_SENT : Message.TYPE_ERROR);
                EventBus.getDefault().postSticky(new UpdateMessageListEvent(copy));
            }
        }
    }
}
