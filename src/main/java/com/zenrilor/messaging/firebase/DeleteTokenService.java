/*
 * Resets the app's Firebase messaging identity on an IntentService worker thread. It logs whether
 * a token is cached in private shared preferences, deletes the Firebase instance ID, blanks the
 * cached token, then asks Firebase for a new instance ID. Both preference helpers share one file
 * and the "fcm_token" key.
 */
package com.zenrilor.messaging.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class DeleteTokenService extends IntentService {
    public static final String TAG = DeleteTokenService.class.getSimpleName();
    private String PREFS_NAME = "crushh-data-messaging-pref";

    public DeleteTokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String oldToken = getTokenFromPrefs();
            Log.d(TAG, "Token before deletion: " + (oldToken != null && !oldToken.isEmpty() ? "present" : "none"));
            // deleteInstanceId blocks and can throw IOException. When it does, the cached token
            // keeps its old value and no new ID is requested.
            FirebaseInstanceId.getInstance().deleteInstanceId();
            saveTokenToPrefs("");
            // apply writes to disk later but updates the in-memory value at once, so this read
            // already sees the blanked token.
            Log.d(TAG, "Token deleted. Proof: " + getTokenFromPrefs());
            Log.d(TAG, "Getting new token");
            FirebaseInstanceId.getInstance().getInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveTokenToPrefs(String _token) {
        // Access Shared Preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Save to Shared Preferences
        editor.putString("fcm_token", _token);
        editor.apply();
    }

    /**
     * Returns null when the key was never written, which the log above reports as "none".
     */
    private String getTokenFromPrefs() {
        // Access Shared Preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Get token, null if it doesn't exist
        return preferences.getString("fcm_token", null);
    }
}
