/*
 * Maps device orientation to and from page strings: outbound uses the lower-cased constant name,
 * and inbound matches the stored value ignoring case.
 */
package com.velneza.sdk.common;

import java.util.Locale;

public enum DeviceTilt {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    UNKNOWN("unknown");

    private final String mValue;

    DeviceTilt(final String value) {
        mValue = value;
    }

    public String toJavascriptString() {
        return toString().toLowerCase(Locale.US);
    }

    /**
     * Returns UNKNOWN for null or unmatched input, e.g. "Landscape" gives LANDSCAPE.
     */
    public static DeviceTilt fromJavascriptString(String string) {
        if (string != null) {
            for (DeviceTilt deviceTilt : DeviceTilt.values()) {
                if (deviceTilt.mValue.equalsIgnoreCase(string)) {
                    return deviceTilt;
                }
            }
            return UNKNOWN;
        } else {
            return UNKNOWN;
        }
    }
}
