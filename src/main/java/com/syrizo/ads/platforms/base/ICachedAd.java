/*
 * Contract for a cached ad: load starts fetching, onloaded records success, isLoaded reports it,
 * and isOutTime describes staleness.
 */
package com.syrizo.ads.platforms.base;

import android.app.Activity;
import android.view.ViewGroup;

public interface ICachedAd {

    void load(Activity activity, ViewGroup viewGroup, OnAdCallback callback);

    void onloaded();

    boolean isLoaded();

    String isOutTime();


}
