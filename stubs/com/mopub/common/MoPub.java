/*
 * The static flag, once set by initializeSdk, stays true for the whole process; nothing here
 * clears it.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MoPub ads SDK, which is not rebuilt here: initializeSdk marks it initialized,
 * and each lifecycle call is only logged under the tag "MoPub".
 */
public class MoPub {
    private static boolean sInitialized = false;

    public static void initializeSdk(Context context) {
        sInitialized = true;
        Log.i("MoPub", "initializeSdk");
    }

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    private static void log(String event, Activity activity) {
        Log.i("MoPub", event + " " + activity.getClass().getSimpleName());
    }

    public static void onCreate(Activity activity) {
        log("onCreate", activity);
    }

    public static void onStart(Activity activity) {
        log("onStart", activity);
    }

    public static void onRestart(Activity activity) {
        log("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        log("onResume", activity);
    }

    public static void onPause(Activity activity) {
        log("onPause", activity);
    }

    public static void onStop(Activity activity) {
        log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy", activity);
    }

    public static void onBackPressed(Activity activity) {
        log("onBackPressed", activity);
    }
}
