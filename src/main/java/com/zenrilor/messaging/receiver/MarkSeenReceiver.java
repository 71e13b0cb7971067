/*
 * Marks messages seen for an incoming broadcast by running the mark-seen handler on a new thread;
 * a null context or intent is ignored.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilor.messaging.handler.MarkSeenHandler;

public class MarkSeenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        new Thread(() -> new MarkSeenHandler(context).markSeen(intent)).start();
    }
}
