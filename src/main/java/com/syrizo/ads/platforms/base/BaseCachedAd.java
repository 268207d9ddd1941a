/*
 * Wraps one AdExecutor with timestamps so its age can be judged: load records the start time,
 * onloaded records success, and isOutTime returns "loading out time" when still unloaded two whole
 * minutes after load began, "cache out time" when loaded longer than the StrategyCfg discard gap
 * in minutes, or an empty string otherwise. setAdExecutor must be called before the other methods,
 * which dereference the executor.
 */
package com.syrizo.ads.platforms.base;

import android.app.Activity;
import android.view.ViewGroup;

import com.syrizo.ads.cfg.AdsCfg;
import com.syrizo.ads.cfg.StrategyCfg;
import com.syrizo.ads.util.RateUtil;
import com.syrizo.ads.util.Slog;

public class BaseCachedAd implements ICachedAd {
    private AdExecutor mAd;

    /**
     * -1 means not yet; isLoaded treats any value above zero as success.
     */
    protected long mBeginTime = -1;
    protected long mSucceedTime = -1;

    private void inLog(String info) {
        Slog.i("CachedAd:" + info);
    }

    public AdsCfg.AdInfo getAdInfo() {
        return mAd.getAdInfo();
    }

    public void setAdExecutor(AdExecutor executor, AdsCfg.AdInfo info) {
        mAd = executor;
        mAd.setAdInfo(info);
    }

    /**
     * Does nothing when no executor is set.
     */
    public void resetExector(ViewGroup viewGroup,String des) {
        if(mAd!=null) {
            mAd.mViewGroup = viewGroup;
            mAd.getAdInfo().mPosDes = des;
        }
    }

    /**
     * A null callback becomes an empty one, so the executor can always call it.
     */
    public void setAdCallback(OnAdCallback callback) {
        if (callback == null) {
            mAd.mOnAdCallback = RateUtil.emptyCallback();
        } else {
            mAd.mOnAdCallback = callback;
        }
    }

    @Override
    public void load(Activity activity,ViewGroup viewGroup, OnAdCallback callback) {
        mBeginTime = System.currentTimeMillis();
        mAd.load(activity,viewGroup,callback);
    }

    @Override
    public boolean isLoaded() {
        return mSucceedTime > 0;
    }

    /**
     * load does not set this; whoever receives the load result must call it for isLoaded to turn
     * true.
     */
    @Override
    public void onloaded() {
        mSucceedTime = System.currentTimeMillis();
    }

    public void show() {
        mAd.show();

    }

    @Override
    public String isOutTime() {
        String msg = "";

        if (!isLoaded() && isLoadingOutTime()) {
            msg = "loading out time";

        } else if (isLoaded() && isCacheOutTime()) {
            msg = "cache out time";
        }

        return msg;
    }


    /**
     * Whole minutes are compared, so 119 seconds gives 1 and is not out of time, while 120 seconds
     * gives 2 and is.
     */
    public boolean isLoadingOutTime(){
        return getKeepMinute(mBeginTime) > 1;
    }

    public int getKeepSecond() {
        return (int) ((System.currentTimeMillis()-mBeginTime) / 1000);
    }

    public boolean isCacheOutTime(){
        return getKeepMinute(mSucceedTime) > StrategyCfg.instance().mDiscardGap;
    }

    /**
     * Elapsed time is truncated to whole minutes by two integer divisions.
     */
    private long getKeepMinute(long beginTime) {
        long t = (System.currentTimeMillis() - beginTime) / 1000;
        t = t / 60;
        Slog.i("getKeepMinute " + t);
        return t;
    }

}
