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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's radio for the texts the app sends: a text is split into parts as Android splits it
 * (160 plain characters, or 70 with others; parts of a longer text carry a header and hold 153 or
 * 67), and each part is reported sent, and delivered where the app asked (or, with the radio off, failed for
 * want of service). Robolectric's SmsManager
 * keeps what was sent. For MMS the radio is the carrier's MMS server too: an MMS sent to the phone is held
 * there, the phone is told of it by a WAP push, and it hands the MMS over when the phone downloads it. Installed by src/test/resources/robolectric.properties.
 */
@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {

    @org.robolectric.annotation.RealObject
    private SmsManager manager;

    /** The SIM of each text sent, in order: a SIM's own manager sends through it, the default one through the default SIM. */
    public static final List<Integer> sims = new ArrayList<>();

    @Implementation
    protected int getSubscriptionId() {
        int sim = org.robolectric.util.ReflectionHelpers.getField(manager, "mSubId");
        return sim == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID || sim < 0 ? SubscriptionManager.getDefaultSmsSubscriptionId() : sim;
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
        sims.add(getSubscriptionId());
        report(sent, false);
        report(delivered, true);
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destination, String center, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(destination, center, parts, sent, delivered);
        sims.add(getSubscriptionId());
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
        answer(intent, off ? SmsManager.RESULT_ERROR_NO_SERVICE : Activity.RESULT_OK);
    }

    /** Gives the app the network's result through the pending intent it handed over. */
    private static void answer(PendingIntent intent, int result) {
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

    /** The MMS that the carrier holds for the phone until it downloads them, by their address at the carrier. */
    private static final Map<String, byte[]> held = new HashMap<>();

    /**
     * An MMS from this number holding this text reaches the carrier, which holds it and returns the WAP push that
     * tells the phone (an m-notification-ind, as OMA's MMS encapsulation writes it).
     */
    static android.content.Intent mms(String from, String text) {
        String id = "T" + (held.size() + 1);
        String location = "http://mmsc.carrier.test/" + id;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1); // one part
        byte[] type = {0x03, (byte) 0x83, (byte) 0x81, (byte) 0xEA}; // text/plain; charset=utf-8
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(0x8E); // Content-Location
        text(headers, "text_0.txt");
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        body.write(type.length + headers.size());
        body.write(data.length);
        body.writeBytes(type);
        body.writeBytes(headers.toByteArray());
        body.writeBytes(data);

        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        conf.write(0x8C); conf.write(0x84); // m-retrieve-conf
        conf.write(0x98); text(conf, id);
        conf.write(0x8D); conf.write(0x92); // version 1.2
        conf.write(0x85); longInteger(conf, System.currentTimeMillis() / 1000);
        from(conf, from);
        conf.write(0x84); conf.write(0xA3); // application/vnd.wap.multipart.mixed, the parts follow
        conf.writeBytes(body.toByteArray());
        held.put(location, conf.toByteArray());

        ByteArrayOutputStream push = new ByteArrayOutputStream();
        push.write(0x8C); push.write(0x82); // m-notification-ind
        push.write(0x98); text(push, id);
        push.write(0x8D); push.write(0x92);
        from(push, from);
        push.write(0x8A); push.write(0x80); // personal
        push.write(0x8E); longInteger(push, conf.size());
        push.write(0x88); push.write(5); push.write(0x81); longInteger(push, 7 * 24 * 3600); // expires in a week
        push.write(0x83); text(push, location);
        return new android.content.Intent(android.provider.Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", push.toByteArray());
    }

    /** The phone sends an MMS: the carrier takes it, or with the radio off it fails. */
    @Override
    @Implementation
    protected void sendMultimediaMessage(Context context, android.net.Uri contentUri, String location,
                                         android.os.Bundle configOverrides, PendingIntent sent) {
        super.sendMultimediaMessage(context, contentUri, location, configOverrides, sent);
        report(sent, false);
    }

    /** The phone downloads an MMS: the carrier writes it where the phone asked and reports the download done. */
    @Override
    @Implementation
    protected void downloadMultimediaMessage(Context context, String location, android.net.Uri contentUri,
                                             android.os.Bundle configOverrides, PendingIntent downloaded) {
        super.downloadMultimediaMessage(context, location, contentUri, configOverrides, downloaded);
        byte[] mms = held.remove(location);
        int result = mms == null ? SmsManager.MMS_ERROR_HTTP_FAILURE : Activity.RESULT_OK;
        if (mms != null) {
            try (OutputStream out = context.getContentResolver().openOutputStream(contentUri)) {
                out.write(mms);
            } catch (java.io.IOException e) {
                result = SmsManager.MMS_ERROR_IO_ERROR;
            }
        }
        answer(downloaded, result);
    }

    private static void text(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    private static void longInteger(ByteArrayOutputStream out, long value) {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        int skip = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        out.write(bytes.length - skip);
        out.write(bytes, skip, bytes.length - skip);
    }

    /** From: an address, with its length first. */
    private static void from(ByteArrayOutputStream out, String address) {
        byte[] bytes = (address + "/TYPE=PLMN").getBytes(StandardCharsets.UTF_8);
        out.write(0x89);
        out.write(bytes.length + 2);
        out.write(0x80); // address present
        out.writeBytes(bytes);
        out.write(0);
    }
}
