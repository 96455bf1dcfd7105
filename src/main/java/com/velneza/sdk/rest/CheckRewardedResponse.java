/*
 * Immutable parsed body of a reward check, built only through fromJson.
 */
package com.velneza.sdk.rest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a checkRewarded answer: {"tokens": 10, "tokens_name": "coins", "next_polling_seconds": 5}.
 * Keys the answer leaves out read as 0 and "".
 */
public class CheckRewardedResponse {
    private final Integer mRewardedTokensNum;
    private final String mRewardedTokensName;
    private final Integer mNextPollingInSeconds;

    private CheckRewardedResponse(Integer tokensNum, String tokensName, Integer nextPollingInSeconds) {
        mRewardedTokensNum = tokensNum;
        mRewardedTokensName = tokensName;
        mNextPollingInSeconds = nextPollingInSeconds;
    }

    /**
     * Throws JSONException when a value present is of the wrong type, such as "tokens": "ten".
     */
    public static CheckRewardedResponse fromJson(JSONObject json) throws JSONException {
        // has() before getInt() makes a missing key read 0, while a present value of the wrong
        // type throws; a numeric string such as "10" is converted and accepted. A missing
        // tokens_name falls back to "", and a missing next_polling_seconds to 0.
        return new CheckRewardedResponse(
                json.has("tokens") ? json.getInt("tokens") : 0,
                json.optString("tokens_name", ""),
                json.has("next_polling_seconds") ? json.getInt("next_polling_seconds") : 0);
    }

    public Integer getRewardedTokensNum() {
        return mRewardedTokensNum;
    }

    public String getRewardedTokensName() {
        return mRewardedTokensName;
    }

    public Integer getNextPollingInSeconds() {
        return mNextPollingInSeconds;
    }
}
