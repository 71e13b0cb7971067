package com.zenrilor.messaging.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;
import androidx.core.content.ContextCompat;

import com.zenrilor.messaging.transaction.NotificationManager;

/**
 * Tidies up after an expiring or disappearing message was replaced by its notice: the message
 * notifications and the launcher badge are brought in line with the system store, then the wake
 * lock the alarm receiver took through WakefulIntentService is released.
 */
public class TaskButlerService extends SafeJobIntentService {

    /**
     * Fixed for this class and different from the other JobIntentService ids of the app (1, 8,
     * 10, 12 and 14).
     */
    private static final int JOB_ID = 16;

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, TaskButlerService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // Without READ_SMS the notifications and the badge cannot be read back, so they are
            // left as they are.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                NotificationManager.update(this);
                UnreadBadgeService.update(this);
            }
        } finally {
            WakefulIntentService.releaseStaticLock();
        }
    }
}
