package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions from any context. An activity gets the system dialog. Any other
 * context, such as a service or InitializerHelper, cannot show one, so the user gets a
 * notification instead, with the request code as its id, that opens the app to grant them.
 */
public class PermissionHelper {

    private static final String CHANNEL_ID = "permissions_channel";

    /**
     * When every permission is already granted nothing is asked, and a context that implements
     * OnRequestPermissionsResultCallback gets its result at once, all granted. Otherwise an
     * activity is asked for the missing ones under requestCode, and any other context is shown
     * the notification with title, message and the small icon iconRes; cancelling notification
     * requestCode removes it.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode,
                                          String title, String message, int iconRes) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            if (context instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                int[] grantResults = new int[permissions.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
                ((ActivityCompat.OnRequestPermissionsResultCallback) context)
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            return;
        }

        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    missing.toArray(new String[0]), requestCode);
        } else {
            showPermissionNotification(context.getApplicationContext(), requestCode, title, message, iconRes);
        }
    }

    private static void showPermissionNotification(Context context, int requestCode, String title,
                                                   String message, int iconRes) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_permissions),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // MainActivity asks for the permissions the app needs each time it is opened.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManager.notify(requestCode, builder.build());
    }
}
