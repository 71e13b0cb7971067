package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring (not served here): there is no monitoring to
 * report to, so a connection is used as it is, unwrapped.
 */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Takes a URLConnection (as Object, like the SDK) and returns the connection to use. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
