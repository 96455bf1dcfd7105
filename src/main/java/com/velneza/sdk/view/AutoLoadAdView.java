/*
 * Makes an ad view whose WebView cannot scroll and which tells its bridge that the page is ready
 * once an ad loads. The constructor passes everything to AdView and then registers the view's own
 * listener. setupWebView adds the scroll restrictions on top of the parent's setup, and isReady
 * checks the AdManager cache for this view's ad type and placement.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.AdManager;

public class AutoLoadAdView extends AdView {


    public AutoLoadAdView(Context context, AttributeSet attrs, AdType adType, String placementName, Boolean isRewarded) {
        super(context, attrs, adType, placementName, isRewarded);

        // Field initializers run after super() returns and before this line, so mListener is
        // already non-null when it is registered.
        super.addAdViewListener(mListener);
    }

    @Override
    protected void setupWebView(Context context, AttributeSet attrs) {
        super.setupWebView(context, attrs);

        // Turning off both scroll bars and the scroll-container flag keeps the WebView from
        // showing scroll bars or resizing as a scroll container.
        getWebView().setVerticalScrollBarEnabled(false);
        getWebView().setHorizontalScrollBarEnabled(false);
        getWebView().setScrollContainer(false);

        // Swallow move events so the ad content cannot be scrolled
        getWebView().setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false for every other action lets taps and other touches reach the
                // WebView, so clicks in the ad still work.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    protected Boolean isReady(DeviceInfo device, String adUnitId) {
        // Passes false as the final argument whatever rewarded flag the view was built with.
        return AdManager.getInstance().isCachedAdsContainsKey(getmAdType(), getPlacementName(), device, adUnitId, false);
    }

    VelneZaAdViewListener mListener = new VelneZaAdViewListener(){

        @Override
        public void onAdLoaded(AdView ad) {
            // Only a successful load triggers this, so the bridge hears about a ready page after
            // each load and never after a failure, click or close.
            AutoLoadAdView.this.mMraidBridge.notifyPageReady();
        }

        @Override
        public void onAdFailed(AdView ad, ErrorCode error) {
        }

        @Override
        public void onAdClicked(AdView ad) {
        }

        @Override
        public void onAdClose(AdView ad) {
        }
    };


}
