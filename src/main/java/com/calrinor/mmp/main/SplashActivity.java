/*
 * The launcher screen. On creation it records a restart intent and registers a fresh splash
 * mediator on the main facade. The mediator's work ends in startMainActivity, which swaps the
 * splash for the home screen.
 */
package com.calrinor.mmp.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.calrinor.mmp.R;
import com.calrinor.mmp.main.view.SplashActivityMediator;

/**
 * The launcher: shows the splash while its mediator loads the records, then opens the home
 * screen.
 */
public class SplashActivity extends Activity {

	/**
	 * Restarts the app from the splash (used after a crash).
	 */
	public static PendingIntent pendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_splash);
		// FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0 and updates it, so
		// every launch leaves the same restart target.
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), SplashActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		MainFacade facade = MainFacade.getInst("main_module");
		// Removed first, because an already registered name would make the facade ignore the new
		// mediator.
		facade.removeMediator(SplashActivityMediator.class.getName());
		facade.registerMediator(new SplashActivityMediator(SplashActivityMediator.class.getName(), this));
	}

	/**
	 * Opens the home screen and closes the splash; called off the UI thread.
	 */
	public void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		// finish takes the splash off the back stack, so pressing back on the home screen leaves
		// the app instead of returning here.
		finish();
	}
}
