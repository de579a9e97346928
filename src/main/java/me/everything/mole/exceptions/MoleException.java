/*
 * Checked exception with a message and cause; the registration and image-URL call errors extend
 * it.
 */
package me.everything.mole.exceptions;

/**
 * Base of the errors that reach a ResultCallback.
 */
public class MoleException extends Exception {

    public MoleException(String message, Throwable cause) {
        super(message, cause);
    }
}
