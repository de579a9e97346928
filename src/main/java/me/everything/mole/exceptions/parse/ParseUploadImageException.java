/*
 * Wraps the cause of a failed image upload.
 */
package me.everything.mole.exceptions.parse;

public class ParseUploadImageException extends Exception {

    public ParseUploadImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
