/*
 * Holds the names of HTTP headers that configure video ads: rewarded currency amount and name,
 * per-user daily limits, play frequency, tilt and forced orientation. Interface fields are
 * implicitly public static final.
 */
package com.velneza.sdk.common;

public interface HttpHeaderParams {
    /*
    * Headers
    * For video units
    * */
    public static final String HTTP_HEADER_REWARDED_VIDEO_CURRENCY_AMOUNT = "RewardedVideoCurrencyAmount";
    public static final String HTTP_HEADER_REWARDED_VIDEO_CURRENCY_NAME = "RewardedVideoCurrencyName";

    public static final String HTTP_HEADER_REWARDED_VIDEO_USER_DAILY_LIMIT = "RewardedVideoUserDailyLimit";
    public static final String HTTP_HEADER_REWARDED_VIDEO_PLAY_FREQ = "RewardedVideoPlayFreq";
    public static final String HTTP_HEADER_VIDEO_USER_DAILY_LIMIT = "VideoUserDailyLimit";

    public static final String HTTP_HEADER_VIDEO_TILT = "VideoTilt";
    public static final String HTTP_HEADER_VIDEO_FORCE_ORIENTATION = "VideoForceOrientation";
}
