/*
 * Points an intent at this app's own broadcast receiver whose task affinity equals the given
 * string, then limits delivery to this app's package.
 */
package com.zenrilor.messaging.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class BroadcastUtils {
    public static void addClassName(Context context, Intent intent, String receiverTaskAffinity) {

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            // Every match overwrites the class name, so if several receivers share the affinity
            // the last one listed wins; with no match the intent keeps its earlier target.
            for (ActivityInfo receiverInfo : packageInfo.receivers) {
                if (receiverInfo.taskAffinity.equals(receiverTaskAffinity)) {
                    intent.setClassName(receiverInfo.packageName, receiverInfo.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a lookup failure, so the intent is always restricted to this app's
        // package.
        intent.setPackage(context.getPackageName());
    }
}
