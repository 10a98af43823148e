/*
 * Writes debug lines and exceptions, the latter at warning level with stack traces, under one
 * shared log tag.
 */
package com.adsdk.util;

import android.util.Log;

/**
 * Debug log of the ad client.
 */
public class Logger {
    private static final String TAG = "AdSdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Exception e) {
        Log.w(TAG, e.toString(), e);
    }
}
