package com.symeto.hotspot.captive.portal.scanner.util;

import android.util.Log;

/** Writes the app's messages to the Android log under one tag. */
public class Logger {

    private static final String TAG = "CaptivePortalScanner";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
