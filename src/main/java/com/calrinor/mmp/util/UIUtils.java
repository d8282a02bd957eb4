/*
 * Shows or hides any number of views at once.
 */
package com.calrinor.mmp.util;

import android.view.View;

public class UIUtils {

	/**
	 * GONE frees the views' layout space, unlike INVISIBLE.
	 */
	public static void hideViews(View... views) {
		for (View view : views)
			view.setVisibility(View.GONE);
	}

	public static void showViews(View... views) {
		for (View view : views)
			view.setVisibility(View.VISIBLE);
	}
}
