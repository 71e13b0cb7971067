/*
 * Schedules an alarm that broadcasts a disappearing-message id and message URI to
 * DisappearingMessageReceiver, then stores that URI on the matching database record. The database
 * update sits outside the AlarmManager null check, so the record is written even when no alarm is
 * set.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.zenrilor.messaging.common.receiver.DisappearingMessageReceiver;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.DisappearingMessage;

public class DisappearingMessageUtils {
    private Context mContext;
    private long delayTiming;
    public long dmID;

    public DisappearingMessageUtils(Context mContext, long delayTiming, long dmID) {
        this.mContext = mContext;
        this.delayTiming = delayTiming;
        this.dmID = dmID;
    }

    public void scheduleDisappearingMessage(Uri messageUri) {
        final Intent intent = new Intent(mContext, DisappearingMessageReceiver.class);
        intent.putExtra("com.zenrilor.messaging.DISAPPEARING_ID", dmID);
        // A null URI is sent as an empty string extra.
        intent.putExtra("com.zenrilor.messaging.DISAPPEARING_URI", messageUri == null?"":messageUri.toString());
        int intentFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Scheduling works as for confirmations. The truncated id is the request code, so
        // rescheduling an id replaces its alarm. Delays up to one hour count from elapsed
        // realtime, and larger values are absolute wall-clock times.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int) dmID, intent, intentFlags);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if(am !=null) {
            if(delayTiming <= (60*60*1000)) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTiming, pendingIntent);
            }else{
                am.set(AlarmManager.RTC_WAKEUP, delayTiming, pendingIntent);
            }
        }

        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);
        // The record for this id must already exist. Its URI is overwritten, possibly with null,
        // and saved back.
        DisappearingMessage disappearingMessage = contactsDatabase.getDisappearingMessageByDmId(dmID);
        disappearingMessage.setMessageUri(messageUri);
        contactsDatabase.addOrUpdateDisappearingMessage(disappearingMessage);
    }
}
