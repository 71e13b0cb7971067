/*
 * Runs notification refreshes as queued background work. Callers use create, which enqueues a
 * NOTIFICATIONS_CREATE intent, or enqueueWork with their own intent; onHandleWork then calls
 * NotificationManager's update or create by action and ignores any other action.
 */
package com.zenrilor.messaging.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.zenrilor.messaging.transaction.NotificationManager;

public class NotificationUpdateService extends SafeJobIntentService {

    /**
     * Set to this service in the constructor and handed to NotificationManager.
     */
    private Context context;

    public NotificationUpdateService() {
        this.context = this;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.d("NotificationUpdate", "BootReceiver onHandleWork : " + intent.getAction());

        if ("com.zenrilor.messaging.intent.action.NOTIFICATIONS_UPDATE".equals(intent.getAction())) {
            NotificationManager.update(this.context);
            Log.d("NotificationUpdate", "BootReceiver onHandleWork : " + intent.getAction());
        } else if ("com.zenrilor.messaging.intent.action.NOTIFICATIONS_CREATE".equals(intent.getAction())) {
            NotificationManager.create(this.context, -2L);
            Log.d("NotificationUpdate", "BootReceiver onHandleWork : " + intent.getAction());
        }
    }

    public static void create(Context context) {
        Intent intent = new Intent(context, NotificationUpdateService.class);
        intent.setAction("com.zenrilor.messaging.intent.action.NOTIFICATIONS_CREATE");
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent work) {
            // Job id 14 must stay the same for every enqueue of this service class, since
            // JobIntentService ties each service to one id.
            JobIntentService.enqueueWork(context, NotificationUpdateService.class, 14, work);
    }
}
