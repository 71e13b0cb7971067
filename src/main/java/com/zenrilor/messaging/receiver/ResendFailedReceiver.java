/*
 * Resends failed messages for an incoming broadcast by running the resend handler on a new thread;
 * a null context or intent is ignored.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilor.messaging.handler.ResendFailedHandler;

public class ResendFailedReceiver extends BroadcastReceiver {

    /**
     * Action string used for resend-failed broadcasts.
     */
    public static String RESEND_FAILED = "com.zenrilor.RESEND_FAILED";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        new Thread(() -> new ResendFailedHandler(context).resendFailed(intent)).start();
    }
}
