/*
 * A banner restricted to the ICON ad type, with a transparent background, that passes ad clicks on
 * to the icon-view listener. Load and failure colouring come from BannerView, whose constructor
 * already registered this view as a listener.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;

public class IconImageView extends BannerView {
    /**
     * Added in the constructor beside the listener that BannerView registers, so both receive
     * every event. Only clicks do anything here.
     */
    VelneZaAdViewListener mListener = new VelneZaAdViewListener() {
        @Override
        public void onAdLoaded(AdView adView) {
            // do nothing
        }

        @Override
        public void onAdFailed(AdView adView, ErrorCode errorCode) {
            // do nothing
        }

        @Override
        public void onAdClicked(AdView adView) {
            // Nothing is forwarded while mIconViewListener is null.
            if (mIconViewListener != null) {
                mIconViewListener.onIconViewClick();
            }
       }

        @Override
        public void onAdClose(AdView adView) {
            AgLog.d("IconImageView.mListener.onAdClose");
        }
    };

    private IconImageView(Context context, AttributeSet attrs, AdType adType, String placementName) {
        super(context, attrs, adType, placementName);
        addAdViewListener(mListener);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public IconImageView(Context context) {
        this(context, null, AdType.ICON, null);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, AdType.ICON, retrievePlacementName(context, attrs));
    }
    public IconImageView(Context context, String placementName) {
        this(context, null, AdType.ICON, placementName);
    }
}
