package com.klinker.android.send_message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

/**
 * Shadows the served android-smsmms 5.2.6 BroadcastUtils (the app was written against a modified
 * copy of the library): the 5.2.6 members as they were, plus an ordered broadcast that still
 * reaches the receivers declared in manifests, which since Android 8 get no implicit broadcasts.
 */
public class BroadcastUtils {

    public BroadcastUtils() {
    }

    public static void sendExplicitBroadcast(Context context, Intent intent, String action) {
        addClassName(context, intent, action);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /** Aims the intent at this app's receiver whose taskAffinity names the action. */
    public static void addClassName(Context context, Intent intent, String action) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            ActivityInfo[] receivers = info.receivers;
            for (ActivityInfo receiver : receivers) {
                if (receiver.taskAffinity.equals(action)) {
                    intent.setClassName(receiver.packageName, receiver.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.setPackage(context.getPackageName());
    }

    /**
     * Sends the intent as an ordered broadcast (the arguments as for
     * Context.sendOrderedBroadcast) once to each manifest receiver that matches it, named
     * explicitly; with no such receiver it goes out as it is, for receivers registered at run time.
     */
    public static void sendImplicitOrderedBroadcast(Context context, Intent intent, String receiverPermission,
                                                    BroadcastReceiver resultReceiver, Handler scheduler,
                                                    int initialCode, String initialData, Bundle initialExtras) {
        List<ResolveInfo> matches = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (matches.isEmpty()) {
            context.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler,
                    initialCode, initialData, initialExtras);
            return;
        }
        for (ResolveInfo match : matches) {
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(match.activityInfo.applicationInfo.packageName,
                    match.activityInfo.name));
            context.sendOrderedBroadcast(explicit, receiverPermission, resultReceiver, scheduler,
                    initialCode, initialData, initialExtras);
        }
    }
}
