/*
 * Adds to persisted counters. Each addCount call reads every given slot, adds the delta for it and
 * writes all of them in one asynchronous apply.
 */
package com.syrizo.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Four ad counters kept in SharedPreferences "ad_count" as count0 to count3. Slot 0 counts
 * interstitials shown in the app, slot 1 those shown outside it.
 */
public class AdCountMgr {
    private final SharedPreferences mPrefs;

    private AdCountMgr(Context context) {
        mPrefs = context.getSharedPreferences("ad_count", Context.MODE_PRIVATE);
    }

    public static AdCountMgr instance(Context context) {
        // Makes a new manager on every call, always over the application context, so no activity
        // is held.
        return new AdCountMgr(context.getApplicationContext());
    }

    /**
     * The i-th argument goes to slot i: addCount(1) raises count0, and addCount(0, 1) raises only
     * count1.
     */
    public void addCount(int... counts) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < counts.length; i++) {
            String key = "count" + i;
            editor.putInt(key, mPrefs.getInt(key, 0) + counts[i]);
        }
        editor.apply();
    }
}
