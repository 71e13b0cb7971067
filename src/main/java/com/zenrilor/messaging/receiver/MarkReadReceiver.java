/*
 * Marks messages read for an incoming broadcast by running the mark-read handler on a new thread;
 * a null context or intent is ignored.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilor.messaging.handler.MarkReadHandler;

public class MarkReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        new Thread(() -> new MarkReadHandler(context).markRead(intent)).start();
    }
}
