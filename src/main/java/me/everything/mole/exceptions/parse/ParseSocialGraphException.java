/*
 * Checked exception for a failed social graph upload, built with a message alone or with its
 * cause.
 */
package me.everything.mole.exceptions.parse;

public class ParseSocialGraphException extends Exception {

    public ParseSocialGraphException(String message) {
        super(message);
    }

    public ParseSocialGraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
