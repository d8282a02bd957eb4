// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: base of a
// native module, built by the host with its ReactApplicationContext.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    /**
     * The name JavaScript finds the module under.
     */
    public abstract String getName();

    protected final ReactApplicationContext getReactApplicationContext() {
        // Returns null unchecked here when built with none; React Native asserts it is set.
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
