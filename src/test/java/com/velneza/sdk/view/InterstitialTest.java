package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J4: a cached interstitial opens InterstitialActivity; click and close come back as results to the
 * listeners; loadAd reports the prefetched page.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void interstitialShowsAndReportsClickAndClose() throws Exception {
        TestHost.startSdk();
        RecordingListener listener = new RecordingListener();
        VelneZa.addInterstitialListener(listener);
        VelneZa.cacheInterstitial();
        assertTrue(Interstitial.isReady(false));

        assertTrue(VelneZa.showInterstitial(TestHost.activity));
        TestHost.waitFor("InterstitialActivity to be started", () -> shadowOf(TestHost.activity).peekNextStartedActivity() != null);
        InterstitialActivity shown = TestHost.launchStarted(TestHost.activity, InterstitialActivity.class).get();
        AgWebView webView = TestHost.find(shown.getWindow().getDecorView(), AgWebView.class);
        assertTrue(TestHost.loadedHtml(webView).contains("interstitial ad"));

        String landing = "http://127.0.0.1:" + TestHost.server.getPort() + "/landing/interstitial";
        assertTrue(TestHost.load(webView, "mraid://open?url=" + Uri.encode(landing)));
        Intent browser = shadowOf(shown).getNextStartedActivity();
        assertEquals(Uri.parse(landing), browser.getData());
        assertTrue(shown.isFinishing());
        assertEquals(InterstitialActivity.RESULT_CLICKED, shadowOf(shown).getResultCode());
        VelneZa.onActivityResult(InterstitialActivity.ACTIVITY_REQUEST_CODE, shadowOf(shown).getResultCode(), null, null, false);

        assertTrue(VelneZa.showInterstitial(TestHost.activity));
        TestHost.waitFor("the second InterstitialActivity", () -> shadowOf(TestHost.activity).peekNextStartedActivity() != null);
        InterstitialActivity second = TestHost.launchStarted(TestHost.activity, InterstitialActivity.class).get();
        TestHost.load(TestHost.find(second.getWindow().getDecorView(), AgWebView.class), "mraid://close");
        VelneZa.onActivityResult(InterstitialActivity.ACTIVITY_REQUEST_CODE, shadowOf(second).getResultCode(), null, null, false);

        assertEquals(Arrays.asList("clicked", "closed"), listener.events);

        Interstitial.loadAd(false);
        TestHost.waitFor("loadAd's prefetched page to finish", () -> listener.events.contains("loaded"));
    }
}
