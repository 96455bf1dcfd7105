/*
 * Holds one request's outcome. Status and headers are fixed at construction, while the body and
 * error code are set later, so a response built with a status can still be marked as failed
 * afterwards.
 */
package com.velneza.sdk.rest;

import android.support.annotation.Nullable;

import com.velneza.sdk.common.ErrorCode;

import java.util.List;
import java.util.Map;

/**
 * Result of one AdApiAsyncTask request: HTTP status, headers, body and error code. A response
 * built from an error code alone has status 0 and no headers.
 */
public class AdApiResponse {
    private final int mHttpStatusCode;
    @Nullable private final Map<String, List<String>> mHeaders;
    @Nullable private byte[] mData;
    private ErrorCode mErrorCode;

    /**
     * Error-only response: a status of 0 tells it apart from any real HTTP status, and the headers
     * are null.
     */
    public AdApiResponse(ErrorCode errorCode) {
        mHttpStatusCode = 0;
        mHeaders = null;
        mErrorCode = errorCode;
    }

    /**
     * Starts as NO_ERROR, and the body stays null until setData is called.
     */
    public AdApiResponse(int httpStatusCode, @Nullable Map<String, List<String>> headers) {
        mHttpStatusCode = httpStatusCode;
        mHeaders = headers;
        mErrorCode = ErrorCode.NO_ERROR;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    @Nullable
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    @Nullable
    public byte[] getData() {
        return mData;
    }

    public void setData(@Nullable byte[] data) {
        mData = data;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        mErrorCode = errorCode;
    }
}
