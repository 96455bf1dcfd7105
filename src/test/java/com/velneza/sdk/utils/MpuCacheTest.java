/*
 * Checks that cacheMpu for the "sidebar" placement ends in a cache entry that holds the server's
 * MPU HTML, with wasShown false rather than the null a bare placeholder has.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.view.VelneZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: cacheMpu prefetches an MPU for its placement into the ad cache. */
@RunWith(RobolectricTestRunner.class)
public class MpuCacheTest {

    @Test
    public void cacheMpuPrefetchesIntoTheCache() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheMpu("sidebar");
        // The wait watches html, not the entry itself, because the entry exists before the
        // response arrives.
        TestHost.waitFor("the MPU to be cached",
                () -> AdManager.getInstance().getCachedAd(AdType.MPU, "sidebar", null, null, false).html != null);
        AdManager.AdUnitCacheObject cached = AdManager.getInstance().getCachedAd(AdType.MPU, "sidebar", null, null, false);
        assertTrue(cached.html.contains("mpu ad"));
        assertFalse("loaded, not yet served", cached.wasShown);
    }
}
