/*
 * Failure to register a new user, with its cause, extending MoleException rather than Exception.
 */
package me.everything.mole.exceptions.parse;

import me.everything.mole.exceptions.MoleException;

public class ParseRegisterNewUserException extends MoleException {

    public ParseRegisterNewUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
