/*
 * Schedules a one-shot alarm that broadcasts to ConfirmedMessageReceiver with the message id as an
 * extra. The constructor stores the context, delay and id, and scheduleConfirmMessage registers
 * the alarm.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.zenrilor.messaging.common.receiver.ConfirmedMessageReceiver;

public class ConfirmMessageUtils {
    private Context mContext;
    private long delayTiming;
    private long messageId;

    public ConfirmMessageUtils(Context mContext, long delayTiming, long messageId) {
        this.mContext = mContext;
        this.delayTiming = delayTiming;
        this.messageId = messageId;
    }

    public void scheduleConfirmMessage() {
        final Intent intent = new Intent(mContext, ConfirmedMessageReceiver.class);
        intent.putExtra(ConfirmedMessageReceiver.CONFIRM_MESSAGE_ID, messageId);
        int intentFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The id, truncated to int, is the request code. Scheduling the same id again therefore
        // replaces the pending alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int) messageId, intent, intentFlags);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if(am !=null) {
            // Values up to 3,600,000 ms are a delay from elapsed boot time. Larger values are
            // passed as an absolute wall-clock trigger time in milliseconds.
            if(delayTiming <= (60*60*1000)) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTiming, pendingIntent);
            }else{
                am.set(AlarmManager.RTC_WAKEUP, delayTiming, pendingIntent);
            }
        }
    }
}
