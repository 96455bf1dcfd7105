/*
 * Builds InfoRequest parameter maps directly to pin down what goes into an ad request and what is
 * left out. Coordinates are sent only for a location with no zero coordinate, the advertising id
 * replaces the user id, and the MRAID bridge flag is sent only when true, while device_tilt is
 * always present. It also checks that the started SDK has no last location on this host.
 */
package com.velneza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.rest.InfoRequest;
import com.velneza.sdk.view.VelneZa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * J16 and the request parameters: a known location goes into requests; without Play services
 * (this host) there is none and requests go out without it. InfoRequest's other omissions too.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void locationAndIdsInRequestParameters() throws Exception {
        TestHost.startSdk();
        TestHost.waitFor("the installation id", () -> VelneZa.getInstance().getInstallationUuid() != null);
        assertNull("Play services never connected here", LocationManager.getInstance().getLastLocation());

        Location paris = new Location("fused");
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        // The second setLocation(null) leaves the first location in place, so latitude 48.85 and
        // longitude 2.35 are still sent, as strings.
        Map<String, String> located = new InfoRequest.Builder().setLocation(paris).setLocation(null)
                .setVelnezaUserId("user-1").useLocalMraidBridge(true).build().toParametersMap();
        assertEquals("48.85", located.get("latitude"));
        assertEquals("2.35", located.get("longitude"));
        assertEquals("the user id given", "user-1", located.get("user_velneza_uuid"));
        assertEquals("true", located.get("local_mraid_bridge"));

        // Only longitude is set, so latitude stays 0.0; that one zero coordinate is enough for
        // longitude 12.5 to be left out as well.
        Location equator = new Location("fused");
        equator.setLongitude(12.5);
        // With both a Google advertising id and a user id given, only google_advertising_id
        // appears; useLocalMraidBridge(false) drops the local_mraid_bridge key instead of sending
        // false.
        Map<String, String> plain = new InfoRequest.Builder().setLocation(equator).setVelnezaUserId("user-1")
                .setGoogleAdvertisingId("gaid").useLocalMraidBridge(false).build().toParametersMap();
        assertFalse("a zero coordinate counts as no location", plain.containsKey("longitude"));
        assertEquals("gaid", plain.get("google_advertising_id"));
        assertFalse("the advertising id wins over the user id", plain.containsKey("user_velneza_uuid"));
        assertFalse(plain.containsKey("local_mraid_bridge"));
        assertTrue(plain.containsKey("device_tilt"));
    }
}
