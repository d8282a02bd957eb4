/*
 * The home screen: each public click handler takes a View so the layout can bind it by name, and
 * each starts one screen. The new-record screen is opened with isUpdate set to false.
 */
package com.calrinor.mmp.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calrinor.mmp.R;
import com.calrinor.mmp.report.ReportCreatorActivity;

/**
 * The home screen: opens the app's top-level screens.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_main);
	}

	public void openResults(View v) {
		startActivity(new Intent(this, ResultsPopUpActivity.class));
	}

	public void openReport(View v) {
		startActivity(new Intent(this, ReportCreatorActivity.class));
	}

	public void openNewRecord(View v) {
		startActivity(new Intent(this, CreatePainRecordActivity.class).putExtra("isUpdate", false));
	}

	public void openSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
