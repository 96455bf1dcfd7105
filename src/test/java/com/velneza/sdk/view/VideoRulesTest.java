package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** VideoAd's readiness: the daily play limit, and a creative without a video URL failing. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {

    @Test
    public void readinessFollowsDailyLimitAndVideoUrl() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheInterstitialVideo("daily");
        TestHost.waitFor("the video", () -> VelneZa.isInterstitialVideoReady("daily"));

        VelneZa velneZa = VelneZa.getInstance();
        velneZa.putIntProperty("DailyUserVideoPlayed", 10);
        velneZa.putLongProperty("DailyUserVideoPlayedTimestamp", System.currentTimeMillis());
        assertFalse("10 plays today reach the server's limit of 10", VelneZa.isInterstitialVideoReady("daily"));
        velneZa.putLongProperty("DailyUserVideoPlayedTimestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        assertTrue("yesterday's plays do not count", VelneZa.isInterstitialVideoReady("daily"));

        VelneZa.debugSetAdServerUrl(TestHost.serveRaw(TestHost.response(200,
                "<html><body><video src=\"http://127.0.0.1/clip.mov\"></video></body></html>")));
        VelneZa.cacheInterstitialVideo("no-video");
        RecordingListener listener = new RecordingListener();
        VelneZa.addInterstitialVideoListener(listener, "no-video");
        TestHost.waitFor("the failure", () -> !listener.events.isEmpty());
        assertEquals("failed", listener.events.get(0));
        assertFalse(VideoAd.isDownloading(AdType.VIDEO, "no-video", false));
        assertFalse(VelneZa.isInterstitialVideoReady("no-video"));
    }
}
