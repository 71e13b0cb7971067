package com.zenrilor.messaging.common.google;

import android.content.Context;

import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.util_alt.PduCache;

/**
 * Loader side of the MMS PDUs. Messages are read through the MMS library's PduPersister, which
 * keeps every PDU it has loaded in the shared PduCache; this manager sets the persister up ahead
 * of the first message and empties that cache when memory runs low.
 */
public class PduLoaderManager {

    /**
     * Builds the library's persister (with its DRM client) for the application context, so the
     * first MMS shown does not pay for it. MainActivity creates this manager on the app executor
     * for that reason.
     */
    public PduLoaderManager(Context context) {
        PduPersister.getPduPersister(context.getApplicationContext());
    }

    /**
     * Drops every cached PDU. Later loads read the messages from the provider again.
     */
    public void onLowMemory() {
        PduCache.getInstance().purgeAll();
    }
}
