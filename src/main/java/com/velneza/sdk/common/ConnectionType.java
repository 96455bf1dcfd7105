/*
 * Network kinds chosen by Connectivity, sent lower-cased, e.g. CELLULAR as "cellular".
 */
package com.velneza.sdk.common;

import java.util.Locale;

/**
 * The device's active network, as sent in ad requests.
 */
public enum ConnectionType {
    NONE,
    WIFI,
    CELLULAR,
    ETHERNET,
    UNKNOWN;

    public String toJavascriptString() {
        return toString().toLowerCase(Locale.US);
    }
}
