/*
 * NO_ERROR marks success; each of the other four names a failed request.
 */
package com.velneza.sdk.common;

/**
 * Outcome of an ad server request.
 */
public enum ErrorCode {
    NO_ERROR,
    INVALID_REQUEST,
    RESPONSE_READ_ERROR,
    RESPONSE_NO_MATCH_ERROR,
    RESPONSE_INVALID_STATUS
}
