/*
 * Keeps one shared factory, reached through getInstance because the constructor is private, whose
 * createController builds an AdController from the type, optional placement, device and ad unit
 * id, the context and the rewarded flag.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;

/**
 * Creates the AdController for an ad type, placement, device, ad unit and rewarded flag.
 */
public class AdControllerFactory {
    private static final AdControllerFactory mInstance = new AdControllerFactory();

    private AdControllerFactory() {
    }

    public static AdControllerFactory getInstance() {
        return mInstance;
    }

    public AdController createController(AdType adType, @Nullable String placementName, @Nullable DeviceInfo device,
                                         @Nullable String adUnitId, Context context, Boolean isRewarded) {
        // A new controller on every call; none is kept or reused.
        return new AdController(adType, placementName, device, adUnitId, context, isRewarded);
    }
}
