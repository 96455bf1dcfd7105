/*
 * Shows an MPU video ad inside a scrolling layout and starts, pauses or resumes playback as the
 * view moves fully into or out of the root view's height. show asks VideoAd whether an ad is
 * ready; if not, it schedules a retry every 500 ms, and once ready it loads the cached HTML, marks
 * the ad RUNNING and caches the next one. When VelneZa.checkWithCalled() is true, the view
 * registers itself as its own ad, attach-state and scroll listener, so onAdLoaded, visibility
 * changes and onScrollChanged drive playback. The flags mIsVideoReadyToPlay and mIsVideoEnd decide
 * whether any of those callbacks may touch playback.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

/**
 * View class for MPU video ads
 */
public class MpuVideoView extends VideoAdView implements VideoAdView.VideoListener,
        View.OnAttachStateChangeListener, ViewTreeObserver.OnScrollChangedListener {

    /**
     * Retry delay in milliseconds; with the 120-retry cap, show keeps retrying for at most 120 ×
     * 500 = 60000 ms.
     */
    private final int RETRY_TO_SHOW_MPU_VIDEO_DELAY = 500;
    private final int MAX_RETRY_TO_SHOW_MPU_VIDEO = 120;
    /**
     * This class only ever increments it, so the cap is shared by all show calls on this view, not
     * applied per call.
     */
    private int retryShowVideoCounter = 0;
    /**
     * Set by onEndVideo and cleared by onReplayVideoPress; while true, scrolling never starts or
     * resumes playback.
     */
    private Boolean mIsVideoEnd = false;
    /**
     * Becomes true only once show found a ready ad and loaded its HTML; until then visibility and
     * scroll changes do nothing.
     */
    private Boolean mIsVideoReadyToPlay = false;
    private VideoAd mVideoAd;
    private Handler retryToShowHandler = null;
    private Runnable retryToShowRunableTask = null;

    MpuVideoView(final Context context, final AttributeSet attrs,
                 final AdType adType, final String placementName) {

        super(context, attrs, adType, placementName, false);

        // Without this, the view gets none of its own load, attach or scroll callbacks and never
        // starts playback by itself.
        if (VelneZa.checkWithCalled()) {
            addViewListeners();
        }
    }

    public MpuVideoView(final Context context) {
        this(context, null, AdType.VIDEO_MPU, null);
    }

    public MpuVideoView(final Context context, final String placement) {
        this(context, null, AdType.VIDEO_MPU, placement);
    }

    public MpuVideoView(final Context context, final AttributeSet attrs) {
        // The placement name is read from the XML attributes.
        this(context, attrs, AdType.VIDEO_MPU, retrievePlacementName(context, attrs));
    }

    /**
     * The view listens to itself. removeViewListeners undoes only the scroll registration, which a
     * detach drops and the next attach makes again.
     */
    private void addViewListeners() {
        addAdViewListener(this);
        addOnAttachStateChangeListener(this);
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    private void removeViewListeners() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    @Override
    protected void setupWebView(final Context context, final AttributeSet attrs) {
        super.setupWebView(context, attrs);
        getWebView().setVerticalScrollBarEnabled(false);
        getWebView().setHorizontalScrollBarEnabled(false);
        getWebView().setScrollContainer(false);
        // Returning true for ACTION_MOVE consumes drags so the ad content can't be scrolled, while
        // taps and other actions still reach the WebView.
        getWebView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }


    /**
     * Add new listener to receive AdView events
     *
     * @param listener VelneZaAdViewListener for events listening
     */
    public void addListener(final VelneZaAdViewListener listener) {
        super.addAdViewListener(listener);
    }


    /**
     * Remove callback listener from list
     *
     * @param listener VelneZaAdViewListener for events listening
     */
    public void removeListener(final VelneZaAdViewListener listener) {
        super.removeAdViewListener(listener);
    }

    public Boolean show() {
        return show(null, null);
    }

    /**
     * platform and adUnitId are only passed on to retries; readiness depends on ad type, placement
     * and rewarded flag.
     */
    protected Boolean show(DeviceInfo platform, String adUnitId) {
        final Boolean[] result = {true};
        if (!isReady(platform, adUnitId)) {
            AgLog.w(getmAdType().name() + " triggered before being ready");
            retryToShowVideo(platform, adUnitId);
            result[0] = false;
        } else {
            AgLog.i("Triggering " + getmAdType().name() + " presentation");
            // The VideoAd looked up for this type and placement supplies the cached HTML shown
            // next.
            mVideoAd = VideoAd.getVideoAdInstance(null, null, getmAdType(), getPlacementName(), false);
            setContent(mVideoAd.mCachedHtml);
            mIsVideoReadyToPlay = true;
            synchronized (mVideoAd) {
                mVideoAd.mState = VideoAd.State.RUNNING;
            }
            // Requests the next MPU video for the same placement and rewarded flag, after the
            // current one has been taken.
            VideoAd.cache(AdType.VIDEO_MPU, getIsRewarded(), getPlacementName());
        }
        return result[0];
    }

    private void retryToShowVideo(final DeviceInfo platform, final String adUnitId) {
        // Once 120 retries have been scheduled, a not-ready show only logs and returns false.
        if (retryShowVideoCounter < MAX_RETRY_TO_SHOW_MPU_VIDEO) {
            // One retry chain at a time: a new show replaces the pending retry.
            if (retryToShowHandler != null && retryToShowRunableTask != null) {
                retryToShowHandler.removeCallbacks(retryToShowRunableTask);
            }
            retryToShowRunableTask = new Runnable() {
                @Override
                public void run() {
                    show(platform, adUnitId);
                }
            };
            // A Handler made here binds to the calling thread's looper, so the retried show runs
            // on that thread.
            retryToShowHandler = new Handler();
            retryToShowHandler.postDelayed(retryToShowRunableTask, RETRY_TO_SHOW_MPU_VIDEO_DELAY);
            retryShowVideoCounter++;
        }
    }

    private Boolean isReady(final DeviceInfo platform, final String adUnitId) {
        AgLog.d(getmAdType() + " " + getPlacementName() + " " + getIsRewarded());
        return VideoAd.isReady(getmAdType(), getPlacementName(), getIsRewarded());
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mVideoAd != null) {
            mVideoAd.mListeners.clear();
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visible to the user means both fully within the root view's height and this view's own
        // visibility being VISIBLE.
        final Boolean isVisibleToUser = (isViewVisible() && visibility == VISIBLE);

        // Only pauses or resumes a video that was shown, has begun playing and hasn't ended;
        // starting is left to onAdLoaded and onScrollChanged.
        if (!mIsVideoReadyToPlay || mIsVideoEnd || !isWasStartPlaying()) {
            return;
        }

        if (isVisibleToUser) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    @Override
    public void onAdLoaded(final AdView banner) {
        // Starts playback only if the page loads while the view is on screen and show already
        // marked it ready; otherwise a later scroll starts it.
        if (isViewVisible() && !isWasStartPlaying() && mIsVideoReadyToPlay) {
            synchronized (this) {
                startPlayback();
            }
        }


        final WebView webView = getWebView();
        // The background changes only on a WebView in a view hierarchy: transparent once loaded,
        // black on failure.
        if (webView != null && webView.getParent() != null) {
            webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
        }
    }

    @Override
    public void onAdFailed(final AdView adView, final ErrorCode errorCode) {
        final WebView webView = getWebView();
        if (webView != null && webView.getParent() != null) {
            webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Black));
        }
    }

    @Override
    public void onAdClicked(final AdView adView) {
    }

    @Override
    public void onAdClose(final AdView adView) {
    }

    @Override
    public void onEndVideo(final VideoAdView view) {
        synchronized (mIsVideoEnd) {
            mIsVideoEnd = true;
        }
    }

    @Override
    public void onReplayVideoPress(final VideoAdView view) {
        synchronized (mIsVideoEnd) {
            mIsVideoEnd = false;
        }
    }

    @Override
    public void onViewAttachedToWindow(final View view) {
        super.onAttachedToWindow();
        // Listens to this window's scrolls, once.
        removeViewListeners();
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(final View view) {
        super.onDetachedFromWindow();
        // Besides the scroll listener, a pending retry is cancelled so no show runs while
        // detached; the retry counter is kept.
        removeViewListeners();

        if (retryToShowHandler != null && retryToShowRunableTask != null) {
            retryToShowHandler.removeCallbacks(retryToShowRunableTask);
        }
    }

    @Override
    public void onScrollChanged() {
        final Boolean isVisibleToUser = isViewVisible();

        // For example, scrolling the view fully into sight before the video ends starts it the
        // first time and resumes it afterwards; scrolling part of it out pauses it if it had
        // started.
        if (mIsVideoReadyToPlay) {
            if (isVisibleToUser && !mIsVideoEnd) {
                if (!isWasStartPlaying()) {
                    synchronized (this) {
                        startPlayback();
                    }
                } else {
                    resumePlayback();
                }
            } else if (isWasStartPlaying()) {
                pausePlayback();
            }
        }
    }

    /**
     * For a root height of 1920 and a view height of 250, the view counts as visible when its top
     * lies between y 0 and 1670 in the window, so its whole height fits; horizontal position is
     * not checked.
     */
    private boolean isViewVisible() {
        final int[] location = new int[2];
        getLocationInWindow(location);

        final int y = location[1];
        AgLog.d("onGlobalLayout getMeasuredHeight= " + getMeasuredHeight() + " viewYLocationInWindow= " + y +
                " getRootView().getMeasuredHeight()= " + getRootView().getMeasuredHeight()
                + " " + (getRootView().getMeasuredWidth())
        );

        return (y >= 0 && y <= (getRootView().getMeasuredHeight() - getMeasuredHeight()));
    }
}
