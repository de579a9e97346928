/*
 * Wraps the cause of a failed molers data store operation.
 */
package me.everything.mole.exceptions;

public class MolersDataStoreException extends Exception {

    public MolersDataStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
