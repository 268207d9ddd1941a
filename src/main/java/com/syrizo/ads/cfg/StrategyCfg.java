/*
 * Holds one lazily made, shared strategy setting: how many minutes a loaded ad may stay cached.
 */
package com.syrizo.ads.cfg;

public class StrategyCfg {
    /**
     * Minutes a loaded ad stays in the cache.
     */
    public int mDiscardGap = 30;

    private static StrategyCfg _instance;

    public static synchronized StrategyCfg instance() {
        if (_instance == null) {
            _instance = new StrategyCfg();
        }
        return _instance;
    }
}
