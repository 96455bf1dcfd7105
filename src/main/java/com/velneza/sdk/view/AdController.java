/*
 * Builds each ad request from the SDK-wide device data plus this controller's type, placement,
 * platform, unit id and rewarded flag, and sends it through a new service from ApiFactory. A
 * decoded response body becomes the current ad, while a failure leaves the previous ad in place.
 * Results go to one listener, which may be null. Refreshing is a runnable on a main-looper handler
 * that reposts itself: startRefresh starts it, and stopRefresh and shutdown remove it. expand
 * shows the stored HTML in an InterstitialActivity.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.mraid.MraidException;
import com.velneza.sdk.rest.AdApiServiceSimple;
import com.velneza.sdk.rest.ApiFactory;
import com.velneza.sdk.rest.InfoRequest;
import com.velneza.sdk.utils.Connectivity;
import com.velneza.sdk.utils.LocationManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Requests ads of one type and placement from the ad server, keeps the last one, and asks for a
 * new one every REFRESH_PERIOD ms while refresh is on. It may be built on any thread, so its
 * handler runs on the main looper.
 */
public class AdController {

    /**
     * Both callbacks pass the controller itself, so one listener can serve several controllers;
     * loadingTime is the time in ms from sending the request to its response.
     */
    public interface Listener {
        void onAdLoadingComplete(AdController sender, String html, Map<String, Object> headersMap, long loadingTime);

        void onAdLoadingFailed(AdController sender, ErrorCode errorCode);
    }

    /**
     * 30000 ms; the first timed request comes one period after startRefresh, not at once.
     */
    static final long REFRESH_PERIOD = 30 * 1000;

    private final Context mContext;
    private final AdType mAdType;
    private final String mPlacementName;
    @Nullable private DeviceInfo mPlatform;
    @Nullable private String mAdUnitId;
    private Boolean mIsRewarded;
    @Nullable private Listener mListener;
    @Nullable private String mHtml;

    /**
     * Bound to the main looper so postDelayed works even when the controller is built on a thread
     * without a looper, and timed requests always start on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRefreshing = false;
    /**
     * Requests first and then reposts itself, so requests go on every REFRESH_PERIOD until
     * stopRefresh removes the pending post.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestAd();
            mHandler.postDelayed(this, REFRESH_PERIOD);
        }
    };

    AdController(AdType adType, String placementName, @Nullable DeviceInfo platform, @Nullable String adUnitId,
                 Context context, Boolean isRewarded) {
        mAdType = adType;
        mPlacementName = placementName;
        mPlatform = platform;
        mAdUnitId = adUnitId;
        mContext = context;
        mIsRewarded = isRewarded;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Every field is read anew on each call, so setters affect the next request.
     * Connectivity.getInstance throws IllegalStateException if its with() has not run. A set
     * mPlatform replaces the device's own platform in the request.
     */
    public void requestAd() {
        VelneZa velneZa = VelneZa.getInstance();
        InfoRequest request = new InfoRequest.Builder()
                .setAdType(mAdType)
                .setPlacementName(mPlacementName)
                .setAdUnitId(mAdUnitId)
                .setIsRewarded(mIsRewarded)
                .setPublisherVelneZaId(velneZa.getPublisherId())
                .setDeviceBrand(velneZa.getDeviceBrand())
                .setDeviceModel(velneZa.getDeviceModel())
                .setDeviceScreenSize(velneZa.getDeviceScreenSize())
                .setDevice(mPlatform != null ? mPlatform : velneZa.getDeviceInfo())
                .setDeviceOsVersion(velneZa.getOsVersion())
                .setConnectionType(Connectivity.getInstance().getConnectionType())
                .setGoogleAdvertisingId(velneZa.getGoogleAdvertisingId())
                .setSdkVersion(VelneZa.getSdkVersion())
                .setDeviceTilt(getDeviceTilt())
                .setLocation(LocationManager.getInstance().getLastLocation())
                .setVelnezaUserId(velneZa.getInstallationUuid())
                .build();

        // Taken just before sending; a request sent at 1000 whose response arrives at 1450 reports
        // a loadingTime of 450 ms.
        final long startTime = System.currentTimeMillis();
        AdApiServiceSimple api = ApiFactory.getInstance().createAdApiService();
        api.matchAd(request.toParametersMap(), new AdApiServiceSimple.MatchAdListener() {
            @Override
            public void onResponse(@Nullable byte[] body, Map<String, Object> headers) {
                try {
                    // The decoded body replaces the stored ad before the listener is told, so
                    // isReady is already true inside onAdLoadingComplete.
                    mHtml = new String(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // A decoding failure goes through the same failure path as a server error,
                    // reported as RESPONSE_READ_ERROR.
                    onFailure(ErrorCode.RESPONSE_READ_ERROR);
                    return;
                }
                if (mListener != null) {
                    mListener.onAdLoadingComplete(AdController.this, mHtml, headers,
                            System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onFailure(ErrorCode errorCode) {
                AgLog.d("Ad request for " + mAdType + " failed: " + errorCode);
                // Checked when the response arrives, since shutdown may have cleared the listener
                // while the request was in flight.
                if (mListener != null) {
                    mListener.onAdLoadingFailed(AdController.this, errorCode);
                }
            }
        });
    }

    private DeviceTilt getDeviceTilt() {
        // Any configuration orientation other than portrait or landscape is sent as UNKNOWN.
        switch (mContext.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return DeviceTilt.PORTRAIT;
            case Configuration.ORIENTATION_LANDSCAPE:
                return DeviceTilt.LANDSCAPE;
            default:
                return DeviceTilt.UNKNOWN;
        }
    }

    /**
     * True once any response has been decoded, and it stays true after later failures, since only
     * onResponse assigns mHtml.
     */
    public Boolean isReady() {
        return mHtml != null;
    }

    /**
     * Shows the last ad full screen in an InterstitialActivity.
     */
    public void expand(Map<String, String> properties) throws MraidException {
        if (mHtml == null) {
            throw new MraidException("No ad loaded to expand");
        }
        Intent intent = new Intent(mContext, InterstitialActivity.class)
                .putExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT, mHtml)
                .putExtra(InterstitialActivity.INTENT_PARAM_REWARDED, mIsRewarded)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void startRefresh() {
        // The flag keeps repeated calls from posting the runnable more than once.
        if (!mRefreshing) {
            mRefreshing = true;
            mHandler.postDelayed(mRefreshRunnable, REFRESH_PERIOD);
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * Requests right away without touching the schedule, so the next timed request still comes at
     * its planned time.
     */
    public void forceRefresh() {
        requestAd();
    }

    @Nullable
    public DeviceInfo getPlatform() {
        return mPlatform;
    }

    /**
     * These setters take effect on the next requestAd, and a request already sent is not affected.
     */
    public void setPlatform(@Nullable DeviceInfo platform) {
        mPlatform = platform;
    }

    @Nullable
    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(@Nullable String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setIsRewarded(Boolean isRewarded) {
        mIsRewarded = isRewarded;
    }

    /**
     * Stops refreshing and drops the listener, so results of requests still in flight are not
     * delivered; the stored HTML is kept.
     */
    public void shutdown() {
        stopRefresh();
        mListener = null;
    }
}
