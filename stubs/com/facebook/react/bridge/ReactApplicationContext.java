// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext: the application
// context the host hands to its native modules, holding the activity the host runs.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private final Activity currentActivity;

    /**
     * Wraps the application context of the given one; when that is an activity, it is the
     * current activity.
     */
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
        // Fixed at construction here; in React Native it follows the host's resume and destroy.
        currentActivity = context instanceof Activity ? (Activity) context : null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
