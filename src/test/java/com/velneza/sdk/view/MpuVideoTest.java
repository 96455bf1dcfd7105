/*
 * Puts an MpuVideoView in a 300 by 250 frame. It checks that show returns false while the video is
 * not cached, yet playback starts later anyway. Moving the view off screen pauses the video and
 * moving it back resumes it. After removal and re-adding, the window's scroll event still reaches
 * the view. It also checks the rewarded XML attribute.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velneza.sdk.R;
import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * J8: MpuVideoView retries until its video is ready, plays it on screen and pauses when scrolled
 * away, also after a reattach; from XML it reads the rewarded attribute.
 */
@RunWith(RobolectricTestRunner.class)
public class MpuVideoTest {

    @Test
    public void mpuVideoStartsWhenReadyAndPausesOffScreen() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheMpuVideo();
        MpuVideoView mpu = new MpuVideoView(TestHost.activity);
        FrameLayout root = new FrameLayout(TestHost.activity);
        root.addView(mpu, new FrameLayout.LayoutParams(300, 250));
        TestHost.activity.setContentView(root);

        // show returns false here, yet the wait below passes, so the view keeps trying on its own.
        assertFalse("not ready yet: show retries every 500 ms", mpu.show());
        TestHost.waitFor("the MPU video to start", mpu::isWasStartPlaying);
        assertTrue(TestHost.loadedHtml(mpu.getWebView()).contains("src=\"file://"));

        // With a height of 250, a translation of -400 puts the view between -400 and -150, wholly
        // above the top edge, so onScrollChanged sends a pause; back at 0 it sends a resume.
        mpu.setTranslationY(-400);
        mpu.onScrollChanged();
        assertTrue(TestHost.scripts(mpu.getWebView()).contains("javascript:vpaidbridge.notifyVideoPause()"));
        mpu.setTranslationY(0);
        mpu.onScrollChanged();
        assertTrue(TestHost.scripts(mpu.getWebView()).contains("javascript:vpaidbridge.notifyVideoResume()"));

        root.removeView(mpu);
        root.addView(mpu, new FrameLayout.LayoutParams(300, 250));
        // Counting pauses first lets the assert require exactly one new pause from the scroll
        // below.
        int pauses = Collections.frequency(TestHost.scripts(mpu.getWebView()), "javascript:vpaidbridge.notifyVideoPause()");
        mpu.setTranslationY(-400);
        // What the window does when its content scrolls.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(mpu.getViewTreeObserver());
        assertEquals("scrolling still pauses after a reattach", pauses + 1,
                Collections.frequency(TestHost.scripts(mpu.getWebView()), "javascript:vpaidbridge.notifyVideoPause()"));

        MpuVideoView rewarded = new MpuVideoView(TestHost.activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.rewarded, "true").build());
        assertTrue("the rewarded XML attribute is read", rewarded.getIsRewarded());
    }
}
