/*
 * Thin wrappers over android.util.Log that put every message under the single tag "SyrizoAds",
 * which the tests search the logs by.
 */
package com.syrizo.ads.util;

import android.util.Log;

public class Slog {
    private static final String TAG = "SyrizoAds";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
