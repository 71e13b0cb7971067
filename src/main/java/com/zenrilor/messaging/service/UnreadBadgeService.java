package com.zenrilor.messaging.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;
import androidx.core.content.ContextCompat;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Sets the launcher icon's badge to the number of unread messages in the system store, SMS and
 * MMS together. A count of 0 removes the badge.
 */
public class UnreadBadgeService extends SafeJobIntentService {

    /**
     * Job id 12 must stay fixed for this class and differ from the other JobIntentService ids in
     * the app (1, 8, 10 and 14).
     */
    private static final int JOB_ID = 12;

    /**
     * Queues a badge refresh; the counting runs on the service's worker thread.
     */
    public static void update(Context context) {
        JobIntentService.enqueueWork(context, UnreadBadgeService.class, JOB_ID,
                new Intent(context, UnreadBadgeService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Without READ_SMS nothing can be counted, and the badge is left as it is.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int unread = count(Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.READ + " = 0")
                + count(Telephony.Mms.Inbox.CONTENT_URI, Telephony.Mms.READ + " = 0");
        ShortcutBadger.applyCount(this, unread);
    }

    private int count(Uri uri, String selection) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"_id"}, selection, null, null)) {
            return cursor != null ? cursor.getCount() : 0;
        }
    }
}
