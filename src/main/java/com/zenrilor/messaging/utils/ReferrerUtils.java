package com.zenrilor.messaging.utils;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

/**
 * Reads the Play Store install referrer. A friend's invite link carries the inviter's hashed user
 * id as its referrer parameter, and Play hands that value back after the install.
 */
public class ReferrerUtils {

    private static final String TAG = ReferrerUtils.class.getSimpleName();

    /**
     * Asks Play for the install referrer and stores it as CAPreference.REFERRER when none is saved
     * yet (empty or the text "null", the same rule as for the Branch referrer). The answer comes
     * later on the client's callback; the connection is closed there. Only a bare value is an
     * inviter's id: a referrer of key=value pairs, such as Play's own
     * "utm_source=google-play&utm_medium=organic", is not stored.
     *
     * @throws SecurityException from startConnection on devices whose Play Store refuses the bind
     */
    public static void getReferrer(Context context) {
        final InstallReferrerClient referrerClient =
                InstallReferrerClient.newBuilder(context.getApplicationContext()).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails details = referrerClient.getInstallReferrer();
                        saveReferrer(details.getInstallReferrer());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "Install referrer not available, response " + responseCode);
                }
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // The referrer is asked for once; a dropped connection is not retried.
                Log.d(TAG, "Install referrer service disconnected");
            }
        });
    }

    private static void saveReferrer(String referrer) {
        if (referrer == null) {
            return;
        }
        referrer = referrer.trim();
        if (referrer.isEmpty() || referrer.contains("=")) {
            return;
        }

        String saved = CAPreferences.getString(CAPreference.REFERRER);
        if (saved == null || saved.isEmpty() || saved.equalsIgnoreCase("null")) {
            CAPreferences.setString(CAPreference.REFERRER, referrer);
            Log.d(TAG, "Referrer: " + referrer);
        }
    }
}
