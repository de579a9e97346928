/*
 * Failure of the image-URL call, with its cause, extending MoleException rather than Exception.
 */
package me.everything.mole.exceptions.parse;

import me.everything.mole.exceptions.MoleException;

public class ParseIsGetImageUrlMethodCallException extends MoleException {

    public ParseIsGetImageUrlMethodCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
