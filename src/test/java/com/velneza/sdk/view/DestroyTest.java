/*
 * Checks that VelneZa.destroy() drops the interstitial and video listeners: both kinds of ad are
 * still loaded afterwards, yet neither listener records an event.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertTrue;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: after VelneZa.destroy() the listeners hear nothing more. */
@RunWith(RobolectricTestRunner.class)
public class DestroyTest {

    @Test
    public void destroyDropsListeners() throws Exception {
        TestHost.startSdk();
        RecordingListener interstitialListener = new RecordingListener();
        RecordingListener videoListener = new RecordingListener();
        VelneZa.addInterstitialListener(interstitialListener);
        VelneZa.cacheInterstitialVideo();
        VelneZa.addInterstitialVideoListener(videoListener);

        VelneZa.destroy();
        Interstitial.loadAd(false);
        // Waiting until both loads have finished matters: checking the lists sooner would pass
        // even if destroy kept the listeners, since no event could have arrived yet.
        TestHost.waitFor("the video and the interstitial to load",
                () -> VelneZa.isInterstitialVideoReady() && Interstitial.getRecentResourcesPrefetchingTime() > 0);
        assertTrue(interstitialListener.events.isEmpty());
        assertTrue(videoListener.events.isEmpty());
    }
}
