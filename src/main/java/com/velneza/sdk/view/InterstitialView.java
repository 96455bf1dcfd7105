package com.velneza.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velneza.sdk.common.AdType;

public class InterstitialView extends AutoLoadAdView {
    public interface Listener extends VelneZaAdViewListener {
    }

    public InterstitialView(final Context context) {
        this(context, null, null);
    }

    public InterstitialView(final Context context, String placement) {
        this(context, null, placement);
    }


    /**
     * Rewarded comes only from the XML attribute. It is false when built from code, where attrs is
     * null.
     */
    public InterstitialView(final Context context, final AttributeSet attrs, final String placementName) {
        super(context, attrs, AdType.INTERSTITIAL, placementName,
                attrs != null && retrieveRewarded(context, attrs));
        this.setCloseButtonShown(false);
    }

    /**
     * Add new listener to receive AdView events
     *
     * @param listener VelneZaAdViewListener for events listening
     */
    public void addInterstitialListener(final Listener listener) {
        super.addAdViewListener(listener);
    }

    /**
     * Remove callback listener from list
     *
     * @param listener VelneZaAdViewListener for events listening
     */
    public void removeInterstitialListener(final Listener listener) {
        super.removeAdViewListener(listener);
    }

    /**
     * Set HTML content to AdView
     *
     * @param htmlContent html for rendering
     */
    public void setContent(String htmlContent) {
        // The base URL lets relative paths in the HTML resolve to files in the app's assets
        // folder.
        getWebView().loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
    }
}
