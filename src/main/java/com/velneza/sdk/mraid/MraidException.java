/*
 * Checked exception carrying only a message; AdController.expand throws it when no ad is loaded.
 */
package com.velneza.sdk.mraid;

/**
 * A command from the ad that the native side cannot carry out. MraidBridge sends its message back
 * to the ad as an error event.
 */
public class MraidException extends Exception {
    public MraidException(String message) {
        super(message);
    }
}
