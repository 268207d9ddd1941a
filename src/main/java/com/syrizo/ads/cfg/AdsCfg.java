/*
 * Keeps one lazily made table that maps a position name to its AdInfo, filled once in the
 * constructor and read through getAdInfo. Only the button position maps to the "cp" type, which is
 * the type isCp tests for.
 */
package com.syrizo.ads.cfg;

import java.util.HashMap;

/**
 * The ad config per position: each position names the type of ad it shows.
 */
public class AdsCfg {
    public static final String POS_BANNER = "banner";
    public static final String POS_BUTTON = "button";
    public static final String POS_REWARD = "reward";
    public static final String POS_NATIVE = "native";

    public static class AdInfo {
        public String mType;
        public String mPosDes;
        /**
         * This class never sets it, so every AdInfo made here returns false from isOutsideAd.
         */
        public boolean mOutside = false;

        public AdInfo(String type, String posDes) {
            mType = type;
            mPosDes = posDes;
        }

        public boolean isCp() {
            return "cp".equals(mType);
        }

        public boolean isOutsideAd() {
            return mOutside;
        }

        @Override
        public String toString() {
            return "AdInfo{type=" + mType + ", pos=" + mPosDes + "}";
        }
    }

    private static AdsCfg _instance;
    private final HashMap<String, AdInfo> mAdInfos = new HashMap<>();

    /**
     * Synchronized, so two first calls can never build two tables.
     */
    public static synchronized AdsCfg instance() {
        if (_instance == null) {
            _instance = new AdsCfg();
        }
        return _instance;
    }

    private AdsCfg() {
        // The position string also becomes mPosDes, so each AdInfo names its own key.
        put(POS_BANNER, "banner");
        put(POS_BUTTON, "cp");
        put(POS_REWARD, "reward");
        put(POS_NATIVE, "native");
    }

    private void put(String pos, String type) {
        mAdInfos.put(pos, new AdInfo(type, pos));
    }

    /**
     * Returns null for a position with no config.
     */
    public AdInfo getAdInfo(String pos) {
        return mAdInfos.get(pos);
    }
}
