/*
 * Collects the facts describing one ad request and turns them into string parameters. A Builder
 * starts from defaults, its setters replace single values, and build copies every field into an
 * InfoRequest, so the result keeps the values the builder held at that moment. toParametersMap
 * then maps each field to a parameter name, leaving out optional values that are unset and
 * choosing between the advertising id and the user id. Only the ad unit id and device info are
 * read back through getters.
 */
package com.velneza.sdk.rest;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.BannerLocation;
import com.velneza.sdk.common.ConnectionType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceScreenSize;
import com.velneza.sdk.common.DeviceTilt;

import java.util.HashMap;
import java.util.Map;

/**
 * Information of the ads request.
 * <p>
 * Use the Builder to assemble the object.
 * <pre>
 * {@code
 *
 * InfoRequest.Builder builder = new InfoRequest.Builder();
 * InfoRequest info = builder.build();
 * }
 * </pre>
 */
public class InfoRequest {

    private AdType mAdType;
    private String mPlacementName;

    private String mAdUnitId;

    private Boolean mIsMraid;
    private BannerLocation mBannerLocation;
    private String mPublisherVelneZaId;
    private Boolean mIsRewarded;
    private String mDeviceBrand;
    private String mDeviceModel;
    private DeviceScreenSize mDeviceScreenSize;
    private DeviceInfo mDevice;
    private String mDeviceOsVersion;
    private ConnectionType mConnectionType;
    private String mIDFA;
    private String mGoogleAdvertisingId;
    private String mSdkVersion;
    /**
     * Boxed copies of the builder's primitive coordinates; toParametersMap reads 0 as no location
     * set.
     */
    private Double mLongitude;
    private Double mLatitude;
    private DeviceTilt mDeviceTilt;
    /**
     * Sent as local_mraid_bridge only when true.
     */
    private Boolean mUseLocalMraidBridge;
    private String mVelnezaUserId;

    /**
     * Copies each builder field one to one, so changing or reusing the builder afterwards does not
     * affect this instance.
     */
    protected InfoRequest(Builder builder) {
        this.mAdType = builder.mAdType;
        this.mPlacementName = builder.mPlacementName;
        this.mAdUnitId = builder.mAdUnitId;

        this.mIsMraid = builder.mIsMraid;
        this.mBannerLocation = builder.mBannerLocation;
        this.mPublisherVelneZaId = builder.mPublisherVelneZaId;
        this.mIsRewarded = builder.mIsRewarded;
        this.mDeviceBrand = builder.mDeviceBrand;
        this.mDeviceModel = builder.mDeviceModel;
        this.mDeviceScreenSize = builder.mDeviceScreenSize;
        this.mDevice = builder.mDevice;
        this.mDeviceOsVersion = builder.mDeviceOsVersion;
        this.mConnectionType = builder.mConnectionType;
        this.mIDFA = builder.mIDFA;
        this.mGoogleAdvertisingId = builder.mGoogleAdvertisingId;
        this.mSdkVersion = builder.mSdkVersion;
        this.mLongitude = builder.mLongitude;
        this.mLatitude = builder.mLatitude;
        this.mDeviceTilt = builder.mDeviceTilt;
        this.mUseLocalMraidBridge = builder.mUseLocalMraidBridge;
        this.mVelnezaUserId = builder.mVelnezaUserId;
    }

    /**
     * Builds a map of InfoRequest parameters to be used for outgoing ad requests.
     *
     * @return The parameters as key-value pairs.
     */
    public Map<String, String> toParametersMap() {

        // is_mraid, publisher_velneza_uuid, is_rewarded and device_os_version are put without a
        // null check. setIsMraid and setIsRewarded must not be given null, or toString() throws
        // here.
        HashMap<String, String> params = new HashMap<>();

        // Present unless setAdType(null) was called, since the builder defaults to AdType.UNKNOWN.
        if (mAdType != null) {
            params.put("ad_type", mAdType.toJavascriptString());
        }
        // The placement name is sent under the key sub_id.
        if (mPlacementName != null) {
            params.put("sub_id", mPlacementName);
        }
        params.put("is_mraid", mIsMraid.toString());
        params.put("publisher_velneza_uuid", mPublisherVelneZaId);

        params.put("is_rewarded", mIsRewarded.toString());
        params.put("device_os_version", mDeviceOsVersion);
        // Both coordinates are sent only when both are non-zero. For example latitude 0.0 with
        // longitude 12.5 sends neither, while latitude 48.1 with longitude 11.6 sends both;
        // without setLocation both stay 0 and are left out.
        if (mLongitude != 0 && mLatitude != 0) {
            params.put("longitude", mLongitude.toString());
            params.put("latitude", mLatitude.toString());
        }

        // Present unless setDevice(null) was called, since the builder defaults to
        // DeviceInfo.UNKNOWN.
        if (mDevice != null) {
            params.put("device_platform", mDevice.toJavascriptString());
        }
        if (mConnectionType != null) {
            params.put("connection_type", mConnectionType.toJavascriptString());
        }
        if (mDeviceScreenSize != null) {
            params.put("device_screen_size", mDeviceScreenSize.toJavascriptString());
        }
        if (mBannerLocation != null) {
            params.put("banner_location", mBannerLocation.toJavascriptString());
        }
        if (mAdUnitId != null) {
            params.put("ad_unit_id", mAdUnitId);
        }
        if (mDeviceBrand != null) {
            params.put("device_brand", mDeviceBrand);
        }
        if (mDeviceModel != null) {
            params.put("device_model", mDeviceModel);
        }
        if (mIDFA != null) {
            params.put("idfa", mIDFA);
        }
        // The advertising id takes precedence. user_velneza_uuid is sent only when no advertising
        // id is set.
        if (mGoogleAdvertisingId != null) {
            params.put("google_advertising_id", mGoogleAdvertisingId);
        } else if (mVelnezaUserId != null) {
            params.put("user_velneza_uuid", mVelnezaUserId);
        }

        // The builder defaults this to "", so sdk_version is sent empty unless set.
        if (mSdkVersion != null) {
            params.put("sdk_version", mSdkVersion);
        }

        // Defaults to DeviceTilt.UNKNOWN, so device_tilt is present unless set to null.
        if (mDeviceTilt != null) {
            params.put("device_tilt", mDeviceTilt.toJavascriptString());
        }

        // Only true sends the flag; false and null both leave local_mraid_bridge out.
        if (mUseLocalMraidBridge != null && mUseLocalMraidBridge) {
            params.put("local_mraid_bridge", "true");
        }

        // The returned HashMap has no fixed key order.
        return params;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public DeviceInfo getDevice() {
        return mDevice;
    }

    /**
     * Each setter stores one value and returns this for chaining. Defaults: ad type and device
     * UNKNOWN, MRAID true, rewarded false, publisher id and SDK version empty, coordinates 0, tilt
     * UNKNOWN, local bridge false; all other fields start null.
     */
    public static class Builder {

        @NonNull
        private AdType mAdType = AdType.UNKNOWN;

        @Nullable
        String mPlacementName;

        @Nullable
        private String mAdUnitId;

        private Boolean mIsMraid = true;

        @Nullable
        private BannerLocation mBannerLocation;

        @NonNull
        private String mPublisherVelneZaId = "";

        private Boolean mIsRewarded = false;

        @Nullable
        private String mDeviceBrand;

        @Nullable
        private String mDeviceModel;

        @Nullable
        private DeviceScreenSize mDeviceScreenSize;

        @NonNull
        private DeviceInfo mDevice = DeviceInfo.UNKNOWN;

        @Nullable
        private String mDeviceOsVersion;

        @Nullable
        private ConnectionType mConnectionType;

        @Nullable
        private String mIDFA;

        @Nullable
        private String mGoogleAdvertisingId;

        @NonNull
        private String mSdkVersion = "";

        /**
         * Primitive, so 0.0 until setLocation gets a non-null Location; toParametersMap treats 0
         * as no location.
         */
        private double mLongitude;
        private double mLatitude;

        private DeviceTilt mDeviceTilt = DeviceTilt.UNKNOWN;

        private Boolean mUseLocalMraidBridge = false;

        @Nullable
        private String mVelnezaUserId;

        public Builder setAdType(AdType adType) {
            this.mAdType = adType;
            return this;
        }

        public Builder setPlacementName(String placementName) {
            this.mPlacementName = placementName;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.mAdUnitId = adUnitId;
            return this;
        }

        public Builder setIsMraid(Boolean isMraid) {
            this.mIsMraid = isMraid;
            return this;
        }

        public Builder setBannerLocation(BannerLocation bannerLocation) {
            this.mBannerLocation = bannerLocation;
            return this;
        }

        public Builder setPublisherVelneZaId(String publisherVelneZaId) {
            this.mPublisherVelneZaId = publisherVelneZaId;
            return this;
        }

        public Builder setIsRewarded(Boolean isRewarded) {
            this.mIsRewarded = isRewarded;
            return this;
        }

        public Builder setDeviceBrand(@Nullable String deviceBrand) {
            this.mDeviceBrand = deviceBrand;
            return this;
        }

        public Builder setDeviceModel(@Nullable String deviceModel) {
            this.mDeviceModel = deviceModel;
            return this;
        }

        public Builder setDeviceScreenSize(@Nullable DeviceScreenSize deviceScreenSize) {
            this.mDeviceScreenSize = deviceScreenSize;
            return this;
        }

        public Builder setDevice(@NonNull DeviceInfo device) {
            this.mDevice = device;
            return this;
        }

        public Builder setDeviceOsVersion(@Nullable String deviceOsVersion) {
            this.mDeviceOsVersion = deviceOsVersion;
            return this;
        }

        public Builder setConnectionType(@Nullable ConnectionType connetionType) {
            this.mConnectionType = connetionType;
            return this;
        }

        public Builder setIDFA(@Nullable String IDFA) {
            this.mIDFA = IDFA;
            return this;
        }

        /**
         * When set, this id is sent and the Velneza user id is left out.
         */
        public Builder setGoogleAdvertisingId(@Nullable String googleAdvertisingId) {
            this.mGoogleAdvertisingId = googleAdvertisingId;
            return this;
        }

        public Builder setSdkVersion(@NonNull String sdkVersion) {
            this.mSdkVersion = sdkVersion;
            return this;
        }

        public Builder setDeviceTilt(DeviceTilt deviceTilt) {
            this.mDeviceTilt = deviceTilt;
            return this;
        }

        /**
         * A null location leaves any earlier coordinates in place rather than clearing them.
         */
        public Builder setLocation(@Nullable Location location) {
            if (location != null) {
                this.mLatitude = location.getLatitude();
                this.mLongitude = location.getLongitude();
            }
            return this;
        }

        public Builder useLocalMraidBridge(Boolean mraidBridge) {
            this.mUseLocalMraidBridge = mraidBridge;
            return this;
        }

        /**
         * Sent as user_velneza_uuid only when no Google advertising id is set.
         */
        public Builder setVelnezaUserId(String velnezaUserId) {
            this.mVelnezaUserId = velnezaUserId;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new InfoRequest from the builder's
         * current values.
         */
        public InfoRequest build() {
            return new InfoRequest(this);
        }
    }
}
