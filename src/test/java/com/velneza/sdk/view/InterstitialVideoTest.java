package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** J6: an interstitial video is downloaded, pre-rendered and played in VideoAdActivity; close reaches listeners. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialVideoTest {

    @Test
    public void videoIsDownloadedShownAndClosed() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheInterstitialVideo();
        RecordingListener listener = new RecordingListener();
        VelneZa.addInterstitialVideoListener(listener);
        assertFalse(VelneZa.isInterstitialVideoReady());

        TestHost.waitFor("the video to be ready", VelneZa::isInterstitialVideoReady);
        assertEquals("loaded", listener.events.get(0));
        File cacheFolder = new File(TestHost.activity.getExternalCacheDir(), "VelneZaVideoCache");
        File[] videos = cacheFolder.listFiles();
        assertEquals(1, videos.length);
        VideoAd ad = VideoAd.getVideoAdInstance(null, null, AdType.VIDEO, null, false);
        assertTrue(ad.mCachedHtml.contains("src=\"file://" + videos[0].getAbsolutePath() + "\""));

        assertTrue(VelneZa.showInterstitialVideo(TestHost.activity));
        ActivityController<VideoAdActivity> shown = TestHost.launchStarted(TestHost.activity, VideoAdActivity.class);
        VideoAdView view = TestHost.find(shown.get().getWindow().getDecorView(), VideoAdView.class);
        // Time is moved on 1000 ms because playback is expected to start one second after resume.
        TestHost.skip(1000);
        assertTrue("playback starts a second after resume", view.isWasStartPlaying());
        assertTrue(TestHost.scripts(view.getWebView()).contains("javascript:mraidbridge.notifyReadyEvent()"));
        shown.pause();
        assertTrue(TestHost.scripts(view.getWebView()).contains("javascript:vpaidbridge.notifyVideoPause()"));
        shown.resume();
        // recreate stands for rotation; the same VideoAdView instance must be found in the new
        // window.
        shown.recreate();
        assertSame("the playing video survives rotation", view,
                TestHost.find(shown.get().getWindow().getDecorView(), VideoAdView.class));

        shown.get().onBackPressed();
        assertFalse("back is blocked until the video ended", shown.get().isFinishing());
        TestHost.load(view.getWebView(), "mraid://close");
        assertTrue(shown.get().isFinishing());
        // subList(0, 2) leaves room for the third event, the next video's load, which arrives
        // later and is checked on its own.
        assertEquals(Arrays.asList("loaded", "closed"), listener.events.subList(0, 2));
        TestHost.waitFor("the next video to be cached", () -> listener.events.size() == 3);
        assertEquals("loaded", listener.events.get(2));
        shown.pause().stop().destroy();
        assertTrue("no settings observer outlives the activity", shadowOf(TestHost.activity.getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }
}
