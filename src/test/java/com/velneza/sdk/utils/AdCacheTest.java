/*
 * Drives AdManager's banner cache through the SDK that TestHost starts and checks both ways an ad
 * is served. After placement "feed" is cached, getAd hands over the cached HTML before it returns
 * and marks that entry shown, and a replacement entry appears later. For "live", which was never
 * cached, getAd fetches over the network, and the entry it leaves is already marked shown.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdController;
import com.velneza.sdk.view.VelneZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J12: a served cache entry is handed out from the cache and replaced with a fresh ad at once; an
 * ad fetched at once counts as served.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCacheTest {

    @Test
    public void servedEntryIsReplacedAtOnce() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheBanner("feed");
        // Ready once the cached entry has its html.
        TestHost.waitFor("the banner to be cached",
                () -> AdManager.getInstance().getCachedAd(AdType.BANNER, "feed", null, null, false).html != null);
        AdManager.AdUnitCacheObject first = AdManager.getInstance().getCachedAd(AdType.BANNER, "feed", null, null, false);

        final AtomicReference<Boolean> fromCache = new AtomicReference<>();
        AdManager.getInstance().getAd(TestHost.activity, AdType.BANNER, "feed", null, null, false, new AdManager.Listener() {
            @Override
            public void onAdReady(@NonNull AdController controller, @NonNull String html, Map<String, Object> headersMap,
                                  Boolean cached, long loadingTime) {
                fromCache.set(cached);
            }

            @Override
            public void onAdFailed(@NonNull AdController controller, ErrorCode errorCode) {
            }
        });
        // fromCache is read right after getAd with no wait, so onAdReady ran within getAd and was
        // told the ad was cached.
        assertTrue(fromCache.get());
        assertTrue("the served entry is marked for refresh", first.wasShown);

        // Waits until the entry under "feed" is one not yet shown, that is, the replacement.
        TestHost.waitFor("a fresh ad in its place",
                () -> AdManager.getInstance().getCachedAd(AdType.BANNER, "feed", null, null, false).wasShown == Boolean.FALSE);
        AdManager.AdUnitCacheObject second = AdManager.getInstance().getCachedAd(AdType.BANNER, "feed", null, null, false);
        // A new object, not the old entry reset.
        assertNotSame(first, second);
        // isOnCallingProcess is false once the replacement has loaded.
        assertFalse(second.isOnCallingProcess);

        final AtomicReference<Boolean> servedAtOnce = new AtomicReference<>();
        AdManager.getInstance().getAd(TestHost.activity, AdType.BANNER, "live", null, null, false, new AdManager.Listener() {
            @Override
            public void onAdReady(@NonNull AdController controller, @NonNull String html, Map<String, Object> headersMap,
                                  Boolean cached, long loadingTime) {
                // Read inside onAdReady, so it catches the entry's state at the moment the fetched
                // ad is delivered.
                servedAtOnce.set(AdManager.getInstance().getCachedAd(AdType.BANNER, "live", null, null, false).wasShown);
            }

            @Override
            public void onAdFailed(@NonNull AdController controller, ErrorCode errorCode) {
            }
        });
        // Unlike the cached path, this answer comes later and has to be waited for.
        TestHost.waitFor("an ad fetched at once", () -> servedAtOnce.get() != null);
        assertTrue("an ad fetched at once is served, not cached as new", servedAtOnce.get());
    }
}
