package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (not served here): a malformed phone number, verification
 * id or verification code.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
