/*
 * Checked exception for a failed sync-contacts call, built with a message alone or with its cause.
 */
package me.everything.mole.exceptions.parse;

public class ParseSyncContactsMethodCallException extends Exception {

    public ParseSyncContactsMethodCallException(String message) {
        super(message);
    }

    public ParseSyncContactsMethodCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
