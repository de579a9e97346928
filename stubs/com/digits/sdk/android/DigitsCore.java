/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * Keeps the one session holder that DigitsAuthButton fills and the app clears.
 */
package com.digits.sdk.android;

public class DigitsCore {

    private static final SessionHolder<PhoneSession> sessionHolder = new SessionHolder<PhoneSession>();

    public static SessionHolder<PhoneSession> getSessionHolder() {
        return sessionHolder;
    }
}
