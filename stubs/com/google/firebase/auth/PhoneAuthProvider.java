package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase Authentication (not served here): phone verification done on the device.
 * No SMS is sent: a well-formed E.164 number gets a verification id (onCodeSent) after
 * REPLY_DELAY_MS, as the service's reply would come, the code the user types completes it through
 * FirebaseAuth, and if it is not used within the timeout the callbacks hear
 * onCodeAutoRetrievalTimeOut. Callbacks run on the main thread, and not at all once the activity is
 * destroyed.
 */
public class PhoneAuthProvider {

    /** An SMS verification code: six digits. */
    static final String SMS_CODE_PATTERN = "\\d{6}";
    private static final String E164_PATTERN = "\\+[1-9]\\d{6,14}";
    /** How long the service takes to answer a verification request (onCodeSent, onVerificationFailed). */
    private static final long REPLY_DELAY_MS = 1000;

    private static PhoneAuthProvider instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Verification ids still open, each with its phone number. */
    private final Map<String, String> pending = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        start(phoneNumber, timeout, unit, activity, callbacks);
    }

    /** A resend starts a new verification of the number; the old id stays usable until it times out. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        start(phoneNumber, timeout, unit, activity, callbacks);
    }

    private void start(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                       OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.matches(E164_PATTERN)) {
            post(activity, () -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        synchronized (pending) {
            pending.put(verificationId, phoneNumber);
        }
        ForceResendingToken token = new ForceResendingToken();
        post(activity, () -> callbacks.onCodeSent(verificationId, token));
        mainHandler.postDelayed(() -> {
            boolean open;
            synchronized (pending) {
                open = pending.containsKey(verificationId);
            }
            if (open && !activity.isDestroyed()) {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, unit.toMillis(timeout));
    }

    private void post(Activity activity, Runnable callback) {
        mainHandler.postDelayed(() -> {
            if (!activity.isDestroyed()) {
                callback.run();
            }
        }, REPLY_DELAY_MS);
    }

    /** The phone number of an open verification, or null when the id is not open. */
    String phoneNumberOf(String verificationId) {
        synchronized (pending) {
            return verificationId == null ? null : pending.get(verificationId);
        }
    }

    /** Closes a verification once its code signed the user in. */
    void complete(String verificationId) {
        synchronized (pending) {
            pending.remove(verificationId);
        }
    }

    /** Lets a later verifyPhoneNumber ask for a new code for the same number. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    /** What a phone verification reports, in the order described on PhoneAuthProvider. */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
