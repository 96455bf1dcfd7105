/*
 * Two banner positions, sent lower-cased as "top" or "bottom".
 */
package com.velneza.sdk.common;

import java.util.Locale;

/**
 * Where a banner sits on the screen, as sent in ad requests.
 */
public enum BannerLocation {
    TOP,
    BOTTOM;

    public String toJavascriptString() {
        return toString().toLowerCase(Locale.US);
    }
}
