/*
 * Supplies a new OnAdCallback that ignores every event.
 */
package com.syrizo.ads.util;

import com.syrizo.ads.platforms.base.OnAdCallback;

public class RateUtil {

    public static OnAdCallback emptyCallback() {
        return new OnAdCallback();
    }
}
