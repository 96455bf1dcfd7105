package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.AdManager;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interstitial is a singleton used to fetch and display interstitials ads.
 */
public class Interstitial {
    /**
     * Set only by with(). Every static method here except the two time getters reads through it,
     * so with() must run before them.
     */
    private static Interstitial mInstance;
    private final Context mApplicationContext;
    /**
     * Copy-on-write, so a listener can add or remove listeners while a fire*Event loop runs. Each
     * loop walks the list as it was when the loop began.
     */
    private CopyOnWriteArrayList<VelneZaListener> mLoadingListeners = new CopyOnWriteArrayList<>();
    private AdController mAdController;

    /**
     * Static, so getRecentLoadingTime reads it without mInstance. The last onAdReady to run
     * overwrites it, whether that came from loadAd or from show.
     */
    private static long mRecentLoadingTime;
    /**
     * Milliseconds from the start of prefetchWebView to that WebView's onPageFinished. For
     * example, a start at 1000 and a finish at 1350 give 350.
     */
    private static long mRecentResourcesPrefetchingTime;

    private Interstitial(final Context context) {
        // Only the application context is kept, so the singleton holds no reference to an Activity
        // passed in.
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Returns the ad recent loading time
     */
    public static long getRecentLoadingTime() {
        return mRecentLoadingTime;
    }

    /**
     * Returns the ad recent resources prefetching time
     */
    public static long getRecentResourcesPrefetchingTime() {
        return mRecentResourcesPrefetchingTime;
    }

    /**
     * Initializes the singleton with the specified Context.
     *
     * @param context The Context for the singleton to use.
     */
    static void with(@NonNull final Context context) {
        // Only the first call creates the instance. Later calls, even with another context, leave
        // it unchanged.
        if (mInstance == null) {
            mInstance = new Interstitial(context);
        }
    }

    /**
     * Denotes to fetch an interstitial ad.
     *
     * @param rewarded True to fetch a 'rewarded' interstitial ad. Otherwise fetches a regular interstitial
     */
    public static void loadAd(final Boolean rewarded) {
        loadAd(rewarded, null, null, null);
    }

    /**
     * Denotes to fetch an interstitial ad.
     *
     * @param placementName Placement name for the interstitial ad, Pass null to use the default
     *                      placement
     * @param rewarded      True to fetch a 'rewarded' interstitial ad. Otherwise fetches a regular
     *                      interstitial
     */
    public static void loadAd(String placementName, Boolean rewarded) {
        loadAd(rewarded, placementName, null, null);
    }

    /**
     * Denotes to fetch an interstitial ad.
     *
     * @param rewarded         True to fetch a 'rewarded' interstitial ad. Otherwise fetches a regular
     *                         interstitial
     * @param placementName    Placement name
     * @param deviceInfo       Optional - device info for the ad request
     * @param interstitialSize Optional - ad unit id
     */
    static void loadAd(final Boolean rewarded, final String placementName,
                       final DeviceInfo deviceInfo, final String interstitialSize) {

        AdManager adManager = AdManager.getInstance();
        // Success is not reported to listeners here. fireAdLoadingSucceededEvent runs only when
        // the prefetch WebView finishes the page. Failure is reported at once.
        AdManager.Listener adListener = new AdManager.Listener() {
            @Override
            public void onAdReady(@NonNull AdController adController, @NonNull String htmlContent, Map<String, Object> headersMap, Boolean isFromCache, long recentLoadingTime) {
                AgLog.d("Interstitial prefetched successfully");
                mInstance.prefetchWebView(htmlContent);
                // The controller is stored on both success and failure, so forceRefresh and
                // onActivityResult have one after any load attempt.
                mInstance.mAdController = adController;
                mRecentLoadingTime = recentLoadingTime;
            }

            @Override
            public void onAdFailed(@NonNull AdController adController, ErrorCode errorCode) {
                AgLog.d("Interstitial prefetching failed");
                mInstance.fireAdLoadingFailedEvent();
                mInstance.mAdController = adController;
            }
        };
        // Loading uses the application context. Only show passes an activity.
        adManager.getAd(mInstance.mApplicationContext, AdType.INTERSTITIAL, placementName, deviceInfo,
                interstitialSize, rewarded, adListener);

    }

    /**
     * Denotes to preload an interstitial next ad.
     */
    public static void forceRefresh() {
        // Requires a controller stored by an earlier loadAd outcome.
        if (mInstance.mAdController != null) {
            AgLog.i("Forcing refresh");
            mInstance.mAdController.forceRefresh();
        } else {
            AgLog.w("Don't try to force refresh on an unloaded ad.");
        }
    }

    /**
     * Displays the interstitial ad if it is ready.
     *
     * @param activity activity for load ad and start InterstitialActivity
     * @param position placement name for the interstitial ad
     * @param rewarded True to show a 'rewarded' interstitial ad. Otherwise shows a regular interstitial
     * @return false if the ad was not ready, true otherwise
     */
    static Boolean show(final Activity activity, final String position, final Boolean rewarded) {
        return show(activity, position, rewarded, null, null, false);
    }

    /**
     * Displays the interstitial ad if it is ready.
     *
     * @param activity         activity for load ad and start InterstitialActivity
     * @param position         placement name for the interstitial ad
     * @param rewarded         True to show a 'rewarded' interstitial ad. Otherwise shows a regular interstitial
     * @param platform         Optional - device info for the ad request
     * @param interstitialSize Optional - ad unit id
     * @param isDebugEnabled   enable debug mode
     * @return false if the ad was not ready, true otherwise
     */
    public static Boolean show(@NonNull final Activity activity,
                               final String position,
                               final Boolean rewarded,
                               final DeviceInfo platform,
                               final String interstitialSize,
                               final Boolean isDebugEnabled) {
        // Set only on this thread, never from the listener. true means the request was issued, not
        // that the activity started.
        final Boolean[] result = {true};
        // Ready means a cached ad matches this type, placement, device info, size and rewarded
        // flag. Otherwise nothing is requested.
        if (!isReady(rewarded, position, platform, interstitialSize)) {
            AgLog.w("Interstitial triggered before being ready");
            result[0] = false;
        } else {
            AgLog.i("Triggering interstitial presentation");

            AdManager adManager = AdManager.getInstance();
            AdManager.Listener adListener = new AdManager.Listener() {
                @Override
                public void onAdReady(@NonNull AdController adController, @NonNull String htmlContent, Map<String, Object> headersMap, Boolean isFromCache, long recentLoadingTime) {
                    // Started for result, so the host must forward onActivityResult to
                    // Interstitial.onActivityResult for click and close events to reach listeners.
                    InterstitialActivity.show(activity, htmlContent, platform, interstitialSize,
                            rewarded, isDebugEnabled);
                    mRecentLoadingTime = recentLoadingTime;
                }

                @Override
                public void onAdFailed(@NonNull AdController adController, ErrorCode errorCode) {
                    // Only logged. Listeners are not told, and show has already returned true.
                    AgLog.w("Failed to fetch interstitial ad");
                }
            };

            adManager.getAd(activity, AdType.INTERSTITIAL, position, platform,
                    interstitialSize, rewarded, adListener);
        }

        return result[0];
    }

    /**
     * Displays the interstitial ad if it is ready.
     *
     * @param fragment fragment for load ad and start InterstitialActivity
     * @param position placement name for the interstitial ad
     * @param rewarded True to show a 'rewarded' interstitial ad. Otherwise shows a regular interstitial
     * @return false if the ad was not ready, true otherwise
     */
    public static Boolean show(final Fragment fragment, final String position, final Boolean rewarded) {
        return show(fragment, position, rewarded, null, null, false);
    }

    /**
     * Displays the interstitial ad if it is ready.
     *
     * @param fragment         fragment for load ad and start InterstitialActivity
     * @param position         placement name for the interstitial ad
     * @param rewarded         True to show a 'rewarded' interstitial ad. Otherwise shows a regular interstitial
     * @param platform         Optional - device info for the ad request
     * @param interstitialSize Optional - ad unit id
     * @param isDebugEnabled   enable debug mode
     * @return false if the ad was not ready, true otherwise
     */
    public static Boolean show(@NonNull final Fragment fragment,
                               final String position,
                               final Boolean rewarded,
                               final DeviceInfo platform,
                               final String interstitialSize,
                               final Boolean isDebugEnabled) {

        final Boolean[] result = {true};
        if (!isReady(rewarded, position, platform, interstitialSize)) {
            AgLog.w("Interstitial triggered before being ready");
            result[0] = false;
        } else {
            AgLog.i("Triggering interstitial presentation");

            AdManager adManager = AdManager.getInstance();
            AdManager.Listener adListener = new AdManager.Listener() {
                @Override
                public void onAdReady(@NonNull AdController adController, @NonNull String htmlContent, Map<String, Object> headersMap, Boolean isFromCache, long recentLoadingTime) {
                    InterstitialActivity.show(fragment, htmlContent, platform, interstitialSize,
                            rewarded, isDebugEnabled);
                    mRecentLoadingTime = recentLoadingTime;
                }

                @Override
                public void onAdFailed(@NonNull AdController adController, ErrorCode errorCode) {
                    AgLog.w("Failed to load interstitial (" + errorCode.toString() + ")");
                }
            };

            // getActivity() is null while the fragment is detached, so call this only on an
            // attached fragment.
            adManager.getAd(fragment.getActivity(), AdType.INTERSTITIAL, position, platform,
                    interstitialSize, rewarded, adListener);
        }

        return result[0];
    }

    /**
     * Removes all registered loading listeners
     */
    public static void destroy() {
        // Only listeners are cleared. The instance, the controller and both timing values stay.
        mInstance.mLoadingListeners.clear();
    }

    /**
     * Denotes to register listener
     */
    static void addLoadingListener(VelneZaListener velneZaListener) {
        mInstance.mLoadingListeners.add(velneZaListener);
    }

    /**
     * Denotes to unregister listener
     */
    static void removeLoadingListener(VelneZaListener velneZaListener) {
        mInstance.mLoadingListeners.remove(velneZaListener);
    }

    /**
     * Returns true if the interstitial has finished prefetching
     * @param rewarded True to check a 'rewarded' interstitial ad. Otherwise checks a regular interstitial
     * @param placementName Placement name for the interstitial ad, Pass null to use the default
     *                      placement
     */
    public static Boolean isReady(final Boolean rewarded, final String placementName) {
        return isReady(rewarded, placementName, null, null);
    }

    /**
     * Returns true if the interstitial has finished prefetching
     *
     * @param rewarded True to check a 'rewarded' interstitial ad. Otherwise checks a regular interstitial
     */
    public static Boolean isReady(final Boolean rewarded) {
        return isReady(rewarded, null, null, null);
    }

    /**
     * Returns true if the interstitial has finished prefetching
     * @param rewarded         True to check a 'rewarded' interstitial ad. Otherwise checks a regular interstitial
     * @param placementName    Placement name for the interstitial ad, Pass null to use the default
     *                         placement
     * @param deviceInfo       Optional - device info for the ad request
     * @param interstitialSize Optional - ad unit id
     */
    static Boolean isReady(final Boolean rewarded, final String placementName,
                           final DeviceInfo deviceInfo, final String interstitialSize) {
        AdManager adManager = AdManager.getInstance();

        // Only a cache lookup. No request is made and no listener is called.
        return adManager.isCachedAdsContainsKey(AdType.INTERSTITIAL, placementName, deviceInfo,
                interstitialSize, rewarded);
    }

    /**
     * Handles the result returned by InterstitialActivity
     *
     * @param requestCode The request code
     * @param resultCode  The result code
     * @param data        The data
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes are ignored, so a host may forward every result here.
        if (requestCode == InterstitialActivity.ACTIVITY_REQUEST_CODE) {
            // Refreshes loadAd's controller for every result code, including unknown ones, and
            // does so before listeners are told. Without an earlier loadAd it only logs.
            forceRefresh();
            switch (resultCode) {
                case InterstitialActivity.RESULT_CLICKED:
                    mInstance.fireAdClickedEvent();
                    break;
                case InterstitialActivity.RESULT_CLOSED:
                    mInstance.fireAdClosedEvent();
                    break;
                default:
                    // Any other code only logs. One example is Activity.RESULT_CANCELED, which is
                    // returned when the activity finishes without setResult.
                    AgLog.w(String.format("Invalid interstitial activity result code: %d", resultCode));
            }
        }
    }

    private void fireAdLoadingSucceededEvent() {
        for (final VelneZaListener listener : mLoadingListeners) {
            listener.onAdLoadingSucceeded();
        }
    }

    private void fireAdLoadingFailedEvent() {
        for (final VelneZaListener listener : mLoadingListeners) {
            listener.onAdLoadingFailed();
        }
    }

    private void fireAdClickedEvent() {
        for (final VelneZaListener listener : mLoadingListeners) {
            listener.onAdClicked();
        }
    }

    private void fireAdClosedEvent() {
        for (final VelneZaListener listener : mLoadingListeners) {
            listener.onAdClosed();
        }
    }

    /**
     * Preloads the resources in a WebView running in background
     */
    private void prefetchWebView(final String htmlContent) {
        // Never attached to a window. It exists only so the page's resources are fetched before
        // show.
        final WebView webView = new WebView(mApplicationContext);

        // Taken before the client is set and before loading begins, so the measured time covers
        // the whole page load.
        final long renderingStartTime = System.currentTimeMillis();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // From the listener's point of view, onAdLoadingSucceeded means the resources
                // finished loading, not just that the HTML arrived.
                mRecentResourcesPrefetchingTime = System.currentTimeMillis() - renderingStartTime;
                AgLog.d("Interstitial resources prefetched in " + mRecentResourcesPrefetchingTime + " [ms]");
                fireAdLoadingSucceededEvent();
                super.onPageFinished(view, url);
                // Its work is done once the page finished.
                view.destroy();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                AgLog.d("Loading resource " + url);
                super.onLoadResource(view, url);
            }
        });
        webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
    }
}
