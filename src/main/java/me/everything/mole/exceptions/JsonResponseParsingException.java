/*
 * Wraps the cause when a JSON response cannot be parsed.
 */
package me.everything.mole.exceptions;

public class JsonResponseParsingException extends Exception {

    public JsonResponseParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
