package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * VideoAd's readiness: the daily play limit, a video cached for a device, and a creative without a
 * video URL or with a download cut short failing.
 */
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

        VideoAd.cache(DeviceInfo.ANDROID_TABLET, "300x250", AdType.VIDEO, "tablet", false);
        TestHost.waitFor("the tablet's video", () -> VideoAd.getVideoAdInstance(DeviceInfo.ANDROID_TABLET, "300x250",
                AdType.VIDEO, "tablet", false).mState == VideoAd.State.READY);
        assertTrue("a video cached for a device shows for it",
                VideoAd.show(TestHost.activity, "tablet", false, DeviceInfo.ANDROID_TABLET, "300x250", false));

        VelneZa.debugSetAdServerUrl(TestHost.serveRaw(TestHost.response(200,
                "<html><body><video src=\"http://127.0.0.1/clip.mov\"></video></body></html>")));
        VelneZa.cacheInterstitialVideo("no-video");
        RecordingListener listener = new RecordingListener();
        VelneZa.addInterstitialVideoListener(listener, "no-video");
        TestHost.waitFor("the failure", () -> !listener.events.isEmpty());
        assertEquals("failed", listener.events.get(0));
        assertFalse(VideoAd.isDownloading(AdType.VIDEO, "no-video", false));
        assertFalse(VelneZa.isInterstitialVideoReady("no-video"));

        String clip = TestHost.serveRaw(TestHost.CUT_SHORT_RESPONSE)
                + "/cut.mp4";
        VelneZa.debugSetAdServerUrl(TestHost.serveRaw(TestHost.response(200,
                "<html><body><video src=\"" + clip + "\"></video></body></html>")));
        VelneZa.cacheInterstitialVideo("cut");
        RecordingListener cut = new RecordingListener();
        VelneZa.addInterstitialVideoListener(cut, "cut");
        TestHost.waitFor("the cut download to fail", () -> !cut.events.isEmpty());
        assertEquals("failed", cut.events.get(0));
        assertFalse("no part of the video is left to pass for it", new File(new File(TestHost.activity.getExternalCacheDir(),
                "VelneZaVideoCache"), clip.hashCode() + ".mp4").exists());
    }
}
