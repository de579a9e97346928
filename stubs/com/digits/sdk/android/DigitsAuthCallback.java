/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * Told the outcome of a phone verification started by DigitsAuthButton.
 */
package com.digits.sdk.android;

public interface DigitsAuthCallback {
    void success(PhoneSession session, String phoneNumber);

    void failure(DigitsException exception);
}
