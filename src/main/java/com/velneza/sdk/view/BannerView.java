/*
 * Shows a banner ad in a WebView that cannot be dragged or scrolled, and sets that WebView's
 * colour from its own load results. Every constructor leads into the package-level one, which
 * registers the view as one of its own ad listeners, so onAdLoaded and onAdFailed here run beside
 * any listener added through addListener. createLayoutParams gives hosts a full-width size in
 * pixels. show checks SDK state and readiness before calling displayAd.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

public class BannerView extends AutoLoadAdView implements VelneZaAdViewListener {
    public BannerView(Context context) {
        this(context, null, AdType.BANNER, null);
    }

    public BannerView(Context context, String placementName) {
        this(context, null, AdType.BANNER, placementName);
    }

    public BannerView(Context context, AttributeSet attrs) {
        // When the view is inflated from a layout, the placement name is read from its XML
        // attributes.
        this(context, attrs, AdType.BANNER, retrievePlacementName(context, attrs));
    }

    /**
     * Package-level so subclasses can keep the banner behaviour with another ad type, as
     * IconImageView does with ICON.
     */
    BannerView(Context context, AttributeSet attrs, AdType adType, String placementName) {
        super(context, attrs, adType, placementName, false);

        addListener(this);
    }

    @Override
    protected void setupWebView(Context context, AttributeSet attrs) {
        super.setupWebView(context, attrs);
        this.getWebView().setVerticalScrollBarEnabled(false);
        this.getWebView().setHorizontalScrollBarEnabled(false);
        this.getWebView().setScrollContainer(false);
        // Returning true only for ACTION_MOVE consumes drags so the page never scrolls, while down
        // and up events still reach the WebView and taps work.
        this.getWebView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    /**
     * @return full-width LayoutParams with the banner height for a tablet or a phone.
     */
    public static ViewGroup.LayoutParams createLayoutParams(Context context) {
        int height = VelneZa.isTablet(context) ? TABLET_HEIGHT : PHONE_HEIGHT;
        // Converts dp to pixels, and the cast truncates: for example, 33 dp at density 1.5 gives
        // 49.5, stored as 49.
        int pixelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                height,
                context.getResources().getDisplayMetrics());

        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelHeight);
    }

    public void addListener(VelneZaAdViewListener listener) {
        addAdViewListener(listener);
    }

    public void removeListener(VelneZaAdViewListener listener) {
        removeAdViewListener(listener);
    }

    @Override
    public void onAdLoaded(AdView adView) {
        WebView webView = this.getWebView();
        // The colour changes only while the WebView has a parent; an absent or detached WebView is
        // left as it is.
        if ((webView != null) && (webView.getParent() != null)) {
            webView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.Transparent));
        }
    }

    @Override
    public void onAdFailed(AdView adView, ErrorCode errorCode) {
        WebView webView = this.getWebView();

        if ((webView != null) && (webView.getParent() != null)) {
            webView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.Black));
        }
    }

    @Override
    public void onAdClicked(AdView adView) {
        // Do nothing
    }

    @Override
    public void onAdClose(AdView adView) {
        // Do nothing
    }

    public Boolean show() {
        return show(null, null);
    }

    /**
     * Three outcomes are checked in order. A false VelneZa.checkWithCalled returns false without
     * logging, and an ad that is not ready logs a warning and returns false. Otherwise displayAd
     * runs and true is returned. The public show passes null for both arguments.
     */
    protected Boolean show(DeviceInfo deviceInfo, String adUnit) {
        if (!VelneZa.checkWithCalled()) {
            return false;
        } else if (this.isReady(deviceInfo, adUnit) == false) {
            AgLog.w(this.getmAdType().name() + " triggered before being ready");
            return false;
        } else {
            AgLog.i("Triggering " + this.getmAdType().name() + " presentation");
            displayAd();
            return true;
        }
    }
}
