package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.StubAdServer;

/** J5: an offer clicked in the rewarded offerwall is polled until the server confirms it, then rewarded. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    @Test
    public void clickedOfferIsPolledAndRewarded() throws Exception {
        TestHost.startSdk();
        RecordingListener listener = new RecordingListener();
        VelneZa.addRewardedOfferwallListener(listener);
        try {
            VelneZa.addRewardedOfferwallListener(new RecordingListener());
            fail("one offerwall listener at a time");
        } catch (VelneZaException expected) {
            // the first one stays
        }
        VelneZa.cacheRewardedOfferwall();

        assertTrue(VelneZa.showRewardedOfferwall(TestHost.activity));
        TestHost.waitFor("the offerwall to be started", () -> shadowOf(TestHost.activity).peekNextStartedActivity() != null);
        InterstitialActivity shown = TestHost.launchStarted(TestHost.activity, InterstitialActivity.class).get();
        AgWebView webView = TestHost.find(shown.getWindow().getDecorView(), AgWebView.class);
        String openUrl = TestHost.creativeLink(webView, "mraid://open");
        Uri offer = Uri.parse(Uri.parse(openUrl).getQueryParameter("url"));
        assertEquals("1", offer.getQueryParameter("is_rewarded"));

        TestHost.load(webView, openUrl);
        VelneZa.onActivityResult(InterstitialActivity.ACTIVITY_REQUEST_CODE, shadowOf(shown).getResultCode(), null, null, true);
        assertEquals("clicked", listener.events.get(0));

        TestHost.waitFor("the reward, after the first poll about 30 s on", 60000,
                () -> listener.events.contains("reward " + StubAdServer.REWARD_TOKENS + " " + StubAdServer.REWARD_TOKENS_NAME));
    }
}
