package com.velneza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.view.AgWebView;
import com.velneza.sdk.view.InterstitialActivity;
import com.velneza.sdk.view.VelneZa;
import com.velneza.sdk.view.VideoAd;
import com.velneza.sdk.view.VideoAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adserver.StubAdServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server and plays the host's part
 * Robolectric does not: it launches the activities the SDK starts and hands their results back,
 * reports the WebViews' page finishes (TestHost), and loads the creatives' mraid:// links as a
 * person tapping them would. It asserts nothing: it prints what happens.
 * Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private ExampleActivity app;

    @Test
    public void run() throws Exception {
        // Started first because its base URL goes into the extra that onCreate reads.
        StubAdServer server = StubAdServer.start(0);
        step("stand-in ad server at " + server.getBaseUrl());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_AD_SERVER, server.getBaseUrl());
        // setup() takes the activity through create, start and resume, so onCreate has registered
        // every listener and started caching before the first step.
        app = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();

        step("banner: tap the ad");
        AgWebView bannerPage = TestHost.find(app.banner, AgWebView.class);
        // The banner WebView must have received its HTML through loadDataWithBaseURL before a link
        // can be taken from the creative.
        TestHost.waitFor("the banner", () -> shadowOf(bannerPage).getLastLoadDataWithBaseURL() != null);
        tap(bannerPage, "mraid://open");

        step("offerwall: tap an offer (the server confirms it about 30 s later)");
        // The offerwall is tapped early and its reward is awaited only at the end, so the other
        // formats run while the server's confirmation is pending.
        app.offerwallButton.performClick();
        showAndTap(InterstitialActivity.class, "mraid://open");

        step("interstitial: tap the ad, then show another and close it");
        app.interstitialButton.performClick();
        showAndTap(InterstitialActivity.class, "mraid://open");
        app.interstitialButton.performClick();
        // The second interstitial is closed rather than opened, so both the click and the close
        // callbacks show up in the log.
        showAndTap(InterstitialActivity.class, "mraid://close");

        step("interstitial video: watch it to the end and close it");
        TestHost.waitFor("the interstitial video", VelneZa::isInterstitialVideoReady);
        app.videoButton.performClick();
        watchVideo();

        step("rewarded video: watch it to the end and close it");
        TestHost.waitFor("the rewarded video", VelneZa::isRewardedVideoReady);
        app.rewardedVideoButton.performClick();
        watchVideo();

        step("icon: show it and tap it");
        // The icon is shown only once the video icon reports ready; IconView holds more than one
        // child, and only the visible one is the icon on screen.
        TestHost.waitFor("the video icon", () -> VideoAd.isReady(AdType.VIDEO_ICON, null, false));
        app.icon.show();
        View shownIcon = visibleChild(app.icon);
        AgWebView iconPage = TestHost.find(shownIcon, AgWebView.class);
        TestHost.waitFor("the icon", () -> shadowOf(iconPage).getLastLoadDataWithBaseURL() != null);
        // Prints the shown child's class name to record which kind of icon was chosen.
        ExampleActivity.print("icon: showing the " + shownIcon.getClass().getSimpleName());
        tap(iconPage, "mraid://open");

        step("mpu video: it plays once ready and on screen; tap it");
        // Polled through the method reference until the MPU view reports that it has started
        // playing, which needs both a loaded ad and the view on screen.
        TestHost.waitFor("the MPU video to play", app.mpuVideo::isWasStartPlaying);
        ExampleActivity.print("mpu video: playing");
        tap(TestHost.find(app.mpuVideo, AgWebView.class), "mraid://open");

        step("offerwall: waiting for the server to confirm the offer");
        // Overrides the default wait with 90000 ms and scans every printed line with anyMatch, so
        // the reward counts even if it arrived during an earlier step.
        TestHost.waitFor("the offerwall reward", 90000, () -> ExampleActivity.printed.stream()
                .anyMatch(line -> line.startsWith("offerwall: onRewardedSucceeded")));
        step("done");
        server.stop();
    }

    private static void step(String text) {
        ExampleActivity.print("== " + text);
    }

    /** Loads the creative's link that starts with the given prefix, as a tap on it would. */
    private static void tap(AgWebView page, String linkPrefix) {
        // Works on any AgWebView, whether it comes from the example screen or from an ad
        // activity's decor view.
        TestHost.load(page, TestHost.creativeLink(page, linkPrefix));
    }

    /**
     * Waits until the example activity has asked to start another activity, launches it as the
     * given type, taps the link in its WebView, and only then hands back its result, so the result
     * reflects the tap.
     */
    private void showAndTap(Class<? extends Activity> type, String linkPrefix) throws Exception {
        TestHost.waitFor("the ad activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<? extends Activity> shown = TestHost.launchStarted(app, type);
        tap(TestHost.find(shown.get().getWindow().getDecorView(), AgWebView.class), linkPrefix);
        handBack(shown);
    }

    private void watchVideo() throws Exception {
        ActivityController<VideoAdActivity> shown = TestHost.launchStarted(app, VideoAdActivity.class);
        // endVideo is loaded before close, in the order of a viewer who reaches the end and then
        // closes the ad.
        TestHost.skip(1000);
        AgWebView page = TestHost.find(shown.get().getWindow().getDecorView(), AgWebView.class);
        tap(page, "mraid://endVideo");
        tap(page, "mraid://close");
        handBack(shown);
    }

    /** Hands the finished ad activity's result to the example activity, as Android would. */
    private void handBack(ActivityController<? extends Activity> shown) {
        // Passes the launching intent with the shown activity's result code and result intent, so
        // the example activity's onActivityResult runs and forwards them to the SDK.
        shadowOf(app).receiveResult(shown.getIntent(), shadowOf(shown.get()).getResultCode(),
                shadowOf(shown.get()).getResultIntent());
    }

    /**
     * Returns the first VISIBLE child in index order and throws IllegalStateException when none is
     * visible; only the icon step uses it.
     */
    private static View visibleChild(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return group.getChildAt(i);
            }
        }
        throw new IllegalStateException("no icon shown");
    }
}
