/*
 * Callbacks that report an AdView's loading, failure with an error code, clicks and closing.
 */
package com.velneza.sdk.view;

import com.velneza.sdk.common.ErrorCode;

/**
 * Events of an ad view.
 */
public interface VelneZaAdViewListener {
    void onAdLoaded(AdView adView);

    void onAdFailed(AdView adView, ErrorCode errorCode);

    void onAdClicked(AdView adView);

    void onAdClose(AdView adView);
}
