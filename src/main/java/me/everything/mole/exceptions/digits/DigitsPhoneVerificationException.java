/*
 * Wraps the cause of a failed phone verification.
 */
package me.everything.mole.exceptions.digits;

public class DigitsPhoneVerificationException extends Exception {

    public DigitsPhoneVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
