/*
 * Keeps a process-wide cache of ad responses keyed by ad type, placement, device, ad unit and
 * rewarded flag, and keeps that cache filled. prefetchAd starts a controller request, and on
 * success cacheAd replaces the key's entry with the loaded ad. getAd serves a loaded entry if
 * there is one and otherwise waits for a live request; in both cases it then starts a follow-up
 * prefetch. A timer task runs every 10 seconds and re-requests entries that are shown or still
 * empty and not in flight, backing off after no-match failures. with reads a JSON config of units
 * and prefetches each one.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.AdControllerFactory;
import com.velneza.sdk.view.VelneZa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    /**
     * Asset name that loadConfig opens when no config stream is given.
     */
    public static final String PREFETCH_CONFIG_JSON = "prefetch_config.json";

    /**
     * Callback of getAd and prefetchAd; fromCache is true only when getAd serves an entry already
     * held in the cache.
     */
    public interface Listener {

        void onAdReady(@NonNull final AdController controller, @NonNull final String html, final Map<String, Object> headersMap,
                       final Boolean fromCache, final long loadingTime);

        void onAdFailed(@NonNull final AdController controller, final ErrorCode errorCode);
    }

    /**
     * Assigned at the end of the static block, after the timer and the task that the constructor
     * schedules exist.
     */
    private static final AdManager mInstance;

    /**
     * A concurrent map, because the timer thread iterates it while request callbacks and callers
     * put, replace and clear entries; its iterator does not throw on concurrent change.
     */
    private Map<String, AdUnitCacheObject> mCachedAds = new ConcurrentHashMap<String, AdUnitCacheObject>();

    /**
     * Longest back-off after no-match failures, 10,800,000 ms; it is also used for any failure
     * count above 3.
     */
    private static final int NEXT_NO_MATCH_MAX_PERIOD = 3 * 60 * 60 * 1000; //3 hours
    /**
     * Delay before the first cache check and between later checks, in ms.
     */
    private static final int CHECK_CACHE_PERIOD = 10 * 1000;

    /**
     * Maps the number of no-match failures of an entry to the wait in ms before the timer may
     * retry it; it is written only in this static block.
     */
    private static final Map<Integer, Integer> nextNoMatchRequestMap = new HashMap<Integer, Integer>();

    private static Timer checkCacheTimerAsync;
    private static TimerTask checkCacheTimerTaskAsync;

    static {

        //1 minute for 1st
        nextNoMatchRequestMap.put(1, 1 * 60 * 1000);
        //1 hour for 2nd
        nextNoMatchRequestMap.put(2, 1 * 60 * 60 * 1000);
        //3 hours for 3rd
        nextNoMatchRequestMap.put(3, NEXT_NO_MATCH_MAX_PERIOD);

        checkCacheTimerAsync = new Timer();
        // Runs on the Timer's background thread and reads mInstance, which is set below; its first
        // run comes 10 seconds after the constructor schedules it, so mInstance is set by then.
        checkCacheTimerTaskAsync = new TimerTask() {
            @Override
            public void run() {
                for (String key : mInstance.mCachedAds.keySet()) {
                    AdUnitCacheObject ad = mInstance.mCachedAds.get(key);
                    // resetCache may have removed the key since the iteration saw it.
                    if (ad == null) {
                        continue;
                    }
                    // A loaded ad that has not yet been handed out is kept as is; only empty
                    // placeholders (null) and entries already shown (true) get refreshed.
                    if (ad.wasShown != null && !ad.wasShown) {
                        continue;
                    }
                    // A request for this key is still pending. prefetchAd sets the flag and only
                    // the failure path clears it, while a success replaces the entry with a fresh
                    // object whose flag is false.
                    if (ad.isOnCallingProcess) {
                        continue;
                    }
                    if (ad.numOfNoMatch > 0) {
                        //protection in case with not too much no matchs on different networks delay between requests
                        Integer nextCheckTimestamp = nextNoMatchRequestMap.get(ad.numOfNoMatch);
                        if (nextCheckTimestamp == null) {
                            nextCheckTimestamp = NEXT_NO_MATCH_MAX_PERIOD;
                        }
                        final long nowTimestamp = new Date().getTime();
                        if ((ad.lastNoMatchTimestamp.getTime() + nextCheckTimestamp) > nowTimestamp) {
                            continue;
                        }
                    }
                    AgLog.d("CacheTimerTaskAsync calling refresh for adType=" + ad.adType + " ,placementName=" + ad.placementName + " ,isRewarded=" + ad.isRewarded);
                    // The refresh passes no listener, so its result only lands in the cache.
                    mInstance.prefetchAd(VelneZa.getInstance().getContext(), ad.adType, ad.placementName, ad.device,
                    ad.adUnitId, ad.isRewarded, null);
                }
            }
        };
        mInstance = new AdManager();
    }


    /**
     * Schedules the shared task on the shared timer; scheduling the same TimerTask a second time
     * throws IllegalStateException.
     */
    AdManager() {
        checkCacheTimerAsync.schedule(checkCacheTimerTaskAsync, CHECK_CACHE_PERIOD, CHECK_CACHE_PERIOD);
    }

    /**
     * Starts prefetching every unit listed in the config; a null stream falls back to the bundled
     * asset.
     */
    public static void with(Context context, InputStream prefetchConfig) {
        mInstance.prefetchAds(context, prefetchConfig);
    }

    public static AdManager getInstance() {
        return mInstance;
    }

    /**
     * Drops every entry, including in-flight placeholders; callbacks that arrive later check for a
     * missing entry, and a later success re-adds its key through cacheAd.
     */
    public void resetCache() {
        mCachedAds.clear();
        AgLog.d("resetCache mCachedAds.size = " + mCachedAds.size());
    }

    /**
     * A cancelled Timer takes no new tasks, and only the constructor schedules the task, so
     * background refreshing stays off for the rest of the process.
     */
    public void destroy() {
        checkCacheTimerAsync.cancel();
    }

    /**
     * Joins all five request fields with dashes. A null placement becomes NULL, a null device
     * becomes DeviceInfo.UNKNOWN, and a null ad unit is formatted as null. isRewarded is unboxed
     * into 1 or 0, so it must not be null.
     */
    private String cacheKey(@NonNull final AdType adType, @Nullable final String placementName,
                            @Nullable final DeviceInfo device, @Nullable final String adUnitId,
                            final Boolean isRewarded) {
        return String.format("%s-%s-%s-%s-%d", adType.toString(), placementName == null ? "NULL" : placementName,
                device != null ? device.toString() : DeviceInfo.UNKNOWN, adUnitId, isRewarded ? 1 : 0);
    }

    /**
     * Replaces the key's entry with a loaded one (wasShown false, not in flight, no-match count
     * 0), which drops any placeholder and its back-off state; with prefetching disabled it stores
     * nothing and the old entry stays.
     */
    private void cacheAd(@NonNull final AdType adType, @Nullable final String placementName,
                         @Nullable final DeviceInfo device, @Nullable final String adUnitId, final Boolean isRewarded,
                         @NonNull final String html, final Map<String, Object> headersMap,
                         @NonNull final AdController controller, final long loadingTime) {
        if (!GlobalSettings.getInstance().isPrefetchingDisabled()) {
            final String key = cacheKey(adType, placementName, device, adUnitId, isRewarded);
            AgLog.d("Cached ad: " + key);
            final AdUnitCacheObject cachedAdUnit = new AdUnitCacheObject(adType, placementName, device, adUnitId,
                    isRewarded, html, controller, loadingTime, headersMap);
            mCachedAds.put(key, cachedAdUnit);
            AgLog.d("AdManager.mCachedAds.size = " + mCachedAds.size());
        }
    }

    /**
     * Returns the entry under the key, which may be an empty placeholder (wasShown null, html
     * null), or null when no entry exists.
     */
    public AdUnitCacheObject getCachedAd(@NonNull final AdType adType, @Nullable final String placementName,
                                         @Nullable final DeviceInfo device, @Nullable final String adUnitId,
                                         final Boolean isRewarded) {
        final String cacheKey = cacheKey(adType, placementName, device, adUnitId, isRewarded);
        return mCachedAds.get(cacheKey);
    }

    public Boolean isCachedAdsContainsKey(@NonNull final AdType adType, @Nullable final String placementName,
                                          @Nullable final DeviceInfo device, @Nullable final String adUnitId,
                                          final Boolean isRewarded) {
        // With prefetching disabled, this reports true without looking at the cache.
        if (GlobalSettings.getInstance().isPrefetchingDisabled()) {
            return true;
        }
        final String cacheKey = cacheKey(adType, placementName, device, adUnitId, isRewarded);
        return mCachedAds.containsKey(cacheKey);
    }

    /**
     * Makes sure a placeholder exists so the timer tracks this key, marks it in flight, and starts
     * one controller request; the listener may be null.
     */
    public void prefetchAd(@NonNull final Context context, @NonNull final AdType adType,
                           @Nullable final String placementName, @Nullable final DeviceInfo device,
                           @Nullable final String adUnitId, final Boolean isRewarded,
                           @Nullable final Listener listener) {
        final String cacheKey = cacheKey(adType, placementName, device, adUnitId, isRewarded);
        if (!mCachedAds.containsKey(cacheKey)) {
            mCachedAds.put(cacheKey, new AdUnitCacheObject(adType, placementName, device, adUnitId, isRewarded));
        }

        // This is the object marked in flight below; a success replaces it instead of clearing its
        // flag.
        final AdUnitCacheObject ad = mCachedAds.get(cacheKey);

        final AdController controller = AdControllerFactory.getInstance().createController(adType,
                placementName, device, adUnitId, context, isRewarded);

        controller.setListener(new AdController.Listener() {

            @Override
            public void onAdLoadingComplete(final AdController sender, final String html, final Map<String, Object> headersMap, final long loadingTime) {
                // The ad is stored before the listener runs, so getAd's listener finds the new
                // entry through getCachedAd.
                cacheAd(adType, placementName, device, adUnitId, isRewarded, html, headersMap, controller, loadingTime);
                if (listener != null) {
                    listener.onAdReady(sender, html, headersMap, false, loadingTime);
                }
            }

            @Override
            public void onAdLoadingFailed(final AdController sender, final ErrorCode error) {
                // Looks the entry up again, since cacheAd or resetCache may have replaced or
                // removed the object seen when the request started.
                final AdUnitCacheObject ad = getCachedAd(adType, placementName, device, adUnitId, isRewarded);
                if (ad != null) {
                    ad.isOnCallingProcess = false;
                    // Only no-match responses count toward the back-off; other errors just clear
                    // the in-flight flag, so the next timer pass retries at once.
                    if (ErrorCode.RESPONSE_NO_MATCH_ERROR.equals(error)) {
                        ad.numOfNoMatch += 1;
                        ad.lastNoMatchTimestamp = new Date();
                    }
                }
                if (listener != null) {
                    listener.onAdFailed(sender, error);
                }
            }
        });
        // Set before requestAd, so the timer does not start a second request for the same key in
        // the meantime.
        ad.isOnCallingProcess = true;
        controller.requestAd();
    }

    /**
     * Config units carry no placement, so they share cache keys with calls that pass a null
     * placement.
     */
    private void prefetchAds(Context context, InputStream prefetchConfig) {
        JSONObject jobj = loadConfig(context, prefetchConfig);
        if (jobj == null) {
            AgLog.i("Could not load prefetch config file. No prefetching will be done");
        } else {
            Collection<PrefetchConfigUnit> units = parseConfig(jobj);
            if (units == null) {
                AgLog.i("Failed to parse prefetch config file. No prefetching will be done");
            } else {
                for (PrefetchConfigUnit unit : units) {
                    AgLog.d("Prefetching ad unit: " + unit.toString());
                    prefetchAd(context, unit.getAdType(), null, unit.getDeviceInfo(), unit.getAdUnitId(),
                            unit.getIsRewarded(), null);
                }
            }
        }
    }

    /**
     * Serves a loaded entry at once or else the result of a live request; either way another
     * prefetch follows, so the key is filled again.
     */
    public void getAd(final Context context, @NonNull final AdType adType, @Nullable final String placementName,
                      @Nullable final DeviceInfo device, @Nullable final String adUnitId, final Boolean isRewarded,
                      @NonNull final Listener listener) {
        //Checking the cache
        AdUnitCacheObject ad = getCachedAd(adType, placementName, device, adUnitId, isRewarded);
        // Any non-null wasShown means an ad was loaded; an entry already shown (true) is handed
        // out again until a new load replaces it.
        if (ad != null && ad.wasShown != null) {
            ad.wasShown = true;
            AgLog.d("Returning cached ad: " + cacheKey(adType, placementName, device, adUnitId, isRewarded));
            listener.onAdReady(ad.controller, ad.html, ad.headersMap, true, ad.loadingTime);
            // Loads a replacement in the background; now that wasShown is true, the timer would
            // also pick up this key.
            prefetchAd(context, adType, placementName, device, adUnitId, isRewarded, null);
        } else {
            prefetchAd(context, adType, placementName, device, adUnitId, isRewarded, new Listener() {
                @Override
                public void onAdReady(@NonNull final AdController controller, @NonNull final String html, final Map<String, Object> headersMap, final Boolean fromCache, final long loadingTime) {
                    AgLog.d("Returning real time ad: " + cacheKey(adType, placementName, device, adUnitId, isRewarded));
                    // Reset numOfNoMatch && lastNoMatchTimestamp
                    final AdUnitCacheObject ad = getCachedAd(adType, placementName, device, adUnitId, isRewarded);
                    // Resetting both fields together keeps the rule that lastNoMatchTimestamp is
                    // set whenever numOfNoMatch is above zero. resetCache may have removed the
                    // entry meanwhile.
                    if (ad != null) {
                        ad.numOfNoMatch = 0;
                        ad.lastNoMatchTimestamp = null;
                        // The entry just cached is this ad: it is served now, not kept for later.
                        if (ad.wasShown != null) {
                            ad.wasShown = true;
                        }
                    }
                    listener.onAdReady(controller, html, headersMap, false, loadingTime);
                    // Starts a second request right after the first succeeds, so the cache can
                    // hold an unshown ad for the next getAd.
                    prefetchAd(context, adType, placementName, device, adUnitId, isRewarded, null);
                }

                @Override
                public void onAdFailed(@NonNull final AdController controller, final ErrorCode errorCode) {

                    // prefetchAd has already counted a no-match for the back-off.
                    listener.onAdFailed(controller, errorCode);
                }
            });
        }
    }

    @Nullable
    private JSONObject loadConfig(Context context, InputStream inputStream) {
        try {
            // A null stream means the bundled asset; the finally block closes whichever stream was
            // used, including one passed in by the caller.
            if (inputStream == null) {
                inputStream = context.getResources().getAssets().open(PREFETCH_CONFIG_JSON);
            }

            final InputStreamReader in = new InputStreamReader(inputStream);

            BufferedReader streamReader = new BufferedReader(in);
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // readLine drops the line breaks, so the lines are joined directly before parsing.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            return new JSONObject(responseStrBuilder.toString());

        } catch (IOException e) {
            AgLog.e("Failed to read prefetch configuration file: " + e.getMessage());
            // Both failures return null, and prefetchAds then logs the problem and skips all
            // prefetching.
            return null;
        } catch (JSONException e) {
            AgLog.e("Invalid prefetch config file: " + e.getMessage());
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    @Nullable
    private Collection<PrefetchConfigUnit> parseConfig(@NonNull final JSONObject jobj) {

        JSONArray jsonUnits;

        try {
            jsonUnits = jobj.getJSONArray("units");
        } catch (JSONException e) {
            AgLog.e("No units array in prefetch config file");
            return null;
        }

        final Collection<PrefetchConfigUnit> rv = new ArrayList<PrefetchConfigUnit>(jsonUnits.length());

        for (int i = 0; i < jsonUnits.length(); ++i) {
            JSONObject jsonUnit = null;
            try {
                jsonUnit = jsonUnits.getJSONObject(i);
                PrefetchConfigUnit unit = PrefetchConfigUnit.fromJsonObject(jsonUnit);
                rv.add(unit);
            } catch (JSONException e) {
                AgLog.w("Invalid prefetch config unit: " + jsonUnit + " (" + e.getMessage() + ")");
            }
        }

        return rv;
    }

    /**
     * One cache entry per key. wasShown has three states: null for a placeholder made by
     * prefetchAd with no ad yet, false for a loaded ad not yet served, and true once getAd has
     * served it.
     */
    class AdUnitCacheObject {
        final AdType adType;
        @Nullable
        final String placementName;
        @Nullable
        final DeviceInfo device;
        @Nullable
        final String adUnitId;
        final Boolean isRewarded;
        final String html;
        final AdController controller;
        final long loadingTime;
        Map<String, Object> headersMap;
        Boolean wasShown;
        /**
         * True while a request for this key is pending; the timer skips the entry meanwhile.
         */
        Boolean isOnCallingProcess = false;
        /**
         * Counts no-match failures since the entry was last replaced; together with
         * lastNoMatchTimestamp, it drives the timer's back-off.
         */
        int numOfNoMatch = 0;
        Date lastNoMatchTimestamp;

        AdUnitCacheObject(final AdType adType, final String placementName, final DeviceInfo device,
                          final String adUnitId, final Boolean isRewarded) {
            this.adType = adType;
            this.placementName = placementName;
            this.device = device;
            this.adUnitId = adUnitId;
            this.isRewarded = isRewarded;
            this.html = null;
            this.controller = null;
            this.loadingTime = 0;
            // A placeholder has no html or controller, and wasShown stays null, so getAd never
            // serves it.
            headersMap = new HashMap<String, Object>();
        }

        AdUnitCacheObject(final AdType adType, final String placementName, final DeviceInfo device,
                          final String adUnitId, final Boolean isRewarded, final String html,
                          final AdController controller, final long loadingTime,  final Map<String, Object> headersMap) {
            this.adType = adType;
            this.placementName = placementName;
            this.device = device;
            this.adUnitId = adUnitId;
            this.isRewarded = isRewarded;
            this.html = html;
            this.controller = controller;
            this.loadingTime = loadingTime;
            this.headersMap = headersMap;
            wasShown = false;
        }
    }
}
