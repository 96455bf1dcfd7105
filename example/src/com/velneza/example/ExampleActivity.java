/*
 * Builds one screen that hooks every ad format of the SDK to printing listeners, so each callback
 * becomes one line in the Android log, on standard output and in the shared printed list. onCreate
 * first stores the ad server address from the launching intent in the default shared preferences.
 * It then sets up the SDK, registers the listeners, asks for every format to be cached, and lays
 * out the banner, MPU video and icon views above four buttons that call the matching show method.
 * ExampleRun drives this screen and reads printed to know when a step has finished.
 */
package com.velneza.example;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.AdView;
import com.velneza.sdk.view.BannerView;
import com.velneza.sdk.view.IconView;
import com.velneza.sdk.view.MpuVideoView;
import com.velneza.sdk.view.VelneZa;
import com.velneza.sdk.view.VelneZaAdViewListener;
import com.velneza.sdk.view.VelneZaException;
import com.velneza.sdk.view.VelneZaRewardedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app screen using the SDK as an app would: a banner, an MPU video and an icon on screen, and
 * buttons for an interstitial, a rewarded offerwall, an interstitial video and a rewarded video.
 * The ad server comes from the "ad_server" extra (the stand-in in stubs/).
 */
public class ExampleActivity extends FragmentActivity {
    /**
     * Intent extra holding the ad server base URL; ExampleRun sets it and onCreate copies it into
     * the preference of the same name.
     */
    public static final String EXTRA_AD_SERVER = "ad_server";

    /**
     * Package-private so ExampleRun, in the same package, can search these views and click the
     * buttons directly.
     */
    BannerView banner;
    IconView icon;
    MpuVideoView mpuVideo;
    Button interstitialButton;
    Button offerwallButton;
    Button videoButton;
    Button rewardedVideoButton;

    /** Every line printed, for the run to wait on. */
    static final List<String> printed = new CopyOnWriteArrayList<>();

    /**
     * Adds to printed before writing anywhere else, so a waiting run can see the line as soon as
     * it exists; the CopyOnWriteArrayList lets the run stream over the list while lines are still
     * being added, without a ConcurrentModificationException.
     */
    static void print(String line) {
        printed.add(line);
        System.out.println(line);
        Log.i("VelneZaExample", line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit() writes synchronously, so the value is stored before VelneZa.with on the next
        // line runs; a missing extra gives null, and putString with null removes the key.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("ad_server", getIntent().getStringExtra(EXTRA_AD_SERVER)).commit();
        VelneZa.with(this, "example-publisher");

        VelneZa.addInterstitialListener(new PrintingListener("interstitial"));
        try {
            // Only this registration can throw VelneZaException; its message is printed instead,
            // and onCreate goes on to cache every format.
            VelneZa.addRewardedOfferwallListener(new PrintingListener("offerwall"));
        } catch (VelneZaException e) {
            print("offerwall: " + e.getMessage());
        }
        // Every format is cached at startup so the buttons and views have an ad to show once
        // loading finishes.
        VelneZa.cacheInterstitial();
        VelneZa.cacheRewardedOfferwall();
        VelneZa.cacheInterstitialVideo();
        VelneZa.addInterstitialVideoListener(new PrintingListener("interstitial video"));
        VelneZa.cacheRewardedVideo();
        VelneZa.addRewardedVideoListener(new PrintingListener("rewarded video"));
        VelneZa.cacheBanner();
        VelneZa.cacheIcon();
        VelneZa.cacheMpuVideo();

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        banner = new BannerView(this);
        banner.addListener(new PrintingViewListener("banner"));
        screen.addView(banner, BannerView.createLayoutParams(this));
        mpuVideo = new MpuVideoView(this);
        mpuVideo.addListener(new PrintingViewListener("mpu video"));
        // 300 by 250 and 128 by 128 are pixel sizes, since LayoutParams takes pixels and not dips.
        screen.addView(mpuVideo, new LinearLayout.LayoutParams(300, 250));
        icon = new IconView(this);
        icon.addListener(new PrintingViewListener("icon"));
        screen.addView(icon, new LinearLayout.LayoutParams(128, 128));

        interstitialButton = button(screen, "Interstitial");
        // Each click prints the show call's return value after the format name, e.g. a line
        // starting "interstitial: show -> ".
        interstitialButton.setOnClickListener(v -> print("interstitial: show -> " + VelneZa.showInterstitial(this)));
        offerwallButton = button(screen, "Offerwall");
        offerwallButton.setOnClickListener(v -> print("offerwall: show -> " + VelneZa.showRewardedOfferwall(this)));
        videoButton = button(screen, "Video");
        videoButton.setOnClickListener(v -> print("interstitial video: show -> " + VelneZa.showInterstitialVideo(this)));
        rewardedVideoButton = button(screen, "Rewarded video");
        rewardedVideoButton.setOnClickListener(v -> print("rewarded video: show -> " + VelneZa.showRewardedVideo(this)));
        // The screen becomes the content before the banner and MPU video are shown, so both views
        // are already in the window when show() is called.
        setContentView(screen);

        print("banner: show -> " + banner.show());
        print("mpu video: show -> " + mpuVideo.show());
    }

    /**
     * Appends the button to the vertical layout below everything added so far and returns it, so
     * the caller can attach its click listener.
     */
    private Button button(ViewGroup screen, String text) {
        Button button = new Button(this);
        button.setText(text);
        screen.addView(button);
        return button;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the SDK with null and false as the last two arguments;
        // ExampleRun's handBack delivers the ad activities' results here.
        VelneZa.onActivityResult(requestCode, resultCode, data, null, false);
    }

    /**
     * One instance per full-screen format, with the format name as prefix, so lines read like
     * "offerwall: onAdClosed".
     */
    static class PrintingListener implements VelneZaRewardedListener {
        private final String mName;

        PrintingListener(String name) {
            mName = name;
        }

        @Override
        public void onAdLoadingSucceeded() {
            print(mName + ": onAdLoadingSucceeded");
        }

        @Override
        public void onAdLoadingFailed() {
            print(mName + ": onAdLoadingFailed");
        }

        @Override
        public void onAdClicked() {
            print(mName + ": onAdClicked");
        }

        @Override
        public void onAdClosed() {
            print(mName + ": onAdClosed");
        }

        @Override
        public void onRewardedSucceeded(int amount, String name) {
            // Gives lines such as "offerwall: onRewardedSucceeded(10, coins)"; ExampleRun's last
            // step waits for a line starting with "offerwall: onRewardedSucceeded".
            print(mName + ": onRewardedSucceeded(" + amount + ", " + name + ")");
        }
    }

    /**
     * Same printing for the three views; the AdView argument is ignored because each view gets its
     * own named instance.
     */
    static class PrintingViewListener implements VelneZaAdViewListener {
        private final String mName;

        PrintingViewListener(String name) {
            mName = name;
        }

        @Override
        public void onAdLoaded(AdView adView) {
            print(mName + ": onAdLoaded");
        }

        @Override
        public void onAdFailed(AdView adView, ErrorCode errorCode) {
            // The ErrorCode prints by its constant name, e.g. "banner:
            // onAdFailed(RESPONSE_INVALID_STATUS)".
            print(mName + ": onAdFailed(" + errorCode + ")");
        }

        @Override
        public void onAdClicked(AdView adView) {
            print(mName + ": onAdClicked");
        }

        @Override
        public void onAdClose(AdView adView) {
            print(mName + ": onAdClose");
        }
    }
}
