/*
 * Checks the start-up path. Ad calls are refused before the SDK is started; then startSdk with a
 * banner and an MPU unit leads to both being fetched into the cache. It also checks that device
 * info reports android_phone, that the application rather than the activity is held as context,
 * and that an installation id is written to shared preferences.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.view.VelneZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: VelneZa.with() readies the SDK, prefetches the configured units and keeps an installation id. */
@RunWith(RobolectricTestRunner.class)
public class InitialiseTest {

    @Test
    public void withPrefetchesConfiguredUnitsAndKeepsInstallationId() throws Exception {
        // An activity built but never handed to the SDK, used to show that showInterstitial
        // returns false before the SDK is started.
        Activity early = Robolectric.buildActivity(Activity.class).get();
        assertFalse("ad calls before with() are refused", VelneZa.showInterstitial(early));

        TestHost.startSdk("{\"units\": [{\"ad_type\": \"banner\"}, {\"ad_type\": \"mpu\", \"is_rewarded\": false}]}");

        assertEquals("android_phone", VelneZa.getInstance().getDeviceInfo().toJavascriptString());
        assertSame("the SDK keeps no activity", TestHost.activity.getApplication(), VelneZa.getInstance().getContext());
        TestHost.waitFor("the configured units to be cached", () ->
                AdManager.getInstance().getCachedAd(AdType.BANNER, null, null, null, false).html != null
                        && AdManager.getInstance().getCachedAd(AdType.MPU, null, null, null, false).html != null);
        assertTrue(AdManager.getInstance().getCachedAd(AdType.MPU, null, null, null, false).html.contains("mpu ad"));
        // The id appears only later, so the test waits for it before comparing it with the stored
        // preference; mode 0 is Context.MODE_PRIVATE.
        TestHost.waitFor("the installation id", () -> VelneZa.getInstance().getInstallationUuid() != null);
        assertEquals(VelneZa.getInstance().getInstallationUuid(), early.getApplicationContext()
                .getSharedPreferences("com.velneza.sdk.VelneZa", 0).getString("PREFS_INSTALLATION_UUID", null));
    }
}
