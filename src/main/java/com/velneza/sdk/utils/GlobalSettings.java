/*
 * Reads three manifest meta-data values once in with() and serves them from a singleton.
 * getInstance throws IllegalStateException until with() has run, and calling with() again reads
 * the values anew and replaces the instance.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velneza.sdk.common.AgLog;

/**
 * SDK settings taken from the host app's manifest meta-data:
 * com.velneza.sdk.debug (default false), com.velneza.sdk.prefetchingDisabled (default false) and
 * com.velneza.sdk.cachedVideoFiles (default 5).
 */
public class GlobalSettings {
    public static final String META_DEBUG = "com.velneza.sdk.debug";
    public static final String META_PREFETCHING_DISABLED = "com.velneza.sdk.prefetchingDisabled";
    public static final String META_CACHED_VIDEO_FILES = "com.velneza.sdk.cachedVideoFiles";
    private static final int DEFAULT_CACHED_VIDEO_FILES = 5;

    private static GlobalSettings mInstance;

    private final boolean mDebug;
    private final boolean mPrefetchingDisabled;
    private final int mCachedVideoFiles;

    private GlobalSettings(Bundle metaData) {
        mDebug = metaData.getBoolean(META_DEBUG, false);
        mPrefetchingDisabled = metaData.getBoolean(META_PREFETCHING_DISABLED, false);
        // Bundle.getInt returns the default of 5 when the key holds another type, such as a
        // string, so the value must be declared as an integer; getBoolean above behaves the same
        // way with its false default.
        mCachedVideoFiles = metaData.getInt(META_CACHED_VIDEO_FILES, DEFAULT_CACHED_VIDEO_FILES);
    }

    public static void with(Context context) {
        // If the package cannot be found or has no meta-data, an empty Bundle is used, so every
        // setting takes its default.
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            AgLog.w("Could not read the application meta-data, using default settings", e);
        }
        mInstance = new GlobalSettings(metaData != null ? metaData : new Bundle());
    }

    public static GlobalSettings getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Initialize GlobalSettings using GlobalSettings.with(<context>) before usage");
        }
        return mInstance;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public boolean isPrefetchingDisabled() {
        return mPrefetchingDisabled;
    }

    public int cachedVideoFiles() {
        return mCachedVideoFiles;
    }
}
