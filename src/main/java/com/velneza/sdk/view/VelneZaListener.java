/*
 * Four callbacks with no arguments: loading succeeded, loading failed, click and close.
 */
package com.velneza.sdk.view;

/**
 * Events of full screen ads: interstitials, offerwalls and videos.
 */
public interface VelneZaListener {
    void onAdLoadingSucceeded();

    void onAdLoadingFailed();

    void onAdClicked();

    void onAdClosed();
}
