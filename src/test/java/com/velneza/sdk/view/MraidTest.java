package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velneza.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J11: mraid:// URLs the ad loads reach MraidBridge, are carried out and answered; other URLs are blocked. */
@RunWith(RobolectricTestRunner.class)
public class MraidTest {

    @Test
    public void commandsAreDispatchedAndAnswered() throws Exception {
        TestHost.startSdk();
        VelneZa.cacheBanner("mraid");
        BannerView banner = new BannerView(TestHost.activity, "mraid");
        TestHost.activity.setContentView(banner);
        assertTrue(banner.show());
        TestHost.waitFor("the banner", () -> banner.isReady());

        // useCustomClose with true switches the banner's custom-close flag on.
        assertTrue(TestHost.load(banner.getWebView(), "mraid://useCustomClose?shouldUseCustomClose=true"));
        assertTrue(banner.isUseCustomClose());
        // width=wide is not a number, so resize is refused with an error event.
        TestHost.load(banner.getWebView(), "mraid://resize?width=wide&height=50&x=0&y=0");
        TestHost.load(banner.getWebView(), "mraid://muteVideo");
        TestHost.load(banner.getWebView(), "mraid://nosuchcommand");
        assertTrue("an open without a url is answered too", TestHost.load(banner.getWebView(), "mraid://open"));
        // before holds the script count, so the blocked URL can be shown to add none.
        int before = TestHost.scripts(banner.getWebView()).size();
        assertTrue("other URLs are blocked", TestHost.load(banner.getWebView(), "https://example.org/page"));
        assertEquals(before, TestHost.scripts(banner.getWebView()).size());

        List<String> scripts = TestHost.scripts(banner.getWebView());
        assertTrue(scripts.contains("javascript:window.mraidbridge.nativeCallComplete(\"useCustomClose\")"));
        int error = scripts.indexOf("javascript:window.mraidbridge.notifyErrorEvent(\"resize\", \"Invalid resize parameters\")");
        assertTrue(error >= 0);
        // The completion must be the very next script after the error event, so the error is
        // reported before the call counts as done.
        assertEquals("javascript:window.mraidbridge.nativeCallComplete(\"resize\")", scripts.get(error + 1));
        assertTrue(scripts.contains("javascript:window.mraidbridge.nativeCallComplete(\"muteVideo\")"));
        // The unknown command is answered too, though not under its own name.
        assertTrue(scripts.contains("javascript:window.mraidbridge.nativeCallComplete(\"\")"));
        assertTrue(scripts.contains("javascript:window.mraidbridge.nativeCallComplete(\"open\")"));
        assertTrue("the size change event gets width and height", scripts.stream()
                .anyMatch(js -> js.matches("javascript:mraidbridge\\.notifySizeChangeEvent\\(\\d+,\\d+\\)")));

        // Expand hands the banner's HTML to a new InterstitialActivity, which is read from the
        // activity's started intents.
        TestHost.load(banner.getWebView(), "mraid://expand");
        Intent expanded = shadowOf(TestHost.activity).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), expanded.getComponent().getClassName());
        assertTrue(expanded.getStringExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT).contains("banner ad"));
    }
}
