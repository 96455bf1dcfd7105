/*
 * Extends VelneZaListener with a callback carrying the reward's amount and name.
 */
package com.velneza.sdk.view;

/**
 * Events of rewarded ads, with the reward earned.
 */
public interface VelneZaRewardedListener extends VelneZaListener {
    void onRewardedSucceeded(int amount, String name);
}
