/*
 * Wraps the cause of a failed send-to-friends server call.
 */
package me.everything.mole.exceptions.parse;

public class ParseSendToFriendsMethodCallException extends Exception {

    public ParseSendToFriendsMethodCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
