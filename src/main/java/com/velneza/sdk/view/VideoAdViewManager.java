/*
 * Process-wide registry that maps a string key to a VideoAdView, so a view built elsewhere can
 * reach VideoAdActivity through an intent extra. It is backed by a ConcurrentHashMap, so different
 * threads can put and get, and a put replaces any view already under the same key.
 */
package com.velneza.sdk.view;

import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoAdViewManager {

    private static VideoAdViewManager mInstance = new VideoAdViewManager();

    private Map<String, VideoAdView> videoAdViewMap;

    private VideoAdViewManager () {
        videoAdViewMap  = new ConcurrentHashMap<>();
    }

    public static VideoAdViewManager getInstance() {
        return mInstance;
    }

    public void setView(String key, VideoAdView videoAdView) {
        // Null keys or views throw NullPointerException in ConcurrentHashMap.
        videoAdViewMap.put(key, videoAdView);
    }

    @Nullable
    public VideoAdView getView(String key) {
        // Returns null for an unknown key.
        return videoAdViewMap.get(key);
    }

}
