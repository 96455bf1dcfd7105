/*
 * Drives AdController directly, without the cache: a controller made by the factory requests an ad
 * and reports either the body with parsed headers or an error code. One listener serves both
 * requests here. The video request checks that headers arrive as typed values, and the
 * unknown-type request checks the no-match path.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** J2: an AdController asks the ad server's matchAd and hands on the HTML and parsed headers, or the error. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    @Test
    public void controllerRequestsAnAdAndParsesItsHeaders() throws Exception {
        TestHost.startSdk();
        // Atomic references hold what the listener received, so the waits and asserts can read it.
        final AtomicReference<String> html = new AtomicReference<>();
        final AtomicReference<Map<String, Object>> headers = new AtomicReference<>();
        final AtomicReference<ErrorCode> error = new AtomicReference<>();
        AdController.Listener listener = new AdController.Listener() {
            @Override
            public void onAdLoadingComplete(AdController sender, String body, Map<String, Object> headersMap, long loadingTime) {
                html.set(body);
                headers.set(headersMap);
            }

            @Override
            public void onAdLoadingFailed(AdController sender, ErrorCode errorCode) {
                error.set(errorCode);
            }
        };

        AdController video = AdControllerFactory.getInstance().createController(AdType.VIDEO, "level-end", null, null,
                TestHost.activity, true);
        video.setListener(listener);
        video.requestAd();
        TestHost.waitFor("the video ad", () -> html.get() != null);
        assertTrue(html.get().contains("data-ad-type=\"video\""));
        // The headers map holds parsed values: VideoTilt is a DeviceTilt constant and the currency
        // amount is the Integer 10, not the header strings of the response.
        assertEquals(DeviceTilt.LANDSCAPE, headers.get().get("VideoTilt"));
        assertEquals(10, headers.get().get("RewardedVideoCurrencyAmount"));
        assertEquals("coins", headers.get().get("RewardedVideoCurrencyName"));
        // After the body has been delivered, the controller reports ready.
        assertTrue(video.isReady());

        AdController unknown = AdControllerFactory.getInstance().createController(AdType.UNKNOWN, null, null, null,
                TestHost.activity, false);
        unknown.setListener(listener);
        unknown.requestAd();
        // Only the second controller can set error, since the video request succeeded.
        TestHost.waitFor("the no-match answer", () -> error.get() != null);
        assertEquals(ErrorCode.RESPONSE_NO_MATCH_ERROR, error.get());
    }
}
