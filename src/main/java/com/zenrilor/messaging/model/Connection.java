package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * The device's network connection as seen through the ConnectivityManager.
 */
public class Connection {
    private static final String TAG = "Connection";

    private final Context mContext;

    public Connection(Context context) {
        mContext = context;
    }

    /**
     * True when the active network offers internet access. No active network, no connectivity
     * service, or no permission to read the network state gives false.
     */
    public boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException e) {
            Log.w(TAG, "Network state not readable", e);
            return false;
        }
    }
}
