package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication (not served here): signs in locally, without a server. A
 * phone credential is accepted when its verification id is one PhoneAuthProvider handed out and
 * the entered code has the form of an SMS code; the user id follows from the phone number.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        PhoneAuthProvider provider = PhoneAuthProvider.getInstance();
        String phoneNumber = provider.phoneNumberOf(credential.getVerificationId());
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        String code = credential.getSmsCode();
        if (code == null || !code.matches(PhoneAuthProvider.SMS_CODE_PATTERN)) {
            // The verification stays open, so the user can type the code again.
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code used to create the phone auth credential is invalid."));
        }
        provider.complete(credential.getVerificationId());
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return Tasks.forResult(new AuthResult(new FirebaseUser(uid, phoneNumber)));
    }
}
