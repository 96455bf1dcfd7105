/*
 * Shows a cached video icon ad in a fixed WebView and refreshes it on a timer, on a click, or when
 * the full-screen player closes. show loads the cached HTML of the VideoAd instance and keeps the
 * device, ad unit and debug values for maximizeIconeVideo, which opens VideoAdActivity with this
 * view as its listener. checkIconRunnableCode runs on checkIconHandler in two phases: it first
 * caches new content and then, 15 seconds later, shows it. Attach and detach restart and stop that
 * cycle, and destroy ends it.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

public class IconVideoView extends AdView implements VideoAdView.VideoListener, View.OnAttachStateChangeListener{
    private static final int CHECK_ICON_VIDEO_PERIOD = 30 * 60 * 1000; //30 minute
    private static final int DELAY_SHOW_ICON_VIDEO_PERIOD = 15 * 1000; //15 sec
    private VideoAd mVideoAd;
    private DeviceInfo device =null;
    private String mAdUnitId = null;
    private Boolean mEnableDebug = null;
    /**
     * Phase flag for the refresh runnable. False means the next run caches new content; true means
     * the next run finishes the period.
     */
    private Boolean isIconeVideoRefreshInLastPeriod = false;
    /**
     * Set when the runnable itself cached content, so that the following run shows it. A refresh
     * from replaceVideoIcon leaves it false.
     */
    private Boolean needToShowIconeVideoAfterCachPeriod = false;

    Handler checkIconHandler = new Handler();
    /**
     * Periodically caches a new ICON video content,
     * then shows the new content after a short delay.
     * */
    private Runnable checkIconRunnableCode = new Runnable() {
        @Override
        public void run() {
            if (isIconeVideoRefreshInLastPeriod == false){
                if (mVideoAd != null) {
                    // The state is changed under the ad's own lock before cache is called, the
                    // same order maximizeIconeVideo uses.
                    synchronized (mVideoAd) {
                        mVideoAd.mState = VideoAd.State.RUNNING;
                    }
                    VideoAd.cache(AdType.VIDEO_ICON, getIsRewarded(), getPlacementName());
                    // Runs again after 15 s to show what was just cached, instead of waiting the
                    // full period.
                    checkIconHandler.postDelayed(checkIconRunnableCode, DELAY_SHOW_ICON_VIDEO_PERIOD);
                    needToShowIconeVideoAfterCachPeriod = true;
                    isIconeVideoRefreshInLastPeriod = true;
                } else {
                    // Nothing was shown yet, so there is no content to refresh: look again later.
                    checkIconHandler.postDelayed(checkIconRunnableCode, CHECK_ICON_VIDEO_PERIOD);
                }
            }else{
                // Example: if a click called replaceVideoIcon at minute 10, this flag is already
                // false when the runnable fires at minute 30. That run shows nothing, reschedules
                // and clears both flags, so one caching round is skipped.
                if (needToShowIconeVideoAfterCachPeriod)
                    show();//show new content after X sec of new caching
                checkIconHandler.postDelayed(checkIconRunnableCode, CHECK_ICON_VIDEO_PERIOD); //schedule the next refresh of ICON content
                needToShowIconeVideoAfterCachPeriod = false;
                isIconeVideoRefreshInLastPeriod = false;
            }
        }
    };

    /**
     * Guards maximizeIconeVideo so repeated taps open the player once. replaceVideoIcon clears it
     * after a click or a close.
     */
    private Boolean maximizeClicked = false;

    private IconVideoView(Context context, AttributeSet attrs, AdType adType, String placementName) {
        super(context, attrs, adType, placementName, false);

        initializeView();
    }

    public IconVideoView(Context context) {
        this(context, null, AdType.VIDEO_ICON , null);
    }

    public IconVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, AdType.VIDEO_ICON, retrievePlacementName(context, attrs));
    }

    public IconVideoView(Context context, String placementName) {
        this(context, null, AdType.VIDEO_ICON, placementName);
    }

    private void initializeView() {
        addViewListeners();
        setBackgroundColor(Color.TRANSPARENT);
        // The first refresh comes 30 min on, not right away; each attach counts them anew.
        checkIconHandler.postDelayed(checkIconRunnableCode, CHECK_ICON_VIDEO_PERIOD);
    }

    private void addViewListeners() {
            // The view listens to its own ad events, so clicks and closes reach replaceVideoIcon.
            addAdViewListener(this);
            addOnAttachStateChangeListener(this);
    }

    private void removeViewListeners() {
        removeAdViewListener(this);
    }

    @Override
    protected void setupWebView(Context context, AttributeSet attrs) {
        super.setupWebView(context, attrs);
        this.getWebView().setVerticalScrollBarEnabled(false);
        this.getWebView().setHorizontalScrollBarEnabled(false);
        this.getWebView().setScrollContainer(false);
        this.getWebView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    public void addListener(VelneZaAdViewListener listener) {
        super.addAdViewListener(listener);
    }

    public void removeListener(VelneZaAdViewListener listener) {
        super.removeAdViewListener(listener);
    }

    public Boolean show() {
        return this.show(null, null, false);
    }


    /**
     * The arguments are stored even when the ad is not ready, so a later maximize uses the values
     * from the latest call.
     */
    protected Boolean show(DeviceInfo deviceInfo, String adUnitId, Boolean enableDebugging) {
        device = deviceInfo;
        mAdUnitId = adUnitId;
        mEnableDebug = enableDebugging;

        if (this.isReady(deviceInfo, adUnitId) == false) {
            AgLog.w(this.getmAdType().name() + " triggered before being ready");
            return false;
        } else {
            AgLog.i("Triggering " + this.getmAdType().name() + " presentation");
            // Its cached HTML becomes the page content.
            mVideoAd = VideoAd.getVideoAdInstance(null, null, this.getmAdType(), this.getPlacementName(), false);
            setContent(mVideoAd.mCachedHtml);
            return true;
        }
    }

    private void setContent(String html) {
        // With the app's assets folder as the base URL, relative references in the HTML resolve to
        // bundled files.
        getWebView().loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    @Override
    public Boolean isReady() {
        return this.isReady(null, null);
    }

    /**
     * deviceInfo and adUnitId are not used. Readiness depends only on the ad type, the placement
     * and the rewarded flag as seen by VideoAd.
     */
    private Boolean isReady(DeviceInfo deviceInfo, String adUnitId) {
        return (VideoAd.isReady(this.getmAdType(), this.getPlacementName(), this.getIsRewarded()));
    }

    @Override
    public void destroy() {

        super.destroy();
        // With the pending runnable removed, no refresh runs after destroy.
        checkIconHandler.removeCallbacks(checkIconRunnableCode);

        if (mVideoAd != null) {
            // Clears every listener of mVideoAd, not only this view.
            mVideoAd.mListeners.clear();
        }
    }

    @Override
    public void onAdLoaded(AdView adView) {
        // Tells the page through mMraidBridge that the icon is ready, then recolours the WebView.
        this.mMraidBridge.notifyIconReady();
        WebView webView = this.getWebView();
        if ((webView != null) && (webView.getParent() != null)) {
            webView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.Transparent));
        }
    }

    @Override
    public void onAdFailed(AdView adView, ErrorCode errorCode) {
        WebView webView = this.getWebView();

        if ((webView != null) && (webView.getParent() != null)) {
            webView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.Black));
        }
    }

    @Override
    public void onAdClicked(AdView adView) {
        replaceVideoIcon();
    }

    @Override
    public void onAdClose(AdView adView) {
        replaceVideoIcon();
    }

    @Override
    public void onEndVideo(VideoAdView adView) {
        // replaceVideo checked on onAdClose() event
    }

    @Override
    public void onReplayVideoPress(VideoAdView adView) {
        // do nothing on VIDEO icon
    }

    /**
     * Marking the period as refreshed makes the next timer run skip caching. show then reloads the
     * cached content, and the maximize guard is reset.
     */
    private void replaceVideoIcon() {
        isIconeVideoRefreshInLastPeriod = true;
        show();
        maximizeClicked = false;
    }

    @Override
    protected void maximizeIconeVideo() {
        if (maximizeClicked == false) {
            synchronized (maximizeClicked) {
                maximizeClicked = true;
            }
            if (mVideoAd != null) {
                // This view is registered under mVideoAd.mKey before the activity starts, so the
                // player's events for that key can be passed to it.
                VideoAdActivity.setListener(mVideoAd.mKey, this);
                VideoAdActivity.show(mContext, mVideoAd.mCachedHtml, device, mAdUnitId, mVideoAd.mVideoFileTilt, mVideoAd.mForceOrientation, mVideoAd.mKey, mEnableDebug);

                if (mIconViewListener != null) {
                    mIconViewListener.onIconViewClick();
                }

                synchronized (mVideoAd) {
                    mVideoAd.mState = VideoAd.State.RUNNING; //to force re catching the next video on Icon
                }
                // Caches the next icon video while the player is open, so a later show can load
                // fresh content.
                VideoAd.cache(AdType.VIDEO_ICON, getIsRewarded(), getPlacementName());
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Starts the refresh cycle again after a detach stopped it.
        checkIconHandler.removeCallbacks(checkIconRunnableCode);
        checkIconHandler.postDelayed(checkIconRunnableCode, CHECK_ICON_VIDEO_PERIOD);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // A detach stops the refresh cycle, and onViewAttachedToWindow posts it again with a full
        // 30-minute delay.
        checkIconHandler.removeCallbacks(checkIconRunnableCode);
    }


}
