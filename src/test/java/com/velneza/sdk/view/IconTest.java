/*
 * Shows an IconView, whose children include an IconVideoView and an IconImageView, once the video
 * icon is cached. When the image child is the one shown, a click on it switches to the video. The
 * video's maximize command then starts VideoAdActivity with HTML that plays a local file. The
 * video's refresh handler stops once the view is removed.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: IconView shows the video or the image icon, a click switches to the video, whose maximize opens VideoAdActivity. */
@RunWith(RobolectricTestRunner.class)
public class IconTest {

    @Test
    public void iconSwitchesToVideoAndMaximizes() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheIcon();
        IconView icon = new IconView(TestHost.activity);
        TestHost.activity.setContentView(icon);
        IconVideoView video = TestHost.find(icon, IconVideoView.class);
        IconImageView image = TestHost.find(icon, IconImageView.class);
        // show is called only after VIDEO_ICON is ready, so the video child can be used.
        TestHost.waitFor("the video icon to be ready", () -> VideoAd.isReady(AdType.VIDEO_ICON, null, false));

        assertTrue(icon.show());
        // Either child may be the one shown; only when the image is visible does the test click it
        // and move time on 1400 ms, after which the video is expected to be visible.
        if (image.getVisibility() == View.VISIBLE) {
            TestHost.waitFor("the image icon", () -> shadowOf(image.getWebView()).getLastLoadDataWithBaseURL() != null);
            assertTrue(TestHost.loadedHtml(image.getWebView()).contains("icon ad"));
            TestHost.load(image.getWebView(), "mraid://open?url=http%3A%2F%2F127.0.0.1%2Flanding");
            TestHost.skip(1400);
        }
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(TestHost.loadedHtml(video.getWebView()).contains("data-ad-type=\"video_icon\""));

        TestHost.load(video.getWebView(), "mraid://maximizeIconVideo");
        Intent started;
        // The earlier click may have started another activity, so started intents are taken one by
        // one until the VideoAdActivity one turns up or none is left.
        do {
            started = shadowOf(TestHost.activity).getNextStartedActivity();
        } while (started != null && !VideoAdActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("maximize opens the video full screen", started != null);
        assertTrue(started.getStringExtra("INTENT_PARAM_AD_HTML_CONTENT").contains("src=\"file://"));

        // Replacing the content view removes the icon, which must clear the handler's pending
        // work.
        assertTrue("the video icon refreshes while shown", video.checkIconHandler.hasMessagesOrCallbacks());
        TestHost.activity.setContentView(new View(TestHost.activity));
        assertFalse("a removed video icon stops refreshing", video.checkIconHandler.hasMessagesOrCallbacks());
    }
}
