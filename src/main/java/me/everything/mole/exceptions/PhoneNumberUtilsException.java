/*
 * Carries only a message for a phone number utility failure.
 */
package me.everything.mole.exceptions;

public class PhoneNumberUtilsException extends Exception {

    public PhoneNumberUtilsException(String message) {
        super(message);
    }
}
