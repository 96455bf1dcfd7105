/*
 * Wraps a Google Play services client used to read the device's last known location. with builds
 * and connects a new client on the application context, with this instance registered for the
 * connection callbacks. Those callbacks set mIsReady, which getLastLocation checks before it asks
 * the fused location provider.
 */
package com.velneza.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener  {

    private static LocationManager mInstance;
    private GoogleApiClient mGoogleApiClient;
    private Boolean mIsReady;

    private LocationManager() {
    }

    /**
     * Any exception while building or connecting is swallowed, which leaves mIsReady false (and
     * the client possibly null), so getLastLocation keeps returning null.
     */
    private LocationManager(Context context) {
        mIsReady = false;
        try {

            mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // connect returns at once; readiness arrives later through onConnected or
            // onConnectionFailed.
            mGoogleApiClient.connect();
        } catch (Exception e) {}
    }

    public static LocationManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Initialize location manger using LocationManager.with(...) before usage");
        }
        return mInstance;
    }

    public static void with(Context context) {
        if ( context == null) {
            throw new NullPointerException();
        }
        // Every call replaces the instance and starts a new client, after the previous client is
        // disconnected; getInstance throws until this has run once.
        if (mInstance != null && mInstance.mGoogleApiClient != null) {
            mInstance.mGoogleApiClient.disconnect();
        }
        mInstance = new LocationManager(context);
    }

    @Nullable
    public Location getLastLocation() {
        // Returns null until onConnected has run, and again after a suspension or a failed
        // connection.
        return mIsReady ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null ;
    }

    @Override
    public void onConnected(Bundle bundle) {
        mIsReady = true;

        final Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (loc != null) {
            AgLog.d("Location services connected with location lat=" + Double.toString(loc.getLatitude()) +
                    " lon=" + Double.toString(loc.getLongitude()));
        } else {
            AgLog.d("Location services connected, but no location could be read");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection marks the manager as not ready; nothing in this class reconnects
        // it.
        mIsReady = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mIsReady = false;
    }
}
