package com.zenrilor.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's radio for the texts the app sends: a text is split into parts as Android splits it
 * (160 plain characters, or 70 with others; parts of a longer text carry a header and hold 153 or
 * 67), and each part is reported sent, and delivered where the app asked (or, with the radio off, failed for
 * want of service). Robolectric's SmsManager
 * keeps what was sent. Installed by src/test/resources/robolectric.properties.
 */
@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean plain = text.chars().allMatch(c -> c < 128);
        int single = plain ? 160 : 70, part = plain ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= single) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += part) parts.add(text.substring(i, Math.min(text.length(), i + part)));
        return parts;
    }

    @Override
    @Implementation
    protected void sendTextMessage(String destination, String center, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(destination, center, text, sent, delivered);
        report(sent, false);
        report(delivered, true);
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(destination, center, parts, sent, delivered);
        reportAll(sent, false);
        reportAll(delivered, true);
    }

    private static void reportAll(List<PendingIntent> intents, boolean delivery) {
        if (intents != null) for (PendingIntent intent : intents) report(intent, delivery);
    }

    /** Out of service (a `radio off` step): the texts sent fail, and none is delivered. */
    static boolean off;

    /** The network's answer for one part: sent (or delivered) fine, or no service, as an ordered broadcast's result. */
    private static void report(PendingIntent intent, boolean delivery) {
        if (intent == null || (off && delivery)) return;
        int result = off ? SmsManager.RESULT_ERROR_NO_SERVICE : Activity.RESULT_OK;
        Context app = ApplicationProvider.getApplicationContext();
        if (intent.isBroadcast()) {
            app.sendOrderedBroadcast(shadowOf(intent).getSavedIntent(), null, null, null, result, null, null);
        } else {
            try {
                intent.send(app, result, null);
            } catch (PendingIntent.CanceledException ignored) {
                // the app cancelled it: nobody waits for the answer
            }
        }
    }
}
