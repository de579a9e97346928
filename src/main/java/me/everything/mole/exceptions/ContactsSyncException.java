/*
 * Checked exception for a failed contacts sync, built with a message alone or with its cause.
 */
package me.everything.mole.exceptions;

public class ContactsSyncException extends Exception {

    public ContactsSyncException(String message) {
        super(message);
    }

    public ContactsSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
