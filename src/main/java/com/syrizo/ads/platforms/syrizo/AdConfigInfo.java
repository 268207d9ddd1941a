/*
 * Holds ad settings read from a JSON config: unit IDs from the "ad_admob" object and counts from
 * the "cap" object.
 */
package com.syrizo.ads.platforms.syrizo;

import org.json.JSONObject;

public class AdConfigInfo {
    public String mID = "";
    String mBanner = "";
    String mNative = "";
    public String mInterstitial = "";
    int mUnlock = 0;
    int mInitial = 0;
    int mDuration;

    public boolean isInit() {
        // True only once a non-empty "id" has been read.
        return (mID != null && mID.length() > 0);
    }

    public void init(JSONObject jo) {
        if (jo == null) {
            return;
        }
        try {
            JSONObject ad = jo.getJSONObject("ad_admob");
            mID = ad.optString("id");
            mBanner = ad.optString("banner");
            mInterstitial = ad.optString("interstitial");
            JSONObject cap = jo.getJSONObject("cap");
            mUnlock = cap.getInt("unlock");
            mInitial = cap.getInt("initial");
        } catch (Exception e) {
        }
    }
}
