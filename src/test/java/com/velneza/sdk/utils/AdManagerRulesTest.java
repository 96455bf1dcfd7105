/*
 * Exercises the ad cache's keying and bookkeeping against the test server that TestHost starts. It
 * checks which configured units get prefetched and how a cache key is built from type, placement,
 * device info, ad unit id and rewarded flag. It also checks how repeated no-match answers build up
 * on one entry, and what changes once the manifest turns prefetching off. All steps share the one
 * AdManager singleton and run in order, so the prefetching-disabled part must stay last: once that
 * flag is set and re-read, keys report as present and the earlier checks would prove nothing.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.annotation.NonNull;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.VelneZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** AdManager's cache keys, prefetch config parsing, no-match back-off and disabled prefetching. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerRulesTest {

    @Test
    public void cacheRules() throws Exception {
        // Of the three units, the first has no ad_type and the second names a device platform and
        // gives is_rewarded as a string; only the plain 64x64 icon is expected to yield an entry
        // under the all-null key.
        TestHost.startSdk("{\"units\": [{\"device_platform\": \"android\"}, {\"ad_type\": \"icon\", \"device_platform\": \"ANDROID\","
                + " \"ad_unit_id\": \"64x64\", \"is_rewarded\": \"yes\"}, {\"ad_type\": \"icon\", \"ad_unit_id\": \"64x64\"}]}");
        AdManager manager = AdManager.getInstance();
        assertNotNull("valid units are prefetched", manager.getCachedAd(AdType.ICON, null, null, "64x64", false));
        // DeviceInfo.ANDROID_PHONE in the device slot is the second unit's key; the null result
        // shows that unit left no entry.
        assertNull("an invalid unit is skipped", manager.getCachedAd(AdType.ICON, null, DeviceInfo.ANDROID_PHONE, "64x64", false));
        // A second configuration, read from a stream whose top key is not "units", must prefetch
        // nothing, so the MPU lookup stays null.
        AdManager.with(TestHost.activity, new ByteArrayInputStream("{\"unitz\": [{\"ad_type\": \"mpu\"}]}".getBytes(StandardCharsets.UTF_8)));
        assertNull("no units array, nothing prefetched", manager.getCachedAd(AdType.MPU, null, null, null, false));

        VelneZa.cacheBanner("top");
        // cacheBanner creates the entry before any response arrives; its wasShown is still null,
        // unlike a loaded entry, where MpuCacheTest finds it false.
        assertTrue("a placeholder stands for the request", manager.isCachedAdsContainsKey(AdType.BANNER, "top", null, null, false));
        assertNull(manager.getCachedAd(AdType.BANNER, "top", null, null, false).wasShown);
        // Changing only the rewarded flag, or only the placement, must miss the "top" entry.
        assertFalse("placement and rewarded flag are part of the key",
                manager.isCachedAdsContainsKey(AdType.BANNER, "top", null, null, true)
                        || manager.isCachedAdsContainsKey(AdType.BANNER, "bottom", null, null, false));

        // Holds the last error the listener received; the loop clears it so each wait sees only
        // its own request's answer.
        AtomicReference<ErrorCode> failure = new AtomicReference<>();
        AdManager.Listener listener = new AdManager.Listener() {
            @Override
            public void onAdReady(@NonNull AdController controller, @NonNull String html, Map<String, Object> headersMap,
                                  Boolean fromCache, long loadingTime) {
            }

            @Override
            public void onAdFailed(@NonNull AdController controller, ErrorCode errorCode) {
                failure.set(errorCode);
            }
        };
        // Two rounds against the same key, each answered with no match: numOfNoMatch is 1 after
        // round 1 and 2 after round 2, each time with a timestamp set and the in-flight flag
        // cleared.
        for (int i = 1; i <= 2; i++) {
            failure.set(null);
            manager.getAd(TestHost.activity, AdType.UNKNOWN, null, null, null, false, listener);
            TestHost.waitFor("the no-match", () -> failure.get() != null);
            assertEquals(ErrorCode.RESPONSE_NO_MATCH_ERROR, failure.get());
            AdManager.AdUnitCacheObject entry = manager.getCachedAd(AdType.UNKNOWN, null, null, null, false);
            assertEquals("each no-match lengthens the back-off", i, entry.numOfNoMatch);
            assertNotNull(entry.lastNoMatchTimestamp);
            assertFalse(entry.isOnCallingProcess);
        }
        // The "timer" placement is a separate key, so its counter starts from zero and ends at 1;
        // with no listener, the wait watches isOnCallingProcess turn false instead of a callback.
        manager.prefetchAd(TestHost.activity, AdType.UNKNOWN, "timer", null, null, false, null);
        TestHost.waitFor("the prefetch's no-match", () -> !manager.getCachedAd(AdType.UNKNOWN, "timer", null, null, false).isOnCallingProcess);
        assertEquals("a prefetch with no listener counts its no-match too", 1,
                manager.getCachedAd(AdType.UNKNOWN, "timer", null, null, false).numOfNoMatch);

        // Sets the prefetching-disabled flag in the app's manifest metadata as the package manager
        // reports it; GlobalSettings.with then re-reads the settings so the shared manager sees
        // the change.
        String packageName = TestHost.activity.getPackageName();
        shadowOf(TestHost.activity.getPackageManager()).getInternalMutablePackageInfo(packageName)
                .applicationInfo.metaData.putBoolean(GlobalSettings.META_PREFETCHING_DISABLED, true);
        GlobalSettings.with(TestHost.activity);
        // "never" was never requested, yet the key check answers true.
        assertTrue("with prefetching disabled everything counts as ready",
                manager.isCachedAdsContainsKey(AdType.MPU, "never", null, null, false));
        AtomicReference<String> loaded = new AtomicReference<>();
        // With prefetching off, the request still brings HTML to the listener, but the entry that
        // exists for this key keeps a null html.
        manager.prefetchAd(TestHost.activity, AdType.MPU, "never-cached", null, null, false, new AdManager.Listener() {
            @Override
            public void onAdReady(@NonNull AdController controller, @NonNull String html, Map<String, Object> headersMap,
                                  Boolean fromCache, long loadingTime) {
                loaded.set(html);
            }

            @Override
            public void onAdFailed(@NonNull AdController controller, ErrorCode errorCode) {
            }
        });
        TestHost.waitFor("the MPU", () -> loaded.get() != null);
        assertNull("nothing is cached", manager.getCachedAd(AdType.MPU, "never-cached", null, null, false).html);
    }
}
