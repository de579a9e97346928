/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * Holds the current session, if any.
 */
package com.digits.sdk.android;

public class SessionHolder<T> {

    private T session;

    public T getSession() {
        return session;
    }

    public void setSession(T session) {
        this.session = session;
    }

    public void clear() {
        session = null;
    }
}
