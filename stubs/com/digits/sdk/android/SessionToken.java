/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * The stand-in's tokens never expire.
 */
package com.digits.sdk.android;

public class SessionToken {

    public boolean isExpired() {
        return false;
    }
}
