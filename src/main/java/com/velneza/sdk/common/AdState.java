/*
 * Single MRAID state, sent to the ad lower-cased as "default".
 */
package com.velneza.sdk.common;

import java.util.Locale;

/**
 * MRAID state of an ad view, as sent to the ad.
 */
public enum AdState {
    DEFAULT;

    public String toJavascriptString() {
        return toString().toLowerCase(Locale.US);
    }
}
