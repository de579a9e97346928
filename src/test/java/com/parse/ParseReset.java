/*
 * Gives tests a way to call Parse.destroy from inside the com.parse package.
 */
package com.parse;

/**
 * Parse keeps static state across Robolectric tests; each test's Application initialises it again.
 */
public class ParseReset {
    public static void reset() {
        Parse.destroy();
    }
}
