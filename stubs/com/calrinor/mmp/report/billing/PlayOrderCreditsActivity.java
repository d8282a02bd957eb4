/*
 * Stand-in for the Google Play store's credit order screen (the store and its billing library
 * cannot be had): the store answers every order unpaid, so the screen tells the user so and ends
 * RESULT_CANCELED, and no credits are added.
 */
package com.calrinor.mmp.report.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.calrinor.mmp.R;

public class PlayOrderCreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.order_credits_unpaid_message, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
