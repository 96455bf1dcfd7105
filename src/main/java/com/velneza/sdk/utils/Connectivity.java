/*
 * Holds the application context and maps ConnectivityManager's active network to a ConnectionType
 * on every call, so the answer is always current. with() must run first, or getInstance throws
 * IllegalStateException.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velneza.sdk.common.ConnectionType;

/**
 * Reads the device's active network for ad requests. with() must run first.
 */
public class Connectivity {
    private static Connectivity mInstance;

    private final Context mContext;

    private Connectivity(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity passed to
        // with().
        mContext = context.getApplicationContext();
    }

    public static void with(Context context) {
        mInstance = new Connectivity(context);
    }

    public static Connectivity getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Initialize Connectivity using Connectivity.with(<context>) before usage");
        }
        return mInstance;
    }

    public ConnectionType getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // No system service, no active network, or a network that is not connected all give NONE.
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        // Any other network type, such as Bluetooth or VPN, gives UNKNOWN.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            default:
                return ConnectionType.UNKNOWN;
        }
    }
}
