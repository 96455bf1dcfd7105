/*
 * Immutable pixel size; width 1080 and height 1920 give "1080x1920", with width always first.
 */
package com.velneza.sdk.common;

/**
 * Screen size in pixels, sent in ad requests as "<width>x<height>".
 */
public class DeviceScreenSize {
    private final int mWidth;
    private final int mHeight;

    public DeviceScreenSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public String toJavascriptString() {
        return mWidth + "x" + mHeight;
    }
}
