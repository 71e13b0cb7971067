/*
 * Probes once whether a given content Uri exposes a sub_id column and caches the answer in a
 * process-wide singleton. getInstance runs the probe only when it first creates the instance, so
 * the context and Uri of later calls are ignored. Below API 22, or when the query fails or returns
 * no cursor, canUseSubscriptionId stays false.
 */
package com.zenrilor.messaging.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.mms.util_alt.SqliteWrapper;

public class CustomUriIdSubscriptionChecker {

    private static final String TAG = "CustomUriIdSubscriptionChecker";
    private static CustomUriIdSubscriptionChecker sInstance;

    /**
     * Set only by check and never reset, so the first result lasts for the life of the process.
     */
    private boolean mCanUseSubscriptionId = false;

    private void check(Context context, Uri uri) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return;

        Cursor cursor = null;

        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[]{"sub_id"}, null, null, null);
            if (cursor != null) {
                mCanUseSubscriptionId = true;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "CustomUriIdSubscriptionChecker.check() fail");
        } catch (NullPointerException e) {
            Log.e(TAG, "CustomUriIdSubscriptionChecker.check() fail");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static synchronized CustomUriIdSubscriptionChecker getInstance(Context context, Uri uri) {
        if (sInstance == null) {
            sInstance = new CustomUriIdSubscriptionChecker();
            sInstance.check(context, uri);
        }
        return sInstance;
    }

    public boolean canUseSubscriptionId() {
        return mCanUseSubscriptionId;
    }
}
