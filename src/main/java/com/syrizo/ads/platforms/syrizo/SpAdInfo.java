/*
 * Wraps one offer from the offer-list JSON. The constructor keeps the raw object and copies its
 * string fields. isSucceed tells the caller whether that copy finished, and the manager's parser
 * keeps only entries where it is true.
 */
package com.syrizo.ads.platforms.syrizo;

import com.syrizo.ads.util.Slog;

import org.json.JSONObject;

public class SpAdInfo {

    public String mId;
    public String mCountryCode;
    public String mName;
    public String mAppName;
    public String mAppDesc;
    public String mIcon;
    public String mPlatform;
    public String mPackageName;
    public String mMinOsVersion;
    public String mSubCategory;
    public String mPreviewLink;
    public String mPayoutType;
    public String mConversionFlow;
    public String mCarriers;
    public String mCreativeUrl;
    public String mTrackLink;
    public String mPrice;
    public String[] mCreativeList;
    /**
     * Set by initWith: false for null input or when an exception is caught, true otherwise.
     */
    private boolean mInitSucceed;
    public JSONObject mJsonObject;

    public boolean isSucceed() {
        return mInitSucceed;
    }

    public SpAdInfo(JSONObject jsonObject) {
        mJsonObject = jsonObject;
        initWith(jsonObject);
    }

    /**
     * Returns "" for a null object, an absent key, or any value for which getString throws, so the
     * fields are never left null by a missing key.
     */
    private String getString(JSONObject json, String key) {
        if (json == null || !json.has(key)) return "";
        String re = "";
        try {
            re = json.getString(key);
        } catch (Exception e) {
        }
        return re;
    }

    /**
     * Each string field set here ends up non-null when this succeeds, so callers such as AdView
     * can read mCreativeUrl and mTrackLink without null checks. Calling it again overwrites every
     * field from the new object, though mJsonObject keeps the constructor's object.
     */
    public void initWith(JSONObject jsonObject) {
        try {
            if (jsonObject == null) {
                mInitSucceed = false;
                return;
            }
            mId = getString(jsonObject, "id");
            mName = getString(jsonObject, "name");
            mAppName = getString(jsonObject, "app_name");
            mAppDesc = getString(jsonObject, "app_desc");
            mIcon = getString(jsonObject, "icon");
            mCountryCode = getString(jsonObject, "country_code");
            mPlatform = getString(jsonObject, "platform");
            mSubCategory = getString(jsonObject, "sub_category");
            mMinOsVersion = getString(jsonObject, "min_os_version");
            mPackageName = getString(jsonObject, "package_name");
            mPreviewLink = getString(jsonObject, "preview_link");
            mPayoutType = getString(jsonObject, "payout_type");
            mConversionFlow = getString(jsonObject, "conversion_flow");
            mCarriers = getString(jsonObject, "carriers");
            mPrice = getString(jsonObject, "price");
            mTrackLink = getString(jsonObject, "track_link");
            mCreativeUrl = getString(jsonObject, "creative_url");
            // Logs the whole raw offer before marking success.
            Slog.d("adInfo  initWith" + jsonObject.toString());
            mInitSucceed = true;
        } catch (Exception e) {
            Slog.e("adInfo  initWith" + e.toString());
            mInitSucceed = false;
        }

    }
}
