/*
 * Stand-in for the Splunk MINT crash-reporting SDK (com.splunk.mint.Mint), which no public
 * repository serves. It only writes what would have been reported to the log.
 */
package com.splunk.mint;

import android.util.Log;

public class Mint {

    private static final String TAG = Mint.class.getSimpleName();

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "exception", exception);
    }
}
