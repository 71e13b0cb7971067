package com.zenrilor;

import android.content.Context;

/**
 * The MMS settings of the device's carrier: message size limit, recipient limit, user agent and
 * the rest. They come from the MMS library's mms_config.xml, chosen by the SIM's mcc/mnc, and the
 * library's MMS transactions read them from there, so they are loaded once, when the app starts,
 * before any MMS is downloaded or sent.
 */
public class MmsConfig {

    public static void init(Context context) {
        com.android.mms.MmsConfig.init(context.getApplicationContext());
    }
}
