/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * A failed phone verification.
 */
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
