/*
 * Hosts an HTML ad in a WebView inside a FrameLayout, with a native close button on top, and links
 * the page to native code through an MRAID bridge. displayAd asks AdManager for an ad, keeps the
 * controller it returns and gets onAdLoadingComplete back, which loads the HTML. The
 * WebViewClient's onPageFinished then times the render, sends mute state, platform and screen
 * metrics to the page, and tells listeners onAdLoaded. mraid: URLs from the page go to the bridge,
 * whose listener callbacks drive close, open, expand, mute and the video hooks that subclasses
 * override. Window visibility, screen-off and user-present broadcasts, and public setters start
 * and stop the controller's auto refresh, and destroy releases the controller and WebView.
 */
package com.velneza.sdk.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velneza.sdk.Listeners.IconViewListener;
import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.mraid.MraidBridge;
import com.velneza.sdk.mraid.MraidException;
import com.velneza.sdk.mraid.MraidScreenMetrics;
import com.velneza.sdk.rewarded.RewardedManager;
import com.velneza.sdk.utils.AdManager;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract because the video hooks (endVideo, closeVideo, maximizeVideo and the like) only log or
 * do nothing here and are filled in by subclasses. It implements AdController.Listener so the
 * controller adopted in displayAd can report load results back to it.
 */
abstract public class AdView extends FrameLayout implements AdController.Listener {

    /**
     * Null until a displayAd callback delivers a controller. Every use checks for null first, so
     * refresh and setter calls made before then only update local fields or are dropped.
     */
    @Nullable
    private AdController mAdController;

    /**
     * Built in the constructor on mWebView, so it exists before any page is loaded or any metrics
     * are sent.
     */
    public MraidBridge mMraidBridge;
    private String mAdUnitId;

    private MraidScreenMetrics mScreenMetrics;

    private Button mCloseButton;

    /**
     * Milliseconds from the start stamp set in onAdLoadingComplete to onPageFinished. For example,
     * a start of 1000 and a finish of 1350 give 350.
     */
    private long mRecentRenderingTime;                  // ms
    private long mLastRenderingStartTime;               // ms
    /**
     * The loading time reported by AdManager; onAdLoadingFailed resets it to 0.
     */
    private long mRecentLoadingTime;                    // ms

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            AgLog.d("Error loading ad: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        // Always returns true through handleShouldOverrideUrl, so the WebView itself never
        // navigates away from the ad.
        @Override
        public boolean shouldOverrideUrlLoading(
                @NonNull final WebView view, @NonNull final String url) {

            return handleShouldOverrideUrl(url);
        }

        // Each time this fires, handlePageFinished runs again, and listeners hear onAdLoaded
        // again.
        @Override
        public void onPageFinished(
                @NonNull final WebView view, @NonNull final String url) {
            AgLog.d("Finished loading ad from " + url);
            handlePageFinished();
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            AgLog.d("Starting loading ad from " + url);
            super.onPageStarted(view, url, favicon);
        }
    };
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    };
    // Copy-on-write: a listener may remove itself while the listeners are being told, as the video
    // pre-render does.
    protected List<VelneZaAdViewListener> mAdListeners = new CopyOnWriteArrayList<VelneZaAdViewListener>();
    protected final Context mContext;
    /**
     * Starts false and is changed only by the page through onUseCustomClose.
     */
    private Boolean mUseCustomClose;
    private final MraidBridge.MraidBridgeListener mMraidBridgeListener = new MraidBridge.MraidBridgeListener() {
        @Override
        public void onPageLoaded() {
        }

        // The button starts GONE, so a page reporting false here is what makes the native close
        // button appear. Nothing changes if the button is not built yet.
        @Override
        public void onUseCustomClose(boolean isCustomClose) {
            mUseCustomClose = isCustomClose;
            if (mCloseButton != null) {
                int visible = (isCustomClose) ? View.GONE : View.VISIBLE;
                mCloseButton.setVisibility(visible);
            }
        }

        @Override
        public void onEndVideo(String originalArgumentString) {
            endVideo(originalArgumentString);
        }

        @Override
        public void onMuteVideo() {
            muteVideo();
        }

        @Override
        public void onUnmuteVideo() {
            unmuteVideo();
        }

        @Override
        public void onMaximizeVideo() {
            maximizeVideo();
        }

        @Override
        public void onMinimizeVideo() {
            minimizeVideo();
        }

        @Override
        public void onMaximizeIconeVideo() {
            maximizeIconeVideo();
        }

        @Override
        public void onResize(int width, int height, int offsetX, int offsetY)
                throws MraidException {
        }

        // The raw property map goes to the controller. The command is dropped if no ad has been
        // delivered yet.
        @Override
        public void onExpand(Map<String, String> properties)
                throws MraidException {
            if (mAdController != null) {
                mAdController.expand(properties);
            }
        }

        @Override
        public void onCollapse()
                throws MraidException {
        }

        // The subclass stops its video first, and then every listener hears onAdClose. Tapping the
        // native close button also lands here.
        @Override
        public void onClose() {
            closeVideo();
            for (VelneZaAdViewListener l : mAdListeners) {
                l.onAdClose(AdView.this);
            }
        }

        @Override
        public void onOpen(Uri url) {
            adOpenUri(url);
        }

        @Override
        public void onReplayVideoPress() {
            replayVideo();
        }

        @Override
        public void onPlayVideo(URI uri) {
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
        }

        @Override
        public boolean onJsAlert(@NonNull String message, @NonNull JsResult result) {
            return false;
        }

        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            return false;
        }
    };

    // Close button sizes in dp
    private static final Integer CLOSE_BUTTON_SIZE_PHONE = 25;
    /**
     * Both sizes are in dp and are turned into pixels in setupCloseButton.
     */
    private static final Integer CLOSE_BUTTON_SIZE_TABLET = 50;
    protected static final Integer TABLET_HEIGHT = 100;
    protected static final Integer PHONE_HEIGHT = 50;

    /**
     * A new receiver is made on every attach and unregistered on detach.
     */
    private BroadcastReceiver mScreenStateReceiver;
    private DeviceInfo mPlatform;
    private Boolean mIsRewarded;
    private AdType mAdType;
    private String mPlacementName;

    protected WebView mWebView;

    /**
     * Order matters: the WebView must exist before the bridge is built on it, and the bridge must
     * exist before the layout listener from notifySizeAsync can call notifySize. Any ad type other
     * than MPU is reported to the page as INTERSTITIAL.
     */
    public AdView(Context context, AttributeSet attrs, AdType adType, String placementName, Boolean isRewarded) {

        super(context, attrs);
        mContext = context;
        mUseCustomClose = false;
        mAdType = adType;
        mPlacementName = placementName;
        mIsRewarded = isRewarded;

        DisplayMetrics displayMetrics =
                mContext.getResources().getDisplayMetrics();
        mScreenMetrics = new MraidScreenMetrics(
                mContext, displayMetrics.density);

        setupWebView(context, attrs);
        setupCloseButton(context);
        mMraidBridge = new MraidBridge(mWebView, mMraidBridgeListener);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        notifySizeAsync();

        mMraidBridge.notifyPlacementType(adType == AdType.MPU ? AdType.MPU : AdType.INTERSTITIAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregisterBroadcastReceiver in onDetachedFromWindow, so each attach and
        // detach cycle registers exactly one receiver.
        registerBroadcastReceiverScreenState();
    }

    /**
     * Context.getDrawable(int) exists only from API 21, so older devices use the Resources call.
     * Subclasses may override this to supply their own image.
     */
    protected Drawable getCloseButtonDrawable(Context context){
        Drawable d;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            d =  context.getResources().getDrawable(R.drawable.ic_button_close);

        }else {
            d =  context.getDrawable(R.drawable.ic_button_close);
        }
        return d;
    }

    private int getCloseButtonSize() {
        return VelneZa.isTablet(mContext) ? CLOSE_BUTTON_SIZE_TABLET: CLOSE_BUTTON_SIZE_PHONE;
    }

    protected AdType getmAdType() {
        return mAdType;
    }

    protected void setupCloseButton(Context context) {

        // Converts dp to pixels and truncates. For example, 25 dp at density 2.0 gives a 50 px
        // square button.
        int btnSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getCloseButtonSize(), getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(btnSize, btnSize);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        // These margins are raw pixels, not dp.
        lp.setMargins(0, 5, 5, 0);

        mCloseButton = new Button(context);
        mCloseButton.setLayoutParams(lp);
        mCloseButton.setVisibility(View.GONE);

        // setBackground exists only from API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mCloseButton.setBackgroundDrawable(getCloseButtonDrawable(context));
        else
            mCloseButton.setBackground(getCloseButtonDrawable(context));

        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMraidBridgeListener.onClose();
            }
        });

        // Added after the WebView, so the FrameLayout draws it above the ad.
        addView(mCloseButton);

    }

    /**
     * The Boolean is unboxed, so a null argument throws.
     */
    protected void setCloseButtonShown(Boolean boolValue) {
        mCloseButton.setVisibility(boolValue ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(Context context, AttributeSet attrs) {
        mWebView = new AgWebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        addView(mWebView);
    }

    public long getRecentRenderingTime() {
        return mRecentRenderingTime;
    }

    public long getRecentLoadingTime() {
        return mRecentLoadingTime;
    }

    /**
     * Returns false until a controller exists.
     */
    public Boolean isReady() {
        return (mAdController != null) ? mAdController.isReady() : false;
    }

    protected WebView getWebView() {
        return mWebView;
    }

    protected Boolean isUseCustomClose() {
        return mUseCustomClose;
    }

    /**
     * Subclass hook that the bridge's end-video command calls with the page's argument string.
     */
    protected void endVideo(String endAction) {
        AgLog.e("End video called on base ad. Should be overridden in child class");
    }

    protected void closeVideo() {
        AgLog.e("Close video called on base ad. Should be overridden in child class");
    }

    /**
     * Set only on the pre-M path. It stays 0 otherwise, and unmuting then falls back to 70 % of
     * the maximum.
     */
    private int mVolumeBeforeMute = 0;

    private void muteVideo() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        // API 23 and later mute with ADJUST_MUTE. Older versions save the music stream volume and
        // then set that stream to 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            audioManager.adjustVolume(AudioManager.ADJUST_MUTE, 0);
        } else {
            mVolumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    private void unmuteVideo() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            audioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, 0);
        } else {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float percent = 0.7f;
            // For example, a maximum of 15 gives 10, because 10.5 is truncated.
            int seventyVolume = (int) (maxVolume * percent);
            // The volume from before the mute comes back; 70 % only when there was none.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mVolumeBeforeMute > 0 ? mVolumeBeforeMute : seventyVolume, 0);
        }
    }

    /**
     * Empty hooks that the bridge's video commands reach; subclasses override them.
     */
    protected void maximizeVideo() {

    }

    protected void minimizeVideo() {

    }

    protected void maximizeIconeVideo(){
    }

    protected void replayVideo() {

    }


    protected static final String QUERY_PARAM_RGUID = "rguid";
    protected static final String QUERY_PARAM_OFFER_ID = "offer_id";
    private static final String QUERY_PARAM_REWARDED = "is_rewarded";

    /**
     * When is_rewarded is "true" or "1", compared without case, a pending rewarded ad is recorded
     * with the rguid and offer_id before the URL opens. Either parameter may be null if the URL
     * lacks it. Listeners hear onAdClicked even when no activity could open the URL.
     */
    private void adOpenUri(Uri uri) {
        String strRewarded = uri.getQueryParameter(QUERY_PARAM_REWARDED);
        if (strRewarded != null && (strRewarded.compareToIgnoreCase("true") == 0 || strRewarded.compareToIgnoreCase("1") == 0)) {
            // Add pending ad
            String rguid = uri.getQueryParameter(QUERY_PARAM_RGUID);
            String offer_id = uri.getQueryParameter(QUERY_PARAM_OFFER_ID);
            RewardedManager mgr = RewardedManager.getInstance();
            mgr.addPendingAd(rguid, offer_id);
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed because mContext may not be an Activity, and starting an activity from another
        // context requires a new task.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            AgLog.e(String.format("Failed to open URL %s", uri), e);
        }

        for (VelneZaAdViewListener l : mAdListeners) {
            l.onAdClicked(this);
        }
    }

    /**
     * At construction the view has no size yet. Re-sending the metrics on every layout change
     * keeps the page's sizes current after the first layout and after any rotation or resize.
     */
    private void notifySizeAsync() {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTope, int oldRight, int oldBottom) {
                notifySize();
            }
        });
    }

    /**
     * All positions come from getLocationOnScreen in screen pixels. The root view gives the
     * container, this view the default ad position, and the WebView the current ad position.
     */
    protected void notifySize() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        mScreenMetrics.setScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);

        int[] location = new int[2];
        View rootView = getRootView();
        rootView.getLocationOnScreen(location);
        mScreenMetrics.setRootViewPosition(location[0], location[1],
                rootView.getWidth(), rootView.getHeight());

        getLocationOnScreen(location);
        mScreenMetrics.setDefaultAdPosition(location[0], location[1], getWidth(), getHeight());

        mWebView.getLocationOnScreen(location);
        mScreenMetrics.setCurrentAdPosition(location[0], location[1], mWebView.getWidth(), mWebView.getHeight());

        mMraidBridge.notifyScreenMetrics(mScreenMetrics);
    }

    protected void notifyScreenOrientationSide(String side) {
        mMraidBridge.notifyScreenOrientationSide(side);
    }


    private void registerBroadcastReceiverScreenState() {

        // Broadcasts are ignored while this view is GONE. User present (after unlock) restarts
        // refresh and screen off stops it.
        mScreenStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (AdView.this.getVisibility() == View.GONE)
                    return;
                if (intent != null) {
                    String action = intent.getAction();
                    if (mAdController != null) {
                        if (Intent.ACTION_USER_PRESENT.equals(action))
                            mAdController.startRefresh();
                        else if (Intent.ACTION_SCREEN_OFF.equals(action))
                            mAdController.stopRefresh();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mScreenStateReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        // Wrapped so that a receiver that was never registered, or was already unregistered,
        // cannot crash detach.
        try {
            mContext.unregisterReceiver(mScreenStateReceiver);
        } catch (Exception ex) {
            AgLog.d("Exception while unregistering broadcast receiver: " + ex.getMessage());
        }
    }

    // Only mraid: commands are handled; every URL load is blocked in the WebView
    boolean handleShouldOverrideUrl(@NonNull final String url) {
        AgLog.i(String.format("Handling WebView URL: %s", url));

        boolean retValue = true;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // Only the exact lowercase scheme "mraid" is dispatched. Other URLs are only logged, and
        // native code opens URLs only through the bridge's onOpen callback.
        if ("mraid".equals(scheme)) {
            mMraidBridge.dispatchCommand(uri);
            retValue = true;
        } else {
            AgLog.d("Ad tried to open external page: " + url);
            retValue = true;
        }
        return retValue;
    }

    private void handlePageFinished() {
        // Uses the start stamp set in onAdLoadingComplete.
        mRecentRenderingTime = System.currentTimeMillis() - mLastRenderingStartTime;
        AgLog.d("Ad rendering time: " + mRecentRenderingTime + " [ms]");

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The page is told it is muted only when the music stream volume is exactly 0.
        mMraidBridge.notifyMuteState(streamVolume == 0);

        // The controller's platform is used unless there is no controller or its platform is null
        // or UNKNOWN; then the global instance's device info is sent.
        if (mAdController == null || mAdController.getPlatform() == null || mAdController.getPlatform() == DeviceInfo.UNKNOWN)
            mMraidBridge.notifyPlatformType(VelneZa.getInstance().getDeviceInfo().toJavascriptString());
        else
            mMraidBridge.notifyPlatformType(mAdController.getPlatform().toJavascriptString());

        // Metrics and state reach the page before listeners hear onAdLoaded and may show the view.
        notifySize();
        for (VelneZaAdViewListener l : mAdListeners) {
            l.onAdLoaded(this);
        }
    }

    /**
     * Sends the current placement, platform, ad unit id and rewarded flag, so setters called
     * before this take effect here. Both callbacks adopt the controller and register this view as
     * its listener before forwarding, so later refresh and setter calls reach it.
     */
    protected void displayAd() {
        AdManager.getInstance().getAd(mContext, mAdType,
                mPlacementName, mPlatform,
                mAdUnitId, mIsRewarded,
                new AdManager.Listener() {
                    @Override
                    public void onAdReady(@NonNull AdController controller,
                                          @NonNull String html,
                                          Map<String, Object> headersMap,
                                          Boolean fromCache,
                                          long loadingTime) {

                        mAdController = controller;
                        mAdController.setListener(AdView.this);
                        onAdLoadingComplete(controller, html, headersMap, loadingTime);
                    }

                    @Override
                    public void onAdFailed(@NonNull AdController controller,
                                           ErrorCode errorCode) {

                        mAdController = controller;
                        mAdController.setListener(AdView.this);
                        onAdLoadingFailed(controller, errorCode);
                    }
                }
        );
    }

    /**
     * After this the WebView cannot be used again. The broadcast receiver is not touched here; it
     * is released on detach.
     */
    public void destroy() {
        if (mAdController != null) {
            mAdController.shutdown();
        }
        // Released here rather than on detach, so a view that is detached and attached again
        // keeps its WebView.
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    protected void addAdViewListener(VelneZaAdViewListener listener) {
        mAdListeners.add(listener);
    }

    protected void removeAdViewListener(VelneZaAdViewListener listener) {
        mAdListeners.remove(listener);
    }

    /**
     * Does nothing before a controller exists.
     */
    public void refresh() {
        if (mAdController != null) {
            mAdController.forceRefresh();
        }
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    public void setPlacementName(String placement) {
        mPlacementName = placement;
    }

    public void setAutoRefreshEnabled(Boolean boolValue) {
        if (mAdController != null) {
            if (boolValue) {
                mAdController.startRefresh();
            } else {
                mAdController.stopRefresh();
            }
        }
    }

    public Boolean getIsRewarded() {
        return mIsRewarded;
    }

    /**
     * The setters store the value for the next displayAd and also push it to a live controller.
     */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
        if (mAdController != null)
            mAdController.setAdUnitId(mAdUnitId);
    }

    public void setPlatform(DeviceInfo platform) {
        mPlatform = platform;
        if (mAdController != null)
            mAdController.setPlatform(mPlatform);
    }

    public void setRewarded(Boolean isRewarded) {
        mIsRewarded = isRewarded;
        if (mAdController != null)
            mAdController.setIsRewarded(isRewarded);
    }

    // Pause auto refresh while the window is gone, resume when visible again
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // INVISIBLE neither stops nor starts refresh; only GONE and VISIBLE do.
        if (mAdController != null) {
            if (visibility == View.GONE) {
                mAdController.stopRefresh();
            } else if (visibility == View.VISIBLE) {
                mAdController.startRefresh();
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterBroadcastReceiver();
    }

    /*
    * AdController.Listener methods. Passing them forward to the VelneZaAdViewListener methods
    */
    @Override
    public void onAdLoadingComplete(AdController sender, final String html, Map<String, Object> headersMap,
                                    long loadingTime) {
        // Stamps the rendering start before the post, so queue wait counts toward rendering time.
        mRecentLoadingTime = loadingTime;
        mLastRenderingStartTime = System.currentTimeMillis();

        // Posting puts the load on the WebView's UI thread, whatever thread the controller calls
        // from. The asset base lets relative URLs in the HTML resolve to app assets.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
        });
        // Listeners hear onAdLoaded once the page has finished, in handlePageFinished.
    }

    @Override
    public void onAdLoadingFailed(AdController sender, ErrorCode error) {
        // Forwards the error to every listener.
        mRecentLoadingTime = 0;
        for (VelneZaAdViewListener l : mAdListeners) {
            l.onAdFailed(this, error);
        }
    }

    /**
     * Reads the placementName XML attribute and returns an empty string when it is absent.
     * Recycling happens in finally, so the TypedArray is released even if reading throws.
     */
    static String retrievePlacementName(Context context, AttributeSet attributeSet) {

        TypedArray arr = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.AdView, 0, 0);
        try {
            String s = arr.getString(R.styleable.AdView_placementName);
            return ((s != null) ? s : "");
        } finally {
            arr.recycle();
        }
    }

    /**
     * Reads the rewarded XML attribute and defaults to false when it is absent.
     */
    static boolean retrieveRewarded(Context context, AttributeSet attributeSet) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.AdView, 0, 0);
        try {
            return arr.getBoolean(R.styleable.AdView_rewarded, false);
        } finally {
            arr.recycle();
        }
    }

    /**
     * Holds a single listener; addIconViewListener replaces any earlier one.
     */
    protected IconViewListener mIconViewListener;

    protected void addIconViewListener(IconViewListener listener) {
        mIconViewListener = listener;
    }

    protected void removeIconViewListener() {
        mIconViewListener = null;
    }
}
