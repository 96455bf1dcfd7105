package com.velneza.sdk.common;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Represents a device type.
 */
public enum DeviceInfo {
    /**
     * iPhone device type.
     */
    IPHONE("iphone"),

    /**
     * iPad device type.
     */
    IPAD("ipad"),

    /**
     * iPod device type.
     */
    IPOD("ipod"),

    /**
     * Android Phone device type.
     */
    ANDROID_PHONE("android"),

    /**
     * Android Tablet device type.
     */
    ANDROID_TABLET("android_tablet"),

    /**
     * Unknown device type.
     */
    UNKNOWN("unknown");

    private final String mType;

    DeviceInfo(final String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * Built from the constant name, not the type string, so ANDROID_PHONE gives "android_phone"
     * while its type is "android".
     */
    public String toJavascriptString() {
        return toString().toLowerCase(Locale.US);
    }

    /**
     * Compares against the type string, not the name, ignoring case, so "ANDROID" gives
     * ANDROID_PHONE. Null or an unmatched string gives UNKNOWN, never null.
     */
    public static DeviceInfo fromJavascriptString(@Nullable String string) {
        if (string != null) {
            for (DeviceInfo deviceInfo : DeviceInfo.values()) {
                if (deviceInfo.getType().equalsIgnoreCase(string)) {
                    return deviceInfo;
                }
            }
            return UNKNOWN;
        } else {
            return UNKNOWN;
        }
    }
}
