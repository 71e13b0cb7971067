/*
 * Handles a system broadcast by refreshing the unread badge and queueing notification creation,
 * but only when READ_SMS has been granted; the intent's action and type are logged first.
 */
package com.zenrilor.messaging.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.klinker.android.logger.Log;
import com.zenrilor.messaging.service.NotificationUpdateService;
import com.zenrilor.messaging.service.UnreadBadgeService;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, intent.getAction() + " " + intent.getType());
        Log.i(TAG, "Got BootReceiver broadcast..." + intent.getAction());

        // Both refresh calls work on stored messages, so they are gated on READ_SMS; without it
        // nothing beyond the log line happens.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.d(TAG, "READ_SMS permission not granted, asking for it...");
        } else {
            android.util.Log.d(TAG, "READ_SMS permission granted, do your stuff...");

            UnreadBadgeService.update(context);
            // Notification creation is handed to the job queue rather than done inside onReceive.
            NotificationUpdateService.create(context);
        }
    }
}
