package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.utils.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.logging.Level;

/** J14: the host app's manifest meta-data turn on debug (panel, back in videos); setLogLevel filters the log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void debugMetaDataAndLogLevelTakeEffect() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
        metaData.putBoolean(GlobalSettings.META_DEBUG, true);
        metaData.putInt(GlobalSettings.META_CACHED_VIDEO_FILES, 2);
        TestHost.startSdk();
        assertTrue(GlobalSettings.getInstance().isDebug());
        assertEquals(2, GlobalSettings.getInstance().cachedVideoFiles());

        Intent intent = new Intent(TestHost.activity, InterstitialActivity.class)
                .putExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT, "<html><body>ad</body></html>");
        InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        FrameLayout layout = (FrameLayout) TestHost.find(interstitial.getWindow().getDecorView(), InterstitialView.class).getParent();
        assertTrue("the debug panel sits over the ad", layout.getChildAt(1) instanceof LinearLayout);

        Intent videoIntent = new Intent(TestHost.activity, VideoAdActivity.class)
                .putExtra("INTENT_PARAM_MAP_KEY", "not-cached")
                .putExtra("INTENT_PARAM_AD_HTML_CONTENT", "<html><body><video src=\"file:///v.mp4\"></video></body></html>");
        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, videoIntent).setup().get();
        video.onBackPressed();
        assertTrue("debug lets back close a video before its end", video.isFinishing());

        VelneZa.setLogLevel(Level.WARNING);
        ShadowLog.clear();
        AgLog.d("debug line");
        AgLog.w("warning line");
        assertEquals(1, ShadowLog.getLogsForTag("VelneZa").size());
        assertEquals("warning line", ShadowLog.getLogsForTag("VelneZa").get(0).msg);
    }
}
