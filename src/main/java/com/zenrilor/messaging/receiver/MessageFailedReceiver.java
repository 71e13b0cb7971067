/*
 * Reacts to the sending library's SMS-failure broadcast by showing a failure toast, subject to the
 * duplicate-message preference, and posting the failed-message notification; other actions are
 * ignored.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.klinker.android.send_message.Transaction;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.transaction.NotificationManager;

public class MessageFailedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (Transaction.NOTIFY_SMS_FAILURE.equals(intent.getAction())) {
            // duplicated failures are only shown when the preference allows it
            if (intent.hasExtra("isDM")) {
                // Toast cases: a missing isDM extra or isDM false always toasts; isDM true toasts
                // only when SHOW_DUPLICATED_FAILED_MESSAGES is on.
                boolean isDM = intent.getBooleanExtra("isDM", false);
                if (isDM && CAPreferences.getBoolean(CAPreference.SHOW_DUPLICATED_FAILED_MESSAGES)) {
                    Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();
                } else if (!isDM) {
                    Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.toast_message_failure, Toast.LENGTH_LONG).show();
            }

            // The notification is posted whatever the toast decision was.
            NotificationManager.notifyFailed(context);
        }
    }
}
