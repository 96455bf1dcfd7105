/*
 * Builds request URLs for the ad server and turns AdApiAsyncTask results into the listener
 * callbacks of matchAd and checkRewarded. The server base comes from the default shared
 * preferences, so with(context) must run before any request. Each call encodes its parameters into
 * a query string, starts a fresh AdApiAsyncTask and interprets status, error code, body and
 * headers when the task reports back on the main thread. matchAd passes on the raw body plus
 * selected headers converted to typed values, while checkRewarded parses a JSON body into reward
 * or polling callbacks.
 */
package com.velneza.sdk.rest;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdApiServiceSimple {

    /**
     * Static, so one with() call serves every instance.
     */
    private static Context mContext;

    private static final String API_ENDPOINT = "https://www.adserver.example/ad/api";
    private static final String API_ENDPOINT_MATCH_AD = "matchAd";

    static int debugCount = 0;

    /**
     * Falls back to API_ENDPOINT when the "ad_server" preference is missing or empty, so a stored
     * blank value cannot yield a URL without a host. Throws NullPointerException if with() has not
     * been called.
     */
    private String apiServer() {
        if(mContext == null) {
            throw new NullPointerException("AdApiServiceSimple is not initialized. Initialize using AdApiServiceSimple.with(context) before use");
        }
        String adServer = PreferenceManager.
                                        getDefaultSharedPreferences(mContext)
                                        .getString("ad_server", API_ENDPOINT);
        if (TextUtils.isEmpty(adServer)) {
            adServer = API_ENDPOINT;
        }
        return adServer;
    }

    private String urlForEndpoint(String endpointName) {
        return apiServer() + "/" + endpointName;
    }

    /**
     * Stores the application context rather than the given one, so an Activity passed here is not
     * held by the static field.
     */
    public static void with(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Build a URL query string from a map of parameters
     */
    private String buildUrlQuery(Map<String, String> params) {

        // Each key and value is form-encoded as UTF-8, so spaces become "+": for example {"rguid":
        // "a b"} yields "rguid=a+b". Pairs follow the map's iteration order, which a HashMap does
        // not fix. Every value must be non-null, since URLEncoder.encode rejects null.
        ArrayList<String> mapEntries = new ArrayList<>(params.size());

        for (String key : params.keySet()) {
            try {
                mapEntries.add(URLEncoder.encode(key, "UTF-8") + "=" +
                            URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // shouldn't happen
                AgLog.e("Did not recognize UTF-8 encoding", e);
                return "";
            }
        }
        // join the parameters list together using & separators
        return TextUtils.join("&", mapEntries);
    }

    public interface MatchAdListener {
        /**
         * Invoked on a valid response
         *
         * @param body response body data. May be null if response has no body
         * @param headers Map with interested headers parsed into values
         */
        void onResponse(@Nullable byte[] body, Map<String, Object> headers);

        void onFailure(ErrorCode errorCode);
    }

    /**
     * Success needs all three of status 200, NO_ERROR and a non-null body, so a 202 reply goes to
     * onFailure with whatever error code the task set. On success the headers are reduced to the
     * typed subset built by extractHeaderParamsMap.
     */
    public void matchAd(Map<String, String> params, final MatchAdListener callback) {

        AgLog.d("matchAd request query = " + params);

        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int statusCode, byte[] responseBody,
                                           ErrorCode errorCode, Map<String, List<String>> headers) {
                // assess response
                if (statusCode == HttpURLConnection.HTTP_OK && errorCode == ErrorCode.NO_ERROR && responseBody != null) {

                    Map<String, Object> headersMap = extractHeaderParamsMap(headers);

                    AgLog.d("matchAd request succeeded with " + responseBody.length +
                            " bytes of data. headers=" + headers);

                    callback.onResponse(responseBody, headersMap);
                    task.destroy();
                } else {
                    callback.onFailure(errorCode);
                }
            }
        });

        // execute task
        String query = buildUrlQuery(params);
        String uri = urlForEndpoint(API_ENDPOINT_MATCH_AD) + "?" + query;
        task.execute(uri);
    }
    /**
     * Completed carries the token count and name, pending carries the seconds to wait before
     * polling again, and failed carries an ErrorCode.
     */
    public interface CheckRewardedListener {

        void onRewardedCompleted(Integer tokensNum, String tokensName);

        void onRewardedPending(Integer nextPollingInterval);

        void onRewardedFailed(ErrorCode errorCode);
    }

    /**
     * Sends uuid as "rguid" and adIdent as "offer_id". The listener checks the error code first
     * and the status code second, taking the values it passes on from the JSON body.
     */
    public void checkRewarded(String uuid, String adIdent, CheckRewardedListener callback) {
        final AdApiAsyncTask task = new AdApiAsyncTask();

        task.setListener((statusCode, responseBody, errorCode, headers) -> {

            // A 404 arrives as a read error with no body: the reward failed. Any other error code,
            // such as another status or a failed connection or read, fails it with that code.
            if (errorCode != ErrorCode.NO_ERROR) {
                AgLog.e("Invalid response status: " + errorCode);
                callback.onRewardedFailed(statusCode == HttpURLConnection.HTTP_NOT_FOUND
                        ? ErrorCode.RESPONSE_INVALID_STATUS : errorCode);
                return;
            }

            CheckRewardedResponse response = null;

            String strJsonResponseBody;
            try {
                 // The body is decoded as UTF-8 before parsing; the encoding branch reports
                 // RESPONSE_READ_ERROR.
                 strJsonResponseBody = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                AgLog.e("Invalid encoding, contact ad provider support", e);
                callback.onRewardedFailed(ErrorCode.RESPONSE_READ_ERROR);
                return;
            }
            // A parse failure is only logged and leaves response null; the switch still reports
            // the status, with 0 tokens and an empty name for 200, or 0 seconds for 202.
            try {
                response = CheckRewardedResponse.fromJson(new JSONObject(strJsonResponseBody));
            } catch (JSONException e) {
                AgLog.e("Failed to parse JSON from response", e);
            }

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:

                    callback.onRewardedCompleted(response!=null?response.getRewardedTokensNum():0,
                            response!=null?response.getRewardedTokensName():"");
                    break;
                case HttpURLConnection.HTTP_ACCEPTED:
                    callback.onRewardedPending(response!=null?response.getNextPollingInSeconds():0);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    callback.onRewardedFailed(ErrorCode.RESPONSE_INVALID_STATUS);
                    break;
                // Any other status only logs, so none of the listener's methods is called for it.
                default:
                    AgLog.e("Invalid server report status (" + statusCode + ")");
                    break;
            }


        });

        Map<String, String> params = new HashMap<>();
        params.put("rguid", uuid);
        params.put("offer_id", adIdent);

        // execute task
        String query = buildUrlQuery(params);
        String uri = urlForEndpoint("checkRewarded") + "?" + query;
        task.execute(uri);
    }

    /**
     * Converts the currency amount, daily limit and play frequency to Integer, the tilt to a
     * DeviceTilt, and keeps the other values as strings. A header that is absent, or an integer
     * header that does not parse, leaves its key out; null headers give an empty map.
     */
    private Map<String, Object> extractHeaderParamsMap(@Nullable Map<String, List<String>> headers) {
        Map<String, Object> newMap = new HashMap<>();

        if (headers != null) {

            Integer rewardedCurrencyAmount = extractHeaderIntValue(headers, "RewardedVideoCurrencyAmount");
            if (rewardedCurrencyAmount != null) {
                newMap.put("RewardedVideoCurrencyAmount", rewardedCurrencyAmount);
            }

            String rewardedCurrencyName = extractHeaderValue(headers, "RewardedVideoCurrencyName");
            if (rewardedCurrencyName != null) {
                newMap.put("RewardedVideoCurrencyName", rewardedCurrencyName);
            }

            String videoTilt = extractHeaderValue(headers, "VideoTilt");
            if (videoTilt != null) {
                newMap.put("VideoTilt", DeviceTilt.fromJavascriptString(videoTilt));
            }

            String videoForceOrientation = extractHeaderValue(headers, "VideoForceOrientation");
            if (videoForceOrientation != null) {
                newMap.put("VideoForceOrientation", videoForceOrientation);
            }

            // Reads "RewardedVideoUserDailyLimit" first and "VideoUserDailyLimit" only when the
            // first is absent or not an integer; either value is stored under
            // "VideoUserDailyLimit".
            Integer videoUserDailyLimit = extractHeaderIntValue(headers, "RewardedVideoUserDailyLimit");
            if (videoUserDailyLimit != null) {
                newMap.put("VideoUserDailyLimit", videoUserDailyLimit);
            } else {
                videoUserDailyLimit = extractHeaderIntValue(headers, "VideoUserDailyLimit");
                if (videoUserDailyLimit != null) {
                    newMap.put("VideoUserDailyLimit", videoUserDailyLimit);
                }
            }

            Integer videoPlayFreq = extractHeaderIntValue(headers, "RewardedVideoPlayFreq");
            if (videoPlayFreq != null) {
                newMap.put("RewardedVideoPlayFreq", videoPlayFreq);
            }
        }
        return newMap;
    }

    /**
     * Parses the first header value with Integer.valueOf: "12" gives 12, while "5.0", a non-number
     * or a missing header gives null.
     */
    private @Nullable Integer extractHeaderIntValue(@Nullable Map<String, List<String>> headers, String key) {
        Integer intValue = null;
        String strValue = extractHeaderValue(headers, key);
        if (strValue != null) {
            try {
                intValue = Integer.valueOf(strValue);
            } catch (Exception e) {
                intValue = null;
            }
        }
        return intValue;
    }

    /**
     * Looks the header up by the exact key and returns its first value; extra values are ignored
     * after a warning. A missing key or an empty list gives null.
     */
    private String extractHeaderValue(@Nullable Map<String, List<String>> headers, String key) {
        String value = null;
        if (headers != null) {
            List<String> foundValue = headers.get(key);

            if (foundValue != null && foundValue.size() != 0) {
                if (foundValue.size() > 1) {
                    AgLog.w("Multiple " + key + " HTTP headers in response");
                }
                try {
                    value = foundValue.get(0);
                } catch (NumberFormatException e) {
                    AgLog.w("Invalid value in HTTP header " + key + ": " + foundValue.get(0));
                }
            }
        }
        return value;
    }
}
