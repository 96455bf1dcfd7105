/*
 * Static entry that first hands the context to AdApiServiceSimple.with and then marks itself
 * ready. getInstance throws IllegalStateException until with() has run, and every
 * createAdApiService call returns a new service.
 */
package com.velneza.sdk.rest;

import android.content.Context;

/**
 * Hands out the ad server services. with() must run first.
 */
public class ApiFactory {
    private static ApiFactory mInstance;

    private ApiFactory() {
    }

    public static void with(Context context) {
        AdApiServiceSimple.with(context);
        mInstance = new ApiFactory();
    }

    public static ApiFactory getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Initialize ApiFactory using ApiFactory.with(<context>) before usage");
        }
        return mInstance;
    }

    public AdApiServiceSimple createAdApiService() {
        return new AdApiServiceSimple();
    }
}
