/*
 * Shows video ads in a WebView-based ad view and drives playback through mMraidBridge. It passes
 * end and replay events to every listener that implements VideoListener. startPlayback records
 * that playback began, and VideoAdActivity reads that to choose between starting and resuming.
 * maximizeVideo moves the WebView into a fullscreen dialog, and minimizeVideo puts it back with
 * the layout params saved beforehand.
 */
package com.velneza.sdk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;

public class VideoAdView extends AdView {

    /**
     * Becomes true on the first startPlayback; nothing in this class resets it.
     */
    private boolean wasStartPlaying = false;
    /**
     * Saved only on the first maximize, so later maximizes keep the params from the view's own
     * layout.
     */
    ViewGroup.LayoutParams orginalWebViewLayoutParams = null;
    RelativeLayout relativeLayout = null;
    AlertDialog optionDialog = null;

    public interface VideoListener extends VelneZaAdViewListener {

        void onEndVideo(VideoAdView adView);
        void onReplayVideoPress(VideoAdView adView);

    }

    /**
     * Default constructor
     */
    public VideoAdView(Context context) {
        this(context, null, AdType.VIDEO, null, false);
    }

    /**
     * Starts with the close button hidden; endVideo shows it.
     */
    public VideoAdView(Context context, AttributeSet attrs, AdType adType, String placementName, Boolean isRewarded) {
        // When inflated from XML, the rewarded attribute wins over isRewarded, defaulting to false.
        super(context, attrs, adType, placementName, (attrs != null) ? retrieveRewarded(context, attrs) : isRewarded);
        this.setCloseButtonShown(false);
    }

    protected void addVideoAdListener(VideoListener listener) {
        super.addAdViewListener(listener);
    }

    protected void removeVideoAdListener(VideoListener listener) {
        super.removeAdViewListener(listener);
    }

    /**
     * Loads the ad HTML into the web view.
     */
    public void setContent(String content) {
        // With the asset base URL, relative references in the HTML resolve against the app's
        // assets.
        getWebView().loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
    }

    public void startPlayback() {
        // Sends the size, then page-ready, then marks playback as started.
        this.notifySize();
        mMraidBridge.notifyPageReady();
        wasStartPlaying = true;
    }

    void stopPlayback(){
    }

    void resumePlayback() {
        mMraidBridge.notifyVideoResume();
    }

    void pausePlayback() {
        mMraidBridge.notifyVideoPause();
    }

    void notifyMuteState( Boolean isMuted ){
        mMraidBridge.notifyMuteState( isMuted );
    }

    @Override
    protected void endVideo(String url) {

        // The close button appears when the video ends, unless the ad uses its own close control.
        this.setCloseButtonShown(!this.isUseCustomClose());

        Uri uri = Uri.parse(url);
        String rguid = uri.getQueryParameter("rguid");
        String offerId = uri.getQueryParameter("offer_id");
        // Both query parameters are needed. Example: "...?rguid=a1&offer_id=" is rejected because
        // offer_id is empty, so listeners never hear of the end and no reward is flagged.
        if (TextUtils.isEmpty(rguid) || TextUtils.isEmpty(offerId)) {
            AgLog.w("Invalid rguid/offer combination on video end: " + "rguid=" + rguid + ", offerId=" + offerId);
            return;
        }
        AgLog.i("Rewarded video playback end for " + "rguid=" + rguid + "; offerId=" + offerId);
        // Only VideoListener instances get the end event; plain ad listeners are skipped.
        for (VelneZaAdViewListener listener : mAdListeners) {
            if (listener instanceof VideoListener) {
                ((VideoListener)listener).onEndVideo(this);
            }
        }

    }

    @Override
    protected void replayVideo() {
        for (VelneZaAdViewListener listener : mAdListeners) {
            if (listener instanceof VideoListener) {
                ((VideoListener)listener).onReplayVideoPress(this);
            }
        }
    }

    public boolean isWasStartPlaying() { return wasStartPlaying; };

    @Override
    protected void maximizeVideo() {

        // Creates a new dialog on every maximize.
        optionDialog= new AlertDialog.Builder(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen).create();
        if(orginalWebViewLayoutParams == null) {
            orginalWebViewLayoutParams = mWebView.getLayoutParams();
        }
        // The WebView has to leave this view before the dialog's layout can take it as its parent.
        removeView(mWebView);
        optionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back minimizes; returning true consumes every key, so back never dismisses the
                // dialog by itself.
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    minimizeVideo();
                }
                return true;
            }
        });


        relativeLayout = new RelativeLayout(mContext);

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lps.addRule(RelativeLayout.CENTER_IN_PARENT);

        mWebView.setLayoutParams(lps);
        relativeLayout.addView(mWebView);

        optionDialog.setView(relativeLayout);
        optionDialog.show();
    }

    @Override
    protected void minimizeVideo() {
        super.minimizeVideo();
        try {
            // Detaching the WebView from the dialog's layout first lets it be added back here with
            // its saved params.
            relativeLayout.removeAllViews();
            mWebView.setLayoutParams(orginalWebViewLayoutParams);
            addView(mWebView);
            if (null != optionDialog && optionDialog.isShowing()) {
                optionDialog.dismiss();
                optionDialog = null;
            }
        } catch (Exception ex) {
            // Failures are only logged, so the WebView can stay in the dialog's layout.
            AgLog.d("minimizeVideo Exception" + ex.toString());
        }
    }
}
