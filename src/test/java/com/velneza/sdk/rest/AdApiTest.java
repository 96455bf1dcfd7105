/*
 * Runs the ad server calls against local raw HTTP servers and checks how statuses, headers and
 * bodies turn into listener calls. Each helper clears the shared results list and makes one call
 * through ApiFactory's service, then waits until a listener adds a result. The server is chosen by
 * writing the "ad_server" preference before a call. serveRaw answers connections in order, so each
 * call takes the next queued response.
 */
package com.velneza.sdk.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.velneza.sdk.TestHost;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The status, header and body rules of the ad server calls (AdApiAsyncTask, AdApiServiceSimple). */
@RunWith(RobolectricTestRunner.class)
public class AdApiTest {
    /**
     * CopyOnWriteArrayList, so that listener adds and the test thread's reads need no locking,
     * whichever thread the listener runs on.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ApiFactory.with(RuntimeEnvironment.getApplication());
    }

    private void useServer(String url) {
        // commit stores the URL before the next request; the tests switch servers between calls
        // and rely on each call using the current value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ad_server", url).commit();
    }

    private Object matchAd() throws Exception {
        results.clear();
        // Parameters are left empty; only the answer is checked. The result is a header map from
        // onResponse or an ErrorCode from onFailure.
        ApiFactory.getInstance().createAdApiService().matchAd(new HashMap<>(), new AdApiServiceSimple.MatchAdListener() {
            @Override
            public void onResponse(@Nullable byte[] body, Map<String, Object> headers) {
                results.add(headers);
            }

            @Override
            public void onFailure(ErrorCode errorCode) {
                results.add(errorCode);
            }
        });
        TestHost.waitFor("the matchAd answer", () -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void statusesMapToErrorCodes() throws Exception {
        // The three queued answers go to the next three calls in order: 404 gives
        // RESPONSE_READ_ERROR, 500 gives RESPONSE_NO_MATCH_ERROR, and 202 reaches onFailure with
        // NO_ERROR.
        useServer(TestHost.serveRaw(TestHost.response(404, "gone"), TestHost.response(500, "down"),
                TestHost.response(202, "later")));
        assertEquals(ErrorCode.RESPONSE_READ_ERROR, matchAd());
        assertEquals(ErrorCode.RESPONSE_NO_MATCH_ERROR, matchAd());
        assertEquals("a 202 is no ad", ErrorCode.NO_ERROR, matchAd());

        // An unparseable URL fails as INVALID_REQUEST, while a valid URL with nothing listening
        // fails as RESPONSE_READ_ERROR, the same as a 404.
        useServer("not a url");
        assertEquals(ErrorCode.INVALID_REQUEST, matchAd());
        useServer(TestHost.closedServerUrl());
        assertEquals(ErrorCode.RESPONSE_READ_ERROR, matchAd());
    }

    @Test
    public void headersAreParsedWithTheDailyLimitPreferringTheRewardedOne() throws Exception {
        // The first answer carries a non-numeric amount, a tilt and both daily limits; in the
        // second, the rewarded limit "3x" does not parse.
        useServer(TestHost.serveRaw(
                TestHost.response(200, "<html/>", "RewardedVideoCurrencyAmount: ten", "RewardedVideoCurrencyName: gems",
                        "VideoTilt: PORTRAIT", "VideoUserDailyLimit: 7", "RewardedVideoUserDailyLimit: 3"),
                TestHost.response(200, "<html/>", "VideoUserDailyLimit: 7", "RewardedVideoUserDailyLimit: 3x")));
        @SuppressWarnings("unchecked")
        Map<String, Object> headers = (Map<String, Object>) matchAd();
        assertFalse("an amount that is no number is left out", headers.containsKey("RewardedVideoCurrencyAmount"));
        assertEquals("gems", headers.get("RewardedVideoCurrencyName"));
        assertEquals(DeviceTilt.PORTRAIT, headers.get("VideoTilt"));
        // With both limits sent, 7 and 3, the rewarded one is stored under the VideoUserDailyLimit
        // key, as an Integer rather than the header text.
        assertEquals(3, headers.get("VideoUserDailyLimit"));

        @SuppressWarnings("unchecked")
        Map<String, Object> fallback = (Map<String, Object>) matchAd();
        // Since "3x" does not parse, the key falls back to the plain limit 7.
        assertEquals(7, fallback.get("VideoUserDailyLimit"));
    }

    /**
     * Records each outcome as a string such as "completed 5 gems" so answers compare by equality;
     * it does not wait, the caller does.
     */
    private void checkRewarded() throws Exception {
        results.clear();
        ApiFactory.getInstance().createAdApiService().checkRewarded("rguid", "offer", new AdApiServiceSimple.CheckRewardedListener() {
            @Override
            public void onRewardedCompleted(Integer tokensNum, String tokensName) {
                results.add("completed " + tokensNum + " " + tokensName);
            }

            @Override
            public void onRewardedPending(Integer nextPollingInterval) {
                results.add("pending " + nextPollingInterval);
            }

            @Override
            public void onRewardedFailed(ErrorCode errorCode) {
                results.add("failed " + errorCode);
            }
        });
    }

    @Test
    public void checkRewardedStatusesAndBodies() throws Exception {
        useServer(TestHost.serveRaw(
                TestHost.response(200, "{\"tokens\": 5, \"tokens_name\": \"gems\"}"),
                TestHost.response(202, "{\"next_polling_seconds\": 4}"),
                TestHost.response(404, "{}"),
                TestHost.response(200, "not json"),
                TestHost.response(500, "{}"),
                TestHost.CUT_SHORT_RESPONSE));
        // Expected in queue order: a 200 without json still completes, with 0 tokens and an empty
        // name rather than null; 404 is an invalid status, 500 is no match, and a body cut short
        // is a read error.
        String[] expected = {"completed 5 gems", "pending 4", "failed RESPONSE_INVALID_STATUS", "completed 0 ",
                "failed RESPONSE_NO_MATCH_ERROR", "failed RESPONSE_READ_ERROR"};
        for (String outcome : expected) {
            checkRewarded();
            TestHost.waitFor(outcome, () -> !results.isEmpty());
            assertEquals(outcome, results.get(0));
        }
        // A refused connection is reported the same way as the body that was cut short.
        useServer(TestHost.closedServerUrl());
        checkRewarded();
        TestHost.waitFor("the failed connection", () -> !results.isEmpty());
        assertEquals("failed RESPONSE_READ_ERROR", results.get(0));
    }
}
