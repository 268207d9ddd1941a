/*
 * Fetches ad offers from an HTTP offer list and caches them per ad type. init must run first: it
 * builds the request URL for each type, collects the query parameters (app key, country, package
 * name) and reads the publisher ID. loadAds serves cached offers at once or downloads them on a
 * new thread. It parses the JSON into SpAdInfo objects and reports through ADLoadListener.
 * getFreshAD rotates through a list so each offer ID is handed out once before any repeats, and
 * viewTraceLink opens an offer's tracking link in a browser.
 */
package com.syrizo.ads.platforms.syrizo;

import android.content.Context;

import com.syrizo.ads.util.CommonUtil;
import com.syrizo.ads.util.HttpToolkit;
import com.syrizo.ads.util.Slog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperLinkinManager {

    private static String TAG = SuperLinkinManager.class.getSimpleName();

    public interface ADLoadListener {
        void onSucceed(ArrayList<SpAdInfo> adList);

        void onFail(String errorMsg);
    }


    /**
     * Offers parsed so far for each type; worker threads in loadAds create and append to these
     * lists.
     */
    public HashMap<ADType, ArrayList<SpAdInfo>> mSpAdInfos = new HashMap();
    private HashMap<ADType, String> mApiMap = new HashMap<>();
    private String BaseAPI = "https://api.ad-offers.example/offer/get_online_offer_list?platform=android";
    private String mGAID = "";
    private String mPubID = "";
    /**
     * IDs already returned by getFreshAD, shared by every list and type and created on first use.
     */
    private static HashSet<String> mShowed;
    private String mAPPID;
    private HashMap<String, String> mParams = new HashMap<>();

    public enum ADType {
        Banner, Interstitial
    }

    private static SuperLinkinManager _instance;

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static SuperLinkinManager newInsance() {
        if (_instance == null) {
            _instance = new SuperLinkinManager();
        }
        return _instance;
    }

    private SuperLinkinManager() {
    }

    /**
     * loadAds reads the URLs that are put into mApiMap here, so this must run before any load.
     */
    public void init(String APPID, Context context) {
        mAPPID = APPID;
        // The SUPERLINK_API meta-data, when present, points the offer list at another server.
        String api = CommonUtil.getMetaData(context, "SUPERLINK_API");
        if (api != null && api.length() > 0) {
            BaseAPI = api;
        }
        // Only the size differs per type, e.g. a Banner request starts as BaseAPI followed by
        // "&size=320x50".
        mApiMap.put(ADType.Banner, BaseAPI + "&size=320x50");
        mApiMap.put(ADType.Interstitial, BaseAPI + "&size=320x480");
        mParams.put("app_key", APPID);
        mParams.put("country_code", CommonUtil.getCountry());
        mParams.put("package_name", context.getPackageName());
        // The publisher ID comes from the UMENG_CHANNEL meta-data, or "default" when absent, and
        // is appended to tracking links.
        mPubID = CommonUtil.getMetaData(context, "UMENG_CHANNEL");
        if (mPubID == null || mPubID.length() == 0) {
            mPubID = "default";
        }
    }

    /**
     * Appends each parameter as "&key=value" without URL encoding, in HashMap iteration order,
     * e.g. "...&size=320x50&app_key=A&country_code=C&package_name=P" with the three keys in no
     * fixed order.
     */
    private String createApi(String api) {
        Iterator iterator = mParams.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            api += "&" + key + "=" + mParams.get(key);
        }
        Slog.i(api);
        return api;
    }

    /**
     * On a cache hit onSucceed runs synchronously on the caller's thread. Otherwise both callbacks
     * run on the worker thread, so UI callers must switch threads themselves. A cached list counts
     * only when it is non-empty, so an empty result leads to a fresh request on the next call.
     */
    public void loadAds(final ADType type, final ADLoadListener listener) {
        if (mSpAdInfos.containsKey(type)) {
            if (mSpAdInfos.get(type).size() > 0) {
                listener.onSucceed(mSpAdInfos.get(type));
                return;
            }
        }
        final String api = mApiMap.get(type);
        new Thread() {
            @Override
            public void run() {
                if (!mSpAdInfos.containsKey(type)) {
                    mSpAdInfos.put(type, new ArrayList<SpAdInfo>());
                }

                HttpToolkit toolkit = new HttpToolkit();
                int httpCode = toolkit.get(createApi(api));
                // The body is parsed before the status check, so any offers it yields are cached
                // even when the code is not 200.
                ArrayList<SpAdInfo> adList = parseADInfo(toolkit.mResponse);
                mSpAdInfos.get(type).addAll(adList);
                if (httpCode == 200) {
                    if (adList.size() > 0) {
                        listener.onSucceed(adList);
                    } else {
                        // An empty list is reported as a failure, with the current country code
                        // put in front of the message.
                        String errmsg = "当前地区无广告 广告列表size == 0";
                        listener.onFail(CommonUtil.getCountry() + errmsg);
                        Slog.e(errmsg);
                    }
                } else {
                    listener.onFail("网络错误码" + httpCode);
                }
            }
        }.start();
    }

    /**
     * Expects {"data":{"list":[...]}}; a missing level only logs and returns an empty list.
     * Entries whose SpAdInfo setup fails are skipped. On a JSONException, such as a non-JSON body,
     * the entries parsed before it are still returned.
     */
    private ArrayList<SpAdInfo> parseADInfo(String response) {
        ArrayList<SpAdInfo> adList = new ArrayList<>();
        try {
            JSONObject resJson = new JSONObject(response);
            if (!resJson.has("data")) {
                Slog.e("服务器 返回 json 格式 错误");
            } else {
                JSONObject data = resJson.optJSONObject("data");
                if (data == null || !data.has("list")) {
                    Slog.e("服务器 返回 json 格式 错误");
                } else {
                    JSONArray list = data.optJSONArray("list");
                    int size = list.length();
                    if (list.length() == 0) {
                        Slog.e("该地区没有广告");
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject js = list.getJSONObject(i);
                        SpAdInfo info = new SpAdInfo(js);
                        if (info.isSucceed()) {
                            adList.add(info);
                        } else {
                            Slog.e("解析广告详情数据失败");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Slog.e(TAG, e);
        }
        return adList;
    }

    /**
     * Returns the first offer whose mId is not in mShowed and records that ID. When all have been
     * shown, it clears the set and recurses once, which then returns the first offer. Example:
     * with A shown from list [A,B], it returns B; the next call finds both shown, clears, and
     * returns A. Offers sharing an mId count as one. An empty list returns null.
     */
    public static SpAdInfo getFreshAD(ArrayList<SpAdInfo> adList) {
        int adSize = adList.size();
        if (adSize == 0) {
            return null;
        }

        if (mShowed == null) {
            mShowed = new HashSet<>();
        }
        SpAdInfo res = null;

        for (SpAdInfo info : adList) {
            if (!mShowed.contains(info.mId)) {
                res = info;
                mShowed.add(info.mId);
                break;
            }
        }
        if (res == null) {
            mShowed.clear();
            res = getFreshAD(adList);
        }

        return res;
    }

    /**
     * Does nothing for a null or empty link; otherwise it appends gaid and pub_id parameters
     * before opening the browser.
     */
    public void viewTraceLink(Context context, String mTrackLink) {
        if (mTrackLink == null || mTrackLink.length() <= 0) return;
        mTrackLink += "&gaid=" + mGAID + "&pub_id=" + mPubID;
        CommonUtil.browser(context, mTrackLink);
    }

}
