/*
 * Base class of the ad executors. load() stores the target ViewGroup and the callback in public
 * fields, then calls the subclass's loadAd; show() and destory() are left to subclasses. The
 * AdInfo is only stored here and handed back.
 */
package com.syrizo.ads.platforms.base;

import android.app.Activity;
import android.view.ViewGroup;

import com.syrizo.ads.cfg.AdsCfg;

/**
 * Loads and shows one kind of ad for one position. Events go to mOnAdCallback, which may be
 * swapped after load.
 */
public abstract class AdExecutor {
    public ViewGroup mViewGroup;
    public OnAdCallback mOnAdCallback;
    private AdsCfg.AdInfo mAdInfo;

    public AdsCfg.AdInfo getAdInfo() {
        return mAdInfo;
    }

    public void setAdInfo(AdsCfg.AdInfo info) {
        mAdInfo = info;
    }

    public void load(Activity activity, ViewGroup viewGroup, OnAdCallback callback) {
        // Both fields are set before loadAd, so events raised during loading already find them.
        mViewGroup = viewGroup;
        mOnAdCallback = callback;
        loadAd(activity);
    }

    protected abstract void loadAd(Activity activity);

    public abstract void show();

    public abstract void destory();
}
