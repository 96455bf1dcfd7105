/*
 * Shows a video ad full screen and reports clicks and closes back to VideoAd. The static show
 * overloads build an intent that carries the ad HTML, platform, tilt, screen side, force flag and
 * a key. onCreate uses that key to take a prefetched VideoAdView from VideoAdViewManager, or
 * builds one from the HTML, and wraps it in a VideoAdFragment found by tag. Playback starts one
 * second after the first resume, pauses on every pause and resumes afterwards. A settings observer
 * turns the music volume crossing zero into mute notices. The back button and the result extras
 * depend on mIsRewardReceived, which onEndVideo sets and onReplayVideoPress clears.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;

/**
 * Fullscreen video ad display activity.
 */
public class VideoAdActivity extends BaseAdActivity implements VideoAdView.VideoListener {

    /**
     * Request code for the Activity and Fragment show overloads, and passed with the result codes
     * below to VideoAd.onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_CODE = 45379;
    public static final int RESULT_CLICKED = 4352;
    public static final int RESULT_CLOSED = 4353;

    /**
     * Tag used to add and later look up the fragment, so a recreated activity reuses the fragment
     * it already has instead of adding a second one.
     */
    private static final String TAG_VIDEO_AD_FRAGMENT = "TAG_VIDEO_AD_FRAGMENT";

    /**
     * Result extra that says whether the video reached its end; isRewardCompleted reads it back.
     */
    private static final String INTENT_RESULT_REWARD_COMPLETE = "INTENT_RESULT_REWARD_COMPLETE";
    private static final String INTENT_PARAM_AD_HTML_CONTENT = "INTENT_PARAM_AD_HTML_CONTENT";
    private static final String INTENT_PARAM_AD_UNIT = "INTENT_PARAM_AD_UNIT";
    private static final String INTENT_PARAM_PLATFORM = "INTENT_PARAM_PLATFORM";
    private static final String INTENT_PARAM_DEBUG = "INTENT_PARAM_DEBUG";
    private static final String INTENT_PARAM_REWARDED = "INTENT_PARAM_REWARDED";
    private static final String INTENT_PARAM_VIDEO_FILE_TILT = "INTENT_PARAM_VIDEO_FILE_TILT";
    /**
     * Screen side worked out at launch from the display rotation ("left", "right" or empty) and
     * passed to the ad just before playback starts.
     */
    private static final String INTENT_PARAM_DEVIDE_SIDE     = "INTENT_PARAM_DEVICE_SIDE";
    /**
     * onCreate locks the orientation to the video's tilt only when this extra is "1" or "true".
     */
    private static final String INTENT_PARAM_FORCE_ORIENTATION     = "INTENT_PARAM_FORCE_ORIENTATION";
    /**
     * Key under which the prefetched view is stored in VideoAdViewManager.
     */
    private static final String INTENT_PARAM_MAP_KEY         = "INTENT_PARAM_MAP_KEY";

    /**
     * Set when the video ends and cleared on replay; once it is set, onPostResume does not resume
     * a finished video.
     */
    private Boolean mIsVideoEnd = false;
    private String currentDeviceSide;

    /**
     * Holds the delayed start; onPause removes its callbacks so a start never runs while the
     * activity is paused.
     */
    private Handler mDelayedContentSetter = new Handler();

    private VideoAdFragment mVideoFrag;

    private VideoAdView mView;

    private FrameLayout mRootLayout;
    /**
     * Boxed flag set to false in onCreate and true only between onEndVideo and a replay; it gates
     * the back button and fills the result extra.
     */
    private Boolean mIsRewardReceived;
    private String TAG = "VideoAdActivity";
    /**
     * Music volume last acted on, so only a change to or from zero sends a mute notice.
     */
    private int previousVolume = 0;
    private SettingsContentObserver mSettingsContentObserver;

    /**
     * Watches all system settings and turns music volume changes that cross zero into mute-state
     * notices for the ad, once playback has started.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver( Handler handler ) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AgLog.d(TAG + " change detected - Video Start playing = " + mVideoFrag.getVideoView().isWasStartPlaying());

            // Changes before playback starts are ignored, and previousVolume is not updated for
            // them either.
            if (mVideoFrag.getVideoView().isWasStartPlaying()) {
                AudioManager audio = (AudioManager) getBaseContext().getSystemService( Context.AUDIO_SERVICE );
                int currentVolume = audio.getStreamVolume( AudioManager.STREAM_MUSIC );
                // Example: volume 5 then 0 sends muted true and stores 0; 0 then 3 sends muted
                // false and stores 3; 5 then 3 sends nothing and previousVolume stays 5.
                if ((currentVolume == 0) && (previousVolume > 0)) {
                    previousVolume = currentVolume;
                    mVideoFrag.getVideoView().notifyMuteState(true);

                } else if ((currentVolume > 0) && (previousVolume == 0)) {
                    previousVolume = currentVolume;
                    mVideoFrag.getVideoView().notifyMuteState(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        //block back button until the reward is received (or in debug mode)
        if (mIsRewardReceived || GlobalSettings.getInstance().isDebug()) {
            // Reports the close together with the reward state, then lets the default handling
            // finish the activity; when neither condition holds, the press is swallowed.
            VideoAd.onActivityResult(ACTIVITY_REQUEST_CODE, RESULT_CLOSED, new Intent().putExtra(INTENT_RESULT_REWARD_COMPLETE, mIsRewardReceived), mView.getPlacementName(), mView.getIsRewarded() );
            super.onBackPressed();
        }
    }

    /**
     * Builds a view from the intent extras alone, for when no prefetched view is stored; the
     * platform extra holds an enum name written by createVideoAdIntent, because valueOf throws on
     * any other string.
     */
    private VideoAdView createView() {
        final VideoAdView view = new VideoAdView(this);
        view.addVideoAdListener(this);

        final Intent intent = getIntent();

        view.setAdUnitId(intent.getStringExtra(INTENT_PARAM_AD_UNIT));
        view.setRewarded(intent.getBooleanExtra(INTENT_PARAM_REWARDED, false));

        String platform = intent.getStringExtra(INTENT_PARAM_PLATFORM);
        if(platform != null) {
            view.setPlatform(DeviceInfo.valueOf(platform));
        }

        return view;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The orientation is requested before super.onCreate runs.
        String forceOrientation = getIntent().getStringExtra(INTENT_PARAM_FORCE_ORIENTATION);

        if (null != forceOrientation) {
            if ("1".equals(forceOrientation) || "true".equals(forceOrientation)) {
                forceOrientation();
            }
        }

        super.onCreate(savedInstanceState);

        String key = getIntent().getStringExtra(INTENT_PARAM_MAP_KEY);
        currentDeviceSide = getIntent().getStringExtra(INTENT_PARAM_DEVIDE_SIDE);
        mView = VideoAdViewManager.getInstance().getView(key);
        // After a recreation the fragment manager restores the fragment by tag, so a new fragment
        // and view are made only on a first start.
        mVideoFrag = (VideoAdFragment) getSupportFragmentManager().findFragmentByTag(TAG_VIDEO_AD_FRAGMENT);

        if (mVideoFrag == null) {
            if (mView == null) {
                //fall back if no ad was fetched successfully
                AgLog.c("Invalid state of video ad: no pre-fetched ad");
                mView = createView();
                mView.setContent(getIntent().getStringExtra(INTENT_PARAM_AD_HTML_CONTENT));
            }

            mVideoFrag = VideoAdFragment.newInstance(mView);
            // Added with no container; the fragment holds the view, and the activity places that
            // view in mRootLayout below.
            getSupportFragmentManager().beginTransaction().add(mVideoFrag, TAG_VIDEO_AD_FRAGMENT).commit();
        }

        // Subscribes this activity to the fail, click, close, end and replay callbacks at the
        // bottom; onDestroy removes it again.
        mView.addAdViewListener(this);

        //size the video view to the full display
        setWebViewSize();

        mRootLayout = new FrameLayout(this);
        mRootLayout.addView(mVideoFrag.getVideoView());
        // Reset on every onCreate, including after a rotation.
        mIsRewardReceived = false;
        setContentView(mRootLayout);

        uiChangeListener();
        // Reads the current volume as the baseline before it starts listening for changes.
        initSettingsContentObserver();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Example: the first resume schedules the start for 1000 ms later; a pause before then
        // removes it, and because wasStartPlaying is still false, the next resume schedules it
        // again.
        if (!mVideoFrag.getVideoView().isWasStartPlaying()) {
            mDelayedContentSetter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Size first, then screen side, then startPlayback, which sends the size again
                    // before the page-ready signal.
                    mVideoFrag.getVideoView().notifySize();
                    mVideoFrag.getVideoView().notifyScreenOrientationSide(currentDeviceSide);
                    mVideoFrag.getVideoView().startPlayback();
                }
            }, 1000);


        } else if (!mIsVideoEnd) {
            // Resumes only a video that has started and has not ended.
            mVideoFrag.getVideoView().resumePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause pauses the ad. onPostResume resumes it, or schedules the start again when
        // it had not started yet.
        mVideoFrag.getVideoView().pausePlayback();
        // Passing null removes every pending callback and message on this handler, including the
        // delayed start.
        mDelayedContentSetter.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view outlives a rotation, and the recreated activity listens to it in its place.
        mView.removeAdViewListener(this);
        // The observer is an inner class that holds this activity, and it was registered on the
        // application context's resolver, so it is unregistered here on that same resolver.
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        // A finished ad is not shown again, so its view releases its WebView.
        if (isFinishing()) {
            mView.destroy();
        }
    }

    /**
     * Maps the tilt extra to a fixed orientation: landscape follows the sensor across both
     * landscape sides, and portrait stays upright; any other tilt leaves the orientation
     * unchanged.
     */
    private void forceOrientation() {

        String videoFileTiltStr = getIntent().getStringExtra(INTENT_PARAM_VIDEO_FILE_TILT);
        DeviceTilt videoFileTilt = DeviceTilt.fromJavascriptString(videoFileTiltStr);

        if (videoFileTilt == DeviceTilt.LANDSCAPE) {
            //noinspection ResourceType
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        } else if (videoFileTilt == DeviceTilt.PORTRAIT) {
            //noinspection ResourceType
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Gives the video view the display size in pixels as a fixed width and height, measured once
     * in onCreate.
     */
    private void setWebViewSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mVideoFrag.getVideoView().setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y));
    }

    /**
     * The HTML, flags, side, force value and key are always put; the unit id, platform and tilt
     * only when non-null, so a reader gets null for any of them left out.
     */
    private static Intent createVideoAdIntent(@NonNull Context context, @NonNull String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, @Nullable DeviceTilt videoFileTilt, String deviceSide, String forceOrientation, Boolean isRewarded, @NonNull String key, Boolean debug) {

        Intent i = new Intent(context, VideoAdActivity.class);
        i.putExtra(INTENT_PARAM_AD_HTML_CONTENT, htmlContent);

        if (adUnitId != null) {
            i.putExtra(INTENT_PARAM_AD_UNIT, adUnitId);
        }
        if (device != null) {
            i.putExtra(INTENT_PARAM_PLATFORM, device.name());
        }

        i.putExtra(INTENT_PARAM_DEBUG, debug);
        i.putExtra(INTENT_PARAM_REWARDED, isRewarded);

        if(videoFileTilt != null) {
            i.putExtra(INTENT_PARAM_VIDEO_FILE_TILT, videoFileTilt.toJavascriptString());
        }
        i.putExtra(INTENT_PARAM_DEVIDE_SIDE, deviceSide);
        i.putExtra(INTENT_PARAM_FORCE_ORIENTATION, forceOrientation);
        i.putExtra(INTENT_PARAM_MAP_KEY, key);

        return i;
    }


    /**
     * Adds the listener to the view stored under the key, and does nothing when no view is stored.
     */
    public static void setListener(String key, VideoAdView.VideoListener listener) {

        VideoAdView videoAdView = VideoAdViewManager.getInstance().getView(key);

        if (null != videoAdView) {
            videoAdView.addVideoAdListener(listener);
        }

    }

    public void uiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                    }
                });
    }

    /**
     * False for a null intent or a missing extra.
     */
    static Boolean isRewardCompleted(Intent data) {
        return ((data != null) && data.getBooleanExtra(INTENT_RESULT_REWARD_COMPLETE, false));
    }

    /**
     * Uses plain startActivity, so no activity result comes back; the outcome reaches callers only
     * through the VideoAd.onActivityResult calls. Every overload passes rewarded as true and
     * returns true.
     */
    static Boolean show(@NonNull Context context, @NonNull String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, @Nullable DeviceTilt videoFileTilt, @Nullable String forceOrientation, @NonNull String key, Boolean debug) {

        String deviceSide = getScreenRotationSide(context);
        Intent i = createVideoAdIntent(context, htmlContent, device, adUnitId, videoFileTilt, deviceSide, forceOrientation, true, key, debug);
        //noinspection ResourceType
        context.startActivity( i );
        return true;
    }

    /**
     * Uses startActivityForResult with ACTIVITY_REQUEST_CODE, so the host activity gets the
     * result.
     */
    static Boolean show(@NonNull Activity activity, @NonNull String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, @Nullable DeviceTilt videoFileTilt, @Nullable String forceOrientation, @NonNull String key, Boolean debug) {

        String deviceSide = getScreenRotationSide(activity);
        Intent i = createVideoAdIntent(activity, htmlContent, device, adUnitId, videoFileTilt, deviceSide, forceOrientation, true, key, debug);
        //noinspection ResourceType
        activity.startActivityForResult( i, ACTIVITY_REQUEST_CODE );
        return true;
    }

    /**
     * Takes the rotation and the intent context from the fragment's host activity.
     */
    static Boolean show(@NonNull Fragment fragment, @NonNull String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, @Nullable DeviceTilt videoFileTilt, @Nullable String forceOrientation, @NonNull String key, Boolean debug) {
        String deviceSide = getScreenRotationSide(fragment.getActivity());
        Intent i = createVideoAdIntent(fragment.getActivity(), htmlContent, device, adUnitId, videoFileTilt, deviceSide, forceOrientation, true, key, debug);
        //noinspection ResourceType
        fragment.startActivityForResult( i, ACTIVITY_REQUEST_CODE);
        return true;
    }

    @Override
    public void onAdLoaded(AdView banner) {

    }

    @Override
    public void onAdFailed(AdView banner, ErrorCode error) {
        // Closes without reporting any result to VideoAd.
        finish();
    }

    @Override
    public void onAdClicked(AdView adView) {
        // Reports the click with the reward state taken from the view that fired it, then closes.
        VideoAd.onActivityResult(ACTIVITY_REQUEST_CODE, RESULT_CLICKED, new Intent().putExtra(INTENT_RESULT_REWARD_COMPLETE, mIsRewardReceived), adView.getPlacementName(), adView.getIsRewarded());
        finish();
    }

    @Override
    public void onAdClose(AdView adView) {
        VideoAd.onActivityResult(ACTIVITY_REQUEST_CODE, RESULT_CLOSED, new Intent().putExtra(INTENT_RESULT_REWARD_COMPLETE, mIsRewardReceived), adView.getPlacementName(), adView.getIsRewarded());
        finish();
    }

    @Override
    public void onEndVideo(VideoAdView adView) {
        mIsVideoEnd = true;
        // Reaching the end is what earns the reward; from now on back presses are allowed.
        mIsRewardReceived = true;
    }
    @Override
    public void onReplayVideoPress(VideoAdView adView) {
        // Replay clears both flags, so a later pause and resume resumes playback and back stays
        // blocked until the video ends again.
        mIsVideoEnd = false;
        synchronized(mIsRewardReceived) {
            mIsRewardReceived = false;
        }
    }

    private void initSettingsContentObserver() {
        AudioManager audio = (AudioManager) getBaseContext().getSystemService( Context.AUDIO_SERVICE );
        // Baseline for the first change the observer sees.
        previousVolume = audio.getStreamVolume( AudioManager.STREAM_MUSIC);
        mSettingsContentObserver = new SettingsContentObserver( new Handler() );

        // Registered on the application context for all system settings, including descendant
        // URIs, until onDestroy.
        this.getApplicationContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                mSettingsContentObserver );

    }


    private static String getChromeVersion(Context context) {
        String chromeVersion = "";
        try {
            WebView wv = new WebView(context);
            final String userAgent = wv.getSettings().getUserAgentString();
            final String verKey = "Chrome";
            chromeVersion = userAgent.substring(userAgent.indexOf(verKey) + verKey.length() + 1, userAgent.indexOf(verKey) + verKey.length() + 3);
        } catch (Exception ex) {
            chromeVersion =  "";
        }
        return chromeVersion;
    }

    /**
     * Maps rotation 90 to "left" and 270 to "right"; 0, 180 and any other value give the empty
     * string.
     */
    private static String getScreenRotationSide(Context context) {

        String deviceSide = "";
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = 0;

        try {
            orientation = display.getRotation();

        } catch (Exception ex) {
            // Used only when getRotation throws.
            orientation = display.getOrientation();
        }

        switch (orientation)
        {
            case Surface.ROTATION_0:
                deviceSide = "";
                break;
            case Surface.ROTATION_90:
                deviceSide = "left";
                break;
            case Surface.ROTATION_180:
                deviceSide = "";
                break;
            case Surface.ROTATION_270:
                deviceSide = "right";
                break;
            default:
                deviceSide = "";
        }

        return deviceSide;
    }

}
