package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import adserver.StubAdServer;

/** J7: a rewarded video watched to its end pays the reward its headers name when it is closed. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Test
    public void videoWatchedToTheEndIsRewardedOnClose() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheRewardedVideo();
        RecordingListener listener = new RecordingListener();
        VelneZa.addRewardedVideoListener(listener);
        TestHost.waitFor("the rewarded video to be ready", VelneZa::isRewardedVideoReady);

        assertTrue(VelneZa.showRewardedVideo(TestHost.activity));
        VideoAdActivity shown = TestHost.launchStarted(TestHost.activity, VideoAdActivity.class).get();
        VideoAdView view = TestHost.find(shown.getWindow().getDecorView(), VideoAdView.class);
        String endVideo = TestHost.creativeLink(view.getWebView(), "mraid://endVideo");

        TestHost.load(view.getWebView(), endVideo);
        TestHost.load(view.getWebView(), "mraid://replayVideo");
        shown.onBackPressed();
        assertFalse("a replay takes the reward back until the video ends again", shown.isFinishing());
        TestHost.load(view.getWebView(), endVideo);
        shown.onBackPressed();

        assertTrue(shown.isFinishing());
        assertEquals(Arrays.asList("loaded", "reward " + StubAdServer.REWARD_TOKENS + " " + StubAdServer.REWARD_TOKENS_NAME,
                "closed"), listener.events);
    }
}
