package com.velneza.sdk.common;

import java.util.Locale;

/**
 * Represents the different types of ad units supported by this SDK.
 */
public enum AdType {
    /**
     * Unknown ad type.
     */
    UNKNOWN("unknown"),

    /**
     * MPU.
     */
    MPU("mpu"),

    /**
     * Banner.
     */
    BANNER("banner"),

    /**
     * Icon.
     */
    ICON("icon"),

    /**
     * Interstitial.
     */
    INTERSTITIAL("interstitial"),

    /**
     * Video.
     */
    VIDEO("video"),

    /**
     * Video MPU
     */
    VIDEO_MPU("video_mpu"),

    /**
     * Video Icon
     */
    VIDEO_ICON("video_icon");

    private final String mType;

    AdType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * For every constant here the lowercased name equals its type string, so this output parses
     * back to the same constant.
     */
    public String toJavascriptString() {
        return toString().toLowerCase(Locale.US);
    }

    /**
     * Matches against the type string, ignoring case, so "VIDEO_MPU" and "video_mpu" both give
     * VIDEO_MPU. Null or unmatched input gives UNKNOWN, never null.
     */
    public static AdType fromJavascriptString(String string) {
        if (string != null) {
            for (AdType adType : AdType.values()) {
                if (adType.getType().equalsIgnoreCase(string)) {
                    return adType;
                }
            }
            return UNKNOWN;
        } else {
            return UNKNOWN;
        }
    }
}
