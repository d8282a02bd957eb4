package com.calrinor.mmp.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.results.ResultsFragmentHostActivity;

/**
 * This activity contains clip-board view
 * For different views, results activity would be called
 */

public class ResultsPopUpActivity extends Activity implements Thread.UncaughtExceptionHandler, View.OnClickListener {
	
	public final int SELECT_FILE = 1;
	
	
	/**
	 * Global application instance
	 */
	ManageMyPainHelper appHelper;

	/** The default handler this popup replaced; it is put back when the popup goes. */
	private Thread.UncaughtExceptionHandler previousHandler;
	 
	@Override
	protected void onStart()
    {
        super.onStart();
        
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

	/**
	 * This method is responsible for starting the activity for calling specific methods of classes
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.clipboard_layout_results);
		
		// This activity becomes the default handler for every thread in the process, replacing any
		// handler set earlier, until onDestroy.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		//Initialize the global application instance
		appHelper = (ManageMyPainHelper)getApplication();
		
		//Initialize the layout
		initLayout();
	}
	
	@Override
	protected void onDestroy() {
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		super.onDestroy();
	}

	/**
	 * This method will initialize the layout by initializing views
	 */
	private void initLayout() {
		
		ImageView clipboard_button_summary_iv = (ImageView) findViewById(R.id.clipboard_button_summary_iv);
		ImageView clipboard_button_charts_iv = (ImageView) findViewById(R.id.clipboard_button_charts_iv);
		ImageView clipboard_button_timeline_iv = (ImageView) findViewById(R.id.clipboard_button_timeline_iv);
		ImageView clipboard_button_calendar_iv = (ImageView) findViewById(R.id.clipboard_button_calendar_iv);
		ImageView clipboard_button_records_iv = (ImageView) findViewById(R.id.clipboard_button_records_iv);
		ImageView clipboard_button_cancel_iv = (ImageView) findViewById(R.id.clipboard_button_cancel_iv);
		
		clipboard_button_summary_iv.setOnClickListener(this);
		clipboard_button_charts_iv.setOnClickListener(this);
		clipboard_button_timeline_iv.setOnClickListener(this);
		clipboard_button_calendar_iv.setOnClickListener(this);
		clipboard_button_records_iv.setOnClickListener(this);
		clipboard_button_cancel_iv.setOnClickListener(this);
	}
	
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("ManageMyPainHelper", "in uncaughtException .. Activity....."+this.getLocalClassName());
		ex.printStackTrace();
		
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Schedules a restart through SplashActivity.pendingIntent 1 ms later, then ends the
		// process with status 2.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, SplashActivity.pendingIntent);
		System.exit(2);
	}

	@Override
	public void onClick(View v) {
		// Each clickable view's tag must be a numeric string, or parseInt throws
		// NumberFormatException.
		ManageMyPainHelper.getInstance().sendClick(this, this.getString(R.string.ga_choose_index, (String)v.getTag()));
		Intent myIntent = new Intent(this, ResultsFragmentHostActivity.class);
		// The target tab is stored before the results screen is started. A tag of 5 or more only
		// closes the popup, since finish runs in every case.
		appHelper.targetTabIndex = Integer.parseInt(v.getTag().toString());
		// Only tab indices below 5 open the results screen
		if(appHelper.targetTabIndex < 5)
			this.startActivity(myIntent);
		finish();
	}
}
