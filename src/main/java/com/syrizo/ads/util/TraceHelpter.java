/*
 * Writes the activity's simple class name to the library log; for example, "trace onResume Host"
 * marks a resumed Host activity.
 */
package com.syrizo.ads.util;

import android.app.Activity;

/**
 * Page tracing: logs each page the user enters and leaves.
 */
public class TraceHelpter {

    public static void onResume(Activity activity) {
        Slog.i("trace onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Slog.i("trace onPause " + activity.getClass().getSimpleName());
    }
}
