/*
 * Wraps the cause when subscribing to the non-molers' channels fails.
 */
package me.everything.mole.exceptions.parse;

public class ParseSubscribeToNonMolersException extends Exception {

    public ParseSubscribeToNonMolersException(String message, Throwable cause) {
        super(message, cause);
    }
}
