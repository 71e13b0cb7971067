package com.zenrilor.messaging.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * The partial wake lock that alarm receivers take before they hand their follow-up work to a
 * service, so the device stays awake between the end of onReceive and the moment the service
 * runs. One lock is shared by the whole process; TaskButlerService releases it when its work is
 * done.
 */
public final class WakefulIntentService {

    private static final String LOCK_NAME = "Mei:WakefulIntentService";

    /**
     * Upper bound on how long one acquisition may hold the device awake, in case the service
     * that should release it never runs.
     */
    private static final long LOCK_TIMEOUT_MS = 60 * 1000L;

    private static PowerManager.WakeLock sLock;

    private WakefulIntentService() {
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            sLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // Counted, so each acquire needs its own release.
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire(LOCK_TIMEOUT_MS);
    }

    /**
     * Releases one acquisition; nothing happens when the lock is not held (never taken, or its
     * timeout already ran out).
     */
    static synchronized void releaseStaticLock() {
        if (sLock != null && sLock.isHeld()) {
            sLock.release();
        }
    }
}
