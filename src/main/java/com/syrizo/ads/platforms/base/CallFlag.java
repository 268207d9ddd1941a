/*
 * A single mutable boolean that stays false until some caller sets it.
 */
package com.syrizo.ads.platforms.base;

public class CallFlag {
    public boolean isCalled = false;
}
