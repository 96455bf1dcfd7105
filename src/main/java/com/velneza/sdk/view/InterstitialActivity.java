package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;

/**
 * InterstitialActivity is an activity that displays an interstitial ad.
 */
public class InterstitialActivity extends BaseAdActivity implements VelneZaAdViewListener {
    /**
     * Define the value of the ad unit bundle parameter
     */
    public static final String INTENT_PARAM_AD_UNIT = "INTENT_PARAM_AD_UNIT";

    /**
     * Define the value of the platform bundle parameter
     */
    public static final String INTENT_PARAM_PLATFORM = "INTENT_PARAM_PLATFORM";

    /**
     * Define the value of the ad html content bundle parameter
     */
    public static final String INTENT_PARAM_AD_HTML_CONTENT = "INTENT_PARAM_AD_HTML_CONTENT";

    /**
     * Define the value of the debug bundle parameter
     */
    public static final String INTENT_PARAM_DEBUG = "INTENT_PARAM_DEBUG";
    /**
     * createView reads this with false as the default when it is absent.
     */
    public static final String INTENT_PARAM_REWARDED = "INTENT_PARAM_REWARDED";

    /**
     * Define the request code for activity
     */
    public static final int ACTIVITY_REQUEST_CODE = 8976;
    /**
     * Define the value of the intent result param to indicate a click action
     */
    public static final int RESULT_CLICKED = 0x1000;
    /**
     * Define the value of the intent result param to indicate a close action
     */
    public static final int RESULT_CLOSED = 0x1001;

    private InterstitialView mInterstitialView;
    private TextView mLabelLoadingTime;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Torn down when the activity goes away, not when it only stops, so the ad is still there
        // when the user comes back to it.
        mInterstitialView.destroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mInterstitialView == null) {
            // Built from the extras of the launching intent.
            mInterstitialView = createView();
        }

        // Must follow createView, which creates mInterstitialView. It must also precede addView,
        // so the frame takes these layout params.
        setWebViewSize();

        final FrameLayout layout = new FrameLayout(this);
        layout.addView(mInterstitialView);

        if (GlobalSettings.getInstance().isDebug() || getIntent().getBooleanExtra(INTENT_PARAM_DEBUG, false)) {
            ViewGroup debugPanel = createDebugPanel();
            // Added after the ad view, so it draws on top of it. Either the global debug setting
            // or the caller's debug flag asks for it.
            layout.addView(debugPanel);
        }
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Create InterstitialView
     *
     * @return ready InterstitialView
     */
    private InterstitialView createView() {
        final InterstitialView interstitialView = new InterstitialView(this);
        interstitialView.addAdViewListener(this);

        Intent intent = getIntent();
        interstitialView.setAdUnitId(intent.getStringExtra(INTENT_PARAM_AD_UNIT));
        interstitialView.setContent(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT));
        // false when the extra is absent.
        interstitialView.setRewarded(intent.getBooleanExtra(INTENT_PARAM_REWARDED, false));
        final String platformStr = intent.getStringExtra(INTENT_PARAM_PLATFORM);
        if (platformStr != null) {
            // valueOf throws IllegalArgumentException for a name that is not a DeviceInfo
            // constant.
            interstitialView.setPlatform(DeviceInfo.valueOf(platformStr));
        }

        return interstitialView;
    }

    /**
     * Create debug panel for Debug mode
     *
     * @return debug panel
     */
    private ViewGroup createDebugPanel() {
        final LinearLayout debugSection = new LinearLayout(this);
        debugSection.setOrientation(LinearLayout.HORIZONTAL);
        // Places the panel's children at the bottom end of the panel.
        debugSection.setGravity(Gravity.BOTTOM | Gravity.END);

        Button buttonSensor = new Button(this);
        Button buttonRefresh = new Button(this);

        // setBackground exists only from API 16 (JELLY_BEAN). Older devices use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            buttonSensor.setBackgroundDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            //noinspection deprecation
            buttonRefresh.setBackgroundDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        } else {
            buttonSensor.setBackground(
                    ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            buttonRefresh.setBackground(
                    ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        }

        buttonSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs script in the ad page through the MRAID bridge. The page must define
                // toggleOrientation.
                mInterstitialView.mMraidBridge.injectJavascript("toggleOrientation();");
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInterstitialView.refresh();
            }
        });

        // Added to the panel but given no text here.
        mLabelLoadingTime = new TextView(this);

        debugSection.addView(buttonSensor);
        debugSection.addView(buttonRefresh);
        debugSection.addView(mLabelLoadingTime);

        return debugSection;
    }

    /**
     * Set WebView size
     */
    private void setWebViewSize() {
        Point size = new Point();
        // Display.getSize gives the app's usable area in pixels, which may exclude system bars.
        // For example, 1080x1920 sizes the view to exactly that.
        getWindowManager().getDefaultDisplay().getSize(size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.x, size.y);
        mInterstitialView.setLayoutParams(params);
    }

    /**
     * Creates an intent to launch the InterstitialActivity.
     *
     * @param context          The context for the intent.
     * @param htmlContent      The html content for the interstitial
     * @param platform         Optional - device info for the ad
     * @param interstitialSize Optional - ad unit id
     * @return An InterstitialActivity intent.
     */
    private static Intent createInterstitialIntent(@NonNull final Context context,
                                                   @NonNull String htmlContent,
                                                   @Nullable DeviceInfo platform,
                                                   @Nullable String interstitialSize,
                                                   Boolean rewarded,
                                                   Boolean isDebug) {
        final Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(INTENT_PARAM_AD_HTML_CONTENT, htmlContent);
        // When omitted, createView reads null and passes it to setAdUnitId.
        if (interstitialSize != null) {
            intent.putExtra(INTENT_PARAM_AD_UNIT, interstitialSize);
        }
        if (platform != null) {
            // Stored by name so createView can read it back as a string
            intent.putExtra(INTENT_PARAM_PLATFORM, platform.name());
        }
        intent.putExtra(INTENT_PARAM_DEBUG, isDebug);
        intent.putExtra(INTENT_PARAM_REWARDED, rewarded);

        return intent;
    }

    /**
     * Starts the InterstitialActivity for result from an activity.
     *
     * @param context          The context for the intent.
     * @param htmlContent      The html content for the interstitial
     * @param platform         Optional - device info for the ad
     * @param interstitialSize Optional - ad unit id
     * @param isDebug          enable or disable debug mode
     */
    public static Boolean show(@NonNull final Activity context,
                               @NonNull String htmlContent,
                               @Nullable DeviceInfo platform,
                               @Nullable String interstitialSize,
                               Boolean rewarded,
                               Boolean isDebug) {

        Intent intent = createInterstitialIntent(
                context, htmlContent, platform, interstitialSize, rewarded, isDebug);

        // Returns true once started. The outcome arrives later through onActivityResult.
        context.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        return true;
    }

    /**
     * Starts the InterstitialActivity for result from a fragment.
     *
     * @param fragment         The fragment starting the activity.
     * @param htmlContent      The html content for the interstitial
     * @param platform         Optional - device info for the ad
     * @param interstitialSize Optional - ad unit id
     * @param isDebug          enable or disable debug mode
     */
    public static Boolean show(@NonNull final Fragment fragment,
                               @NonNull String htmlContent,
                               @Nullable DeviceInfo platform,
                               @Nullable String interstitialSize,
                               Boolean rewarded,
                               Boolean isDebug) {

        Intent intent = createInterstitialIntent(fragment.getActivity(), htmlContent,
                platform, interstitialSize, rewarded, isDebug);
        // A support fragment gets the result in its own onActivityResult with the original request
        // code. So that fragment, not its activity, must forward it.
        fragment.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        return true;
    }

    /**
     * Does nothing
     */
    @Override
    public void onAdLoaded(final AdView adView) {

    }

    /**
     * Does nothing
     */
    @Override
    public void onAdFailed(final AdView adView, final ErrorCode errorCode) {

    }

    /**
     * On AdView clicked
     */
    @Override
    public void onAdClicked(final AdView adView) {
        // The caller's onActivityResult receives this, and Interstitial maps it to onAdClicked.
        setResult(RESULT_CLICKED);
        finish();
    }

    /**
     * On AdView Closed
     */
    @Override
    public void onAdClose(final AdView adView) {
        // Interstitial maps this to onAdClosed.
        setResult(RESULT_CLOSED);
        finish();
    }
}
