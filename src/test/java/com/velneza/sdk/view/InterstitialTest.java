package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * J4: an interstitial, the first fetched at show time, opens InterstitialActivity; close and click
 * come back as results to the listeners and open nothing more; loadAd reports the prefetched page.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void interstitialShowsAndReportsClickAndClose() throws Exception {
        TestHost.startSdk();
        RecordingListener listener = new RecordingListener();
        VelneZa.addInterstitialListener(listener);
        VelneZa.cacheInterstitial();
        // Only the placeholder is cached yet, so the first show fetches its ad at show time.
        assertTrue(Interstitial.isReady(false));

        assertTrue(VelneZa.showInterstitial(TestHost.activity));
        // The start can come after showInterstitial returns, so the test waits for the started
        // intent and then launches the activity through TestHost.
        TestHost.waitFor("InterstitialActivity to be started", () -> shadowOf(TestHost.activity).peekNextStartedActivity() != null);
        ActivityController<InterstitialActivity> first = TestHost.launchStarted(TestHost.activity, InterstitialActivity.class);
        InterstitialActivity shown = first.get();
        AgWebView webView = TestHost.find(shown.getWindow().getDecorView(), AgWebView.class);
        assertTrue(TestHost.loadedHtml(webView).contains("interstitial ad"));
        // Pause, stop, restart, start and resume stand for the app going to the background and
        // back; the WebView must not be destroyed along the way.
        first.pause().stop().restart().start().resume();
        assertFalse("the ad is still there after the app was in the background", shadowOf(webView).wasDestroyCalled());
        TestHost.load(webView, "mraid://close");
        assertEquals(InterstitialActivity.RESULT_CLOSED, shadowOf(shown).getResultCode());
        // The result code is handed on as the host activity's onActivityResult would hand it; the
        // listener's "closed" entry is expected from this.
        VelneZa.onActivityResult(InterstitialActivity.ACTIVITY_REQUEST_CODE, shadowOf(shown).getResultCode(), null, null, false);

        assertTrue(VelneZa.showInterstitial(TestHost.activity));
        TestHost.waitFor("the second InterstitialActivity", () -> shadowOf(TestHost.activity).peekNextStartedActivity() != null);
        InterstitialActivity second = TestHost.launchStarted(TestHost.activity, InterstitialActivity.class).get();
        // The landing URL points at the test server and is URL-encoded into the open command's url
        // parameter.
        String landing = "http://127.0.0.1:" + TestHost.server.getPort() + "/landing/interstitial";
        assertTrue(TestHost.load(TestHost.find(second.getWindow().getDecorView(), AgWebView.class), "mraid://open?url=" + Uri.encode(landing)));
        Intent browser = shadowOf(second).getNextStartedActivity();
        assertEquals(Uri.parse(landing), browser.getData());
        // A click both opens the URL and ends the interstitial with RESULT_CLICKED.
        assertTrue(second.isFinishing());
        assertEquals(InterstitialActivity.RESULT_CLICKED, shadowOf(second).getResultCode());
        VelneZa.onActivityResult(InterstitialActivity.ACTIVITY_REQUEST_CODE, shadowOf(second).getResultCode(), null, null, false);

        // Requests go out one at a time, so loadAd's page finishes after every follow-up request
        // of the two results has been answered.
        Interstitial.loadAd(false);
        TestHost.waitFor("loadAd's prefetched page to finish", () -> listener.events.contains("loaded"));
        assertEquals(Arrays.asList("closed", "clicked", "loaded"), listener.events);
        // The started-activity queue must be empty: neither result and not loadAd may open another
        // InterstitialActivity.
        assertNull("no InterstitialActivity that nobody asked for", shadowOf(TestHost.activity).peekNextStartedActivity());
    }
}
