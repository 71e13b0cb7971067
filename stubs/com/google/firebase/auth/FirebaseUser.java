package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Firebase Authentication (not served here): the user a phone number signed in as.
 * Its ID tokens are made here, unsigned (there is no Firebase project to sign them), with the
 * claims Firebase puts in a phone sign-in token; one lasts an hour.
 */
public class FirebaseUser {

    private static final long TOKEN_LIFETIME_S = 3600;

    private final String uid;
    private final String phoneNumber;
    private String token;
    private long tokenExpiresAt;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    /** The cached token while it lasts, a new one when it has expired or forceRefresh is set. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || token == null || now >= tokenExpiresAt) {
            try {
                JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
                JSONObject claims = new JSONObject()
                        .put("sub", uid)
                        .put("user_id", uid)
                        .put("phone_number", phoneNumber)
                        .put("auth_time", now)
                        .put("iat", now)
                        .put("exp", now + TOKEN_LIFETIME_S)
                        .put("firebase", new JSONObject().put("sign_in_provider", "phone"));
                token = encode(header) + "." + encode(claims) + ".";
                tokenExpiresAt = now + TOKEN_LIFETIME_S;
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new GetTokenResult(token));
    }

    private static String encode(JSONObject part) {
        return Base64.encodeToString(part.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
