/*
 * Wraps the cause when an image URL cannot be fetched.
 */
package me.everything.mole.exceptions.parse;

public class ParseGetImageUrlException extends Exception {

    public ParseGetImageUrlException(String message, Throwable cause) {
        super(message, cause);
    }
}
