package com.quatator.apiclouds.downloader.utils;

import android.util.Log;

/**
 * Log output of the downloader under one tag.
 */
public final class TraceUtils {

    private static final String TAG = "Downloader";

    private TraceUtils() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
