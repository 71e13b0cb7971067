package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's error (added in 19.4; the served 19.0.1 lacks it): an error
 * code with its message and the domain that defines the code.
 */
public class AdError {

    /** The domain of the SDK's own error codes. */
    public static final String SDK_DOMAIN = "com.google.android.gms.ads";

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
