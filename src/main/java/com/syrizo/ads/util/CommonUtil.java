/*
 * Static helpers for ad code: the country of the default locale, application meta-data lookup,
 * opening a URL, task-id logging and showing or hiding the navigation bar.
 */
package com.syrizo.ads.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class CommonUtil {

    public static String getCountry() {
        // The country code of the default locale, which may be an empty string.
        return Locale.getDefault().getCountry();
    }

    /**
     * An application meta-data string, or null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        try {
            // The GET_META_DATA flag is needed, or metaData comes back null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void browser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void logTaskID(Activity activity) {
        Slog.i(activity.getClass().getSimpleName() + " taskId " + activity.getTaskId());
    }

    public static void setBottomUIVisible(Activity activity, boolean visible) {
        // Hiding uses immersive sticky mode, so a swipe shows the bar only for a moment before it
        // hides again.
        activity.getWindow().getDecorView().setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
