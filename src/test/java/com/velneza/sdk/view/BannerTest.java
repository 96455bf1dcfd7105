/*
 * Follows a BannerView through its life. It reads its placement from XML, shows the cached banner
 * and gets the bridge scripts once the page finishes. It then refreshes on a timer and on demand,
 * marks a failed load with a black background, and keeps its WebView across detach and reattach
 * until destroy. Listener events are kept as strings in one list, which count tallies to tell a
 * new load from the first.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.FrameLayout;

import com.velneza.sdk.R;
import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * J3: a cached banner is shown in BannerView's WebView, gets the MRAID state on page finish, and
 * refreshes; it keeps its WebView across a detach until destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void bannerShowsCachedAdAndRefreshes() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheBanner("home");
        BannerView banner = new BannerView(TestHost.activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.placementName, "home").build());
        assertEquals("the placement comes from the XML attribute", "home", banner.getPlacementName());
        // A 320 by 50 layout in the activity attaches the banner before show is called.
        TestHost.activity.setContentView(banner, new FrameLayout.LayoutParams(320, 50));
        final List<String> events = new ArrayList<>();
        banner.addListener(new RecordingAdViewListener(events));

        assertTrue(banner.show());
        TestHost.waitFor("the banner to load", () -> events.contains("loaded"));
        assertTrue(TestHost.loadedHtml(banner.getWebView()).contains("banner ad"));
        // The scripts run in the WebView must include the mute state, the platform string that
        // device info also reports, and the MRAID default state.
        List<String> scripts = TestHost.scripts(banner.getWebView());
        assertTrue(scripts.toString(), scripts.stream().anyMatch(js -> js.startsWith("javascript:vpaidbridge.setIsMuted(")));
        assertTrue(scripts.contains("javascript:vpaidbridge.setPlatform('android_phone')"));
        assertTrue(scripts.contains("javascript:mraidbridge.setState(\"default\")"));
        // A successful load leaves the WebView transparent; the failed refresh below turns it
        // black.
        assertEquals(Color.TRANSPARENT, Shadows.shadowOf(banner.getWebView()).getBackgroundColor());
        assertEquals("a load is told once, when its page finished", 1, count(events, "loaded"));

        // loads is the count before auto refresh, so the wait passes only on a load that came
        // after one REFRESH_PERIOD was skipped.
        int loads = count(events, "loaded");
        banner.setAutoRefreshEnabled(true);
        TestHost.skip(AdController.REFRESH_PERIOD);
        TestHost.waitFor("a refresh to load a new ad", () -> count(events, "loaded") > loads);

        // Pointing the SDK at a closed server makes the next refresh fail while reading the
        // response, reported as RESPONSE_READ_ERROR.
        VelneZa.debugSetAdServerUrl(TestHost.closedServerUrl());
        banner.refresh();
        TestHost.waitFor("the failed refresh", () -> events.contains("failed " + ErrorCode.RESPONSE_READ_ERROR));
        assertEquals(Color.BLACK, Shadows.shadowOf(banner.getWebView()).getBackgroundColor());

        // Removing and re-adding the banner must not destroy its WebView; only destroy() does.
        FrameLayout parent = (FrameLayout) banner.getParent();
        parent.removeView(banner);
        parent.addView(banner);
        assertFalse("a detached and attached banner keeps its WebView", Shadows.shadowOf(banner.getWebView()).wasDestroyCalled());
        banner.destroy();
        assertTrue(Shadows.shadowOf(banner.getWebView()).wasDestroyCalled());
    }

    /**
     * Counts the exact matches of event in events, 0 for an empty list; contains() could not tell
     * a first load from a second.
     */
    private static int count(List<String> events, String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Turns each VelneZaAdViewListener callback into a string in the list the test owns; failures
     * carry the error code's string form, which is what the failed-refresh wait looks for.
     */
    static class RecordingAdViewListener implements VelneZaAdViewListener {
        private final List<String> mEvents;

        RecordingAdViewListener(List<String> events) {
            mEvents = events;
        }

        @Override
        public void onAdLoaded(AdView adView) {
            mEvents.add("loaded");
        }

        @Override
        public void onAdFailed(AdView adView, ErrorCode errorCode) {
            mEvents.add("failed " + errorCode);
        }

        @Override
        public void onAdClicked(AdView adView) {
            mEvents.add("clicked");
        }

        @Override
        public void onAdClose(AdView adView) {
            mEvents.add("close");
        }
    }
}
