/*
 * Wraps the cause of a failed file save.
 */
package me.everything.mole.exceptions.parse;

public class ParseSaveFileException extends Exception {

    public ParseSaveFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
