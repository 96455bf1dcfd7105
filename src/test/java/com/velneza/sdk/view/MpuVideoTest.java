package com.velneza.sdk.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: MpuVideoView retries until its video is ready, plays it on screen and pauses when scrolled away. */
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

        assertFalse("not ready yet: show retries every 500 ms", mpu.show());
        TestHost.waitFor("the MPU video to start", mpu::isWasStartPlaying);
        assertTrue(TestHost.loadedHtml(mpu.getWebView()).contains("src=\"file://"));

        mpu.setTranslationY(-400);
        mpu.onScrollChanged();
        assertTrue(TestHost.scripts(mpu.getWebView()).contains("javascript:vpaidbridge.notifyVideoPause()"));
        mpu.setTranslationY(0);
        mpu.onScrollChanged();
        assertTrue(TestHost.scripts(mpu.getWebView()).contains("javascript:vpaidbridge.notifyVideoResume()"));
    }
}
