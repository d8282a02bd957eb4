/*
 * An ArrayAdapter over a fixed string array and row layout for the app's text spinners; it adds
 * nothing to ArrayAdapter.
 */
package com.calrinor.mmp.component.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The adapter of the app's text spinners (units, forms).
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

	public MySpinnerAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}
}
