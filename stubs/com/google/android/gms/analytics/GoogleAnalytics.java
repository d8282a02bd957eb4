// Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which is not served for
// this build: it has only the members the app calls and reports nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public void reportActivityStart(Activity activity) {
		// Only logs; the library passes the start to trackers that auto-track activities.
		Log.v("GoogleAnalytics", "start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		Log.v("GoogleAnalytics", "stop " + activity.getClass().getSimpleName());
	}
}
