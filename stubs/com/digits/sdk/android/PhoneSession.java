/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * The session of a verified phone number.
 */
package com.digits.sdk.android;

public class PhoneSession {

    private final SessionToken authToken;

    public PhoneSession(SessionToken authToken) {
        this.authToken = authToken;
    }

    public SessionToken getAuthToken() {
        return authToken;
    }
}
