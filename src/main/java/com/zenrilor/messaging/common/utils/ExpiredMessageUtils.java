/*
 * Schedules a single broadcast to ExpiredMessageReceiver for one message ID, carrying that ID and
 * an optional screenshot URI string as extras. The constructor captures the context, timing and
 * ID, and scheduleExplodeMessage turns them into a PendingIntent registered with AlarmManager.
 */
package com.zenrilor.messaging.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.zenrilor.messaging.common.receiver.ExpiredMessageReceiver;

public class ExpiredMessageUtils {
    private Context mContext;
    private long emID;
    /**
     * In milliseconds: a value up to DateUtils.HOUR_IN_MILLIS (3,600,000) is a delay from now, and
     * any larger value is taken as an epoch time.
     */
    private long delayTiming;

    public ExpiredMessageUtils(Context context, long delayTiming, long emID){
        this.mContext = context;
        this.delayTiming = delayTiming;
        this.emID = emID;
    }

    public void scheduleExplodeMessage(Uri screenshotUri){
        Intent mIntent = new Intent(mContext, ExpiredMessageReceiver.class);
        mIntent.putExtra("com.zenrilor.messaging.EXPLODE_ID", emID);
        // A null URI is sent as an empty string, so the receiver always finds a String under this
        // key.
        String absoluteScreenshotPath = screenshotUri == null ? "" : screenshotUri.toString();
        mIntent.putExtra("com.zenrilor.messaging.EXPLODE_URI", absoluteScreenshotPath);
        // The request code is the ID cast to int. With FLAG_UPDATE_CURRENT, scheduling the same ID
        // again rewrites the extras of the existing PendingIntent rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(
                mContext, (int) emID, mIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Up to one hour the timing is a relative delay, beyond that an absolute wall-clock time
        if(null != am)
            if(delayTiming <= DateUtils.HOUR_IN_MILLIS)
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+delayTiming, pi);
            else
                am.set(AlarmManager.RTC_WAKEUP, delayTiming, pi);
    }
}
