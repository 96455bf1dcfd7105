/*
 * Callback for a finished task's success flag, hash code and local URI.
 */
package com.velneza.sdk.view;

/**
 * Receives the outcome of a background task, such as a video download.
 */
public interface TaskDelegate {
    void taskCompletionResult(Boolean result, Integer hashCode, String localUri);
}
