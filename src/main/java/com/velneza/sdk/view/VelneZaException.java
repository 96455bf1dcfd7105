/*
 * A checked exception that carries only a message.
 */
package com.velneza.sdk.view;

/**
 * A misuse of the SDK's API.
 */
public class VelneZaException extends Exception {
    public VelneZaException(String message) {
        super(message);
    }
}
