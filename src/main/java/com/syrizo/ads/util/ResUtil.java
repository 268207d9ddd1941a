/*
 * Each getInstance call wraps the given context, and lookups resolve in that context's package.
 */
package com.syrizo.ads.util;

import android.content.Context;

/**
 * Looks up resource ids by name, so the library's code needs no R class.
 */
public class ResUtil {
    private final Context mContext;

    private ResUtil(Context context) {
        mContext = context;
    }

    public static ResUtil getInstance(Context context) {
        return new ResUtil(context);
    }

    public int layout(String name) {
        return get(name, "layout");
    }

    public int id(String name) {
        return get(name, "id");
    }

    private int get(String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
