/*
 * Immutable description of one ad unit to prefetch, built only from JSON through fromJsonObject.
 */
package com.velneza.sdk.utils;

import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad unit of the prefetch config, such as
 * {"ad_type": "banner", "device_platform": "android", "ad_unit_id": "320x50", "is_rewarded": false}.
 * ad_type is required; the other keys may be left out.
 */
public class PrefetchConfigUnit {
    private final AdType mAdType;
    @Nullable private final DeviceInfo mDeviceInfo;
    @Nullable private final String mAdUnitId;
    private final Boolean mIsRewarded;

    private PrefetchConfigUnit(AdType adType, @Nullable DeviceInfo deviceInfo, @Nullable String adUnitId, Boolean isRewarded) {
        mAdType = adType;
        mDeviceInfo = deviceInfo;
        mAdUnitId = adUnitId;
        mIsRewarded = isRewarded;
    }

    /**
     * Throws JSONException when ad_type is missing or a value is of the wrong type.
     */
    public static PrefetchConfigUnit fromJsonObject(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either gives a null platform
        // or unit id. A missing is_rewarded short-circuits to false. An is_rewarded value that is
        // neither a boolean nor the string "true" or "false" makes getBoolean throw JSONException.
        return new PrefetchConfigUnit(
                AdType.fromJavascriptString(json.getString("ad_type")),
                json.isNull("device_platform") ? null : DeviceInfo.fromJavascriptString(json.getString("device_platform")),
                json.isNull("ad_unit_id") ? null : json.getString("ad_unit_id"),
                json.has("is_rewarded") && json.getBoolean("is_rewarded"));
    }

    public AdType getAdType() {
        return mAdType;
    }

    @Nullable
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Nullable
    public String getAdUnitId() {
        return mAdUnitId;
    }

    public Boolean getIsRewarded() {
        return mIsRewarded;
    }

    /**
     * Lists all four fields for logging, with an absent platform or unit id printed as "null".
     */
    @Override
    public String toString() {
        return "PrefetchConfigUnit(adType=" + mAdType + ", device=" + mDeviceInfo + ", adUnitId=" + mAdUnitId
                + ", isRewarded=" + mIsRewarded + ")";
    }
}
