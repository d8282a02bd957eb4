/*
 * Screen for building a report. onCreate reads the launch extras, shows a loading dialog and, 500
 * ms later, asks the report_module ReportFacade to initialise the screen. Generating runs a static
 * AsyncTask that calls the server and finishes the activity on success. Across configuration
 * changes the task is unlinked, handed over as the non-configuration instance and relinked to the
 * new activity. Results from child screens are routed to the mediator by request code, and the
 * options menu can drop the current filter and re-run initialisation.
 */
package com.calrinor.mmp.report;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.ReportData;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.report.view.ReportCreatorActivityMediator;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.ServerResponseException;
import com.calrinor.mmp.sync.SyncableActivity;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.calrinor.mmp.util.LangMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportCreatorActivity extends SyncableActivity {
	
	public static final String TAG = "ReportCreatorActivity";
	
	public String fieldName;
	public String fieldClass;
	Menu optionsMenu;
	
	/**
	 * Request code for the filter screen. Codes 0 and 3 are matched as literals in
	 * onActivityResult.
	 */
	public final int FILTER_ACTIVITY_RESULT = 2;
	public boolean fromViewScreen =  false;
	public boolean bFromSummary = false;
	public boolean bLoadDefault = false;
	public ReportCreatorActivityMediator mediator;
	ManageMyPainHelper appHelper;
	/**
	 * Kept across configuration changes through onRetainCustomNonConfigurationInstance, so a
	 * running request outlives the activity that started it.
	 */
	public GenerateReportAsyncTask generateReportAsyncTask;

	public ProgressDialog progressDialog, progressDialogReport;

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_create_report);
		
		bFromSummary = this.getIntent().getBooleanExtra("fromSummaryScreen", false);
		
		appHelper = (ManageMyPainHelper) getApplication();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.create_report_label));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(ReportCreatorActivity.this,getString(R.string.ga_cancel));
				onBackPressed();
			}
		});
		
		findViewById(R.id.generate_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(ReportCreatorActivity.this,getString(R.string.ga_generate));
				
				// Generating goes through the mediator's size dialog rather than calling
				// generateReport directly.
				mediator.showTooLargeDialog();
			}
		});

		// Missing extras leave fromViewScreen and bLoadDefault false and fieldName and fieldClass
		// null. A null field pair later hides the remove-filter item unless a filter is active.
		fromViewScreen = this.getIntent().getBooleanExtra("fromViewScreen", false);
		fieldName = this.getIntent().getStringExtra("fieldName");
		fieldClass = this.getIntent().getStringExtra("fieldClass");
		bLoadDefault = getIntent().getBooleanExtra("reportLoadDefaults", false);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_message));
		progressDialog.show();

		// Initialisation is deferred by 500 ms so the loading dialog is on screen first;
		// startHandler dismisses it afterwards.
		startHandler.sendEmptyMessageDelayed(0, 500);
		
		// re-attach a report task kept across a configuration change
		generateReportAsyncTask = (GenerateReportAsyncTask) getLastCustomNonConfigurationInstance();
		// Non-null only when the previous instance retained a running task. Relinking points its
		// result handling at this activity, and a new report dialog is shown because the old one
		// was dismissed in onDestroy.
		if (generateReportAsyncTask != null){
			generateReportAsyncTask.link(this);
			showProgressDialog();
		}
	}
	
	private Handler startHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only message 0 is posted, and it re-runs facade initialisation. The dialog dismissed
			// afterwards is whatever progressDialog holds at that moment; after a remove-filter
			// action that is the "removing filter" dialog.
			switch (msg.what) {
			case 0:
				startActivity();
				break;
			}
			// The loading dialog; a running report keeps its own.
			progressDialog.dismiss();
		}
	};

	/**
	 * Looks up or creates the report_module facade, gives it the application helper, and sends
	 * report_init_notification with this activity as the body.
	 */
	private void startActivity() {
		ReportFacade activityFacade = ReportFacade.getInst("report_module");
		activityFacade.appHelper = appHelper;
		activityFacade.startReportActivity(this);
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The mediator may not be assigned yet, so it is fetched from the report_module facade by
		// class name; each branch checks it again, so a missing mediator just skips the update.
		if (mediator == null)
			mediator = (ReportCreatorActivityMediator) ReportFacade.getInst("report_module").
				retrieveMediator(ReportCreatorActivityMediator.class.getName());
		// 0 refreshes the calendar section. FILTER_ACTIVITY_RESULT reapplies the filter state
		// whatever the resultCode. REQUEST_LOGIN acts only on a cancel, and 3 reloads the credit
		// count only on RESULT_OK.
		if (requestCode == 0) {
			if (mediator != null)
				mediator.updateCalendarViewSection();
		} else if (requestCode == this.FILTER_ACTIVITY_RESULT){
			if (mediator != null) {
				mediator.setShowFilterSummaryItem(appHelper.isFilterApplied());
				mediator.initFilter();
			}
		} else if(requestCode == AccountsUtil.REQUEST_LOGIN) {
			if(resultCode != RESULT_OK) {
				if(resultCode == RESULT_CANCELED) {
					// When the login screen is cancelled, the spinner goes back to the
					// BASIC_OFFLINE report type.
					if (mediator != null)
						mediator.spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.BASIC_OFFLINE));
				}
			} 
		} else if(requestCode == 3) {
			if(resultCode == RESULT_OK && mediator != null) {
				mediator.loadCreditsCount();
			}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		if (menu != null)
		menu.clear();
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_item_layout_create_report, menu); 
        return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Item 0 is the remove-filter item. It is hidden only when no filter is in force (none
		// set, or removal pending) and the field pair is incomplete. For example, a null filter
		// with fieldName set but fieldClass null still hides it.
		if ((appHelper.getCurrentFilter() == null || appHelper.removeFilter) && (fieldClass == null || fieldName == null)) {
			menu.getItem(0).setVisible(false);
		}
		else {
			menu.getItem(0).setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    boolean result = false;
	    // Clears the filter and the field pair and asks for defaults, then re-runs initialisation
	    // after one second under a new progress dialog; this branch returns false.
	    if (itemId == R.id.remove_filter_mi) {
	    	ManageMyPainHelper.getInstance().sendOptionSelect(this, getString(R.string.ga_option_remove_filter));
   	        progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.removing_filter_message));
			progressDialog.show();

			appHelper.removeFilter = true;
			appHelper.setCurrentFilter(null);

			fieldName = null;
			fieldClass = null;
			bLoadDefault = true;

			startHandler.sendEmptyMessageDelayed(0, 1000);
		}
		else if (item.getItemId() == android.R.id.home) {
			onUpPressed();
			result = true;
		}
	    return result;
	} 

	@Override
	public void onAfterSync() {
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Drops the reference to the activity being destroyed before handing the task to the next
		// instance, which calls link in onCreate.
		if (generateReportAsyncTask != null)
			generateReportAsyncTask.unLink();
		return generateReportAsyncTask;
	}
	
	/**
	 * Replaces any earlier report dialog with a non-cancelable one, then starts a task that holds
	 * the current filter reference and the given report data.
	 */
	public void generateReport(ReportData reportData){
		if (progressDialogReport != null)
			progressDialogReport.dismiss();
		progressDialogReport = new ProgressDialog(this);
		progressDialogReport.setMessage(getString(R.string.creating_report_message));
		progressDialogReport.setCancelable(false);
		progressDialogReport.show();
		generateReportAsyncTask = new GenerateReportAsyncTask(this, reportData, appHelper.getCurrentFilter());
		generateReportAsyncTask.execute();
	}
	
	/**
	 * Used when relinking a retained task; unlike generateReport, it leaves the dialog cancelable.
	 */
	public void showProgressDialog(){
		progressDialogReport = new ProgressDialog(this);
		progressDialogReport.setMessage(getString(R.string.creating_report_message));
		progressDialogReport.show();
	}
	
	public void closeProgressDialog(){
		if (progressDialogReport != null)
			progressDialogReport.dismiss();
	}
	
	/**
	 * Static, so it holds no hidden reference to an activity; the activity field is its only link
	 * and is swapped by link and unLink.
	 */
	private static class GenerateReportAsyncTask extends AsyncTask<Void, Void, String>{

		ReportData reportData;
		Activity activity;
		NetworkWorker networkWorker;
		PainRecord filter;
		
		public GenerateReportAsyncTask(Activity act){
			activity = act;
		}
		
		public GenerateReportAsyncTask(Activity activity, ReportData reportData, PainRecord filter){
			this.activity = activity;
			this.reportData = reportData;
			this.filter = filter;
		}
		
		@Override
	    protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String token = ManageMyPainHelper.getInstance().getToken();
			networkWorker = NetworkWorker.getInstance(activity);
			String result = null;
			try {
				// A ServerResponseException leaves result null, which onPostExecute reports
				// through the worker's error text.
				result = networkWorker.getReportGenerate(token, reportData, filter);
			} catch (ServerResponseException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
	    protected void onPostExecute(String result){
			super.onPostExecute(result);
			((ReportCreatorActivity)activity).closeProgressDialog();
			// A non-null result counts as success only if it parses as a JSON object. A parse
			// failure prints the trace without a toast and leaves the activity open, with the
			// dialog already closed.
			if (result != null){
				try {
					JSONObject json = new JSONObject(result);
					Toast.makeText(activity, R.string.report_generate_ok, Toast.LENGTH_SHORT).show();
					activity.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// Shows the worker's stored error message and clears it so it is not shown again;
				// otherwise a generic unknown-response message appears.
				if (!TextUtils.isEmpty(networkWorker.getError())) {
					Toast.makeText(activity, networkWorker.getError(), Toast.LENGTH_SHORT).show();
					networkWorker.clearError();
				} else {
					Toast.makeText(activity, R.string.server_response_unknown, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		public void unLink(){
			activity = null;
		}
		
		public void link(Activity activity){
			this.activity = activity;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (progressDialogReport != null)
			progressDialogReport.dismiss();
		
		// Resets the mediator's static drawn flag when this screen is destroyed.
		ReportCreatorActivityMediator.isDrawn = false;
	}
	
	/**
	 * Spinner labels are mapped through LangMap.getMap to keys for sortByTable and sortOrderTable.
	 * If the current filter has search criteria, its orderBy and direction are overwritten;
	 * isAscending becomes true only when the order table gives "asc" in any letter case. The
	 * chosen keys are stored on the helper in every case, and the refresh goes through the
	 * main_module facade with forceUpdateRecordList set.
	 */
	public void getSortedRecordsForReport(String mSortBySpinnerValue, String mSortOrderSpinnerValue) {
		ManageMyPainHelper.getInstance().forceUpdateRecordList = true;
		if (appHelper.getCurrentFilter() != null && appHelper.getCurrentFilter().searchCriteria != null) {
			appHelper.getCurrentFilter().searchCriteria.orderBy = appHelper.sortByTable.get(LangMap.getMap(mSortBySpinnerValue));
			if(appHelper.sortOrderTable.get(LangMap.getMap(mSortOrderSpinnerValue)).equalsIgnoreCase("asc"))
				appHelper.getCurrentFilter().searchCriteria.isAscending = true;
			else
				appHelper.getCurrentFilter().searchCriteria.isAscending = false;
		}

		appHelper.currentSortBy = LangMap.getMap(mSortBySpinnerValue);
		appHelper.currentSortOrder = LangMap.getMap(mSortOrderSpinnerValue);

		MainFacade.getInst("main_module").sendNotification("fetch_pain_record_notification", this);
	}
}
