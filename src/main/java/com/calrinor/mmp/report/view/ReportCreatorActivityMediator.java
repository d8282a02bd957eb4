/*
 * Drives the report-creation screen of ReportCreatorActivity as a PureMVC mediator. It wires the
 * filter header, the report-type spinner, the credits display and the section accordion drawn by
 * ReportDrawer. Choosing a spinner item applies that report type's default sections through
 * ReportDrawer, and for ADVANCED it fetches the available credits in an AsyncTask. Generation runs
 * showTooLargeDialog, then generateReport. A BASIC_OFFLINE report posts a delayed message to
 * reportHandler, which builds a ReportCriteria on a worker thread and sends
 * "report_generate_notification"; handleNotification then receives
 * "report_generate_status_notification". Other report types go to the activity's generateReport
 * with the drawer's report data. initLayout has to run before any spinner or credits code, because
 * it assigns the views those methods use.
 */
package com.calrinor.mmp.report.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.ReportCriteria;
import com.calrinor.mmp.component.sectionadapter.AbstractSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.PainDetailsSectionAdapter;
import com.calrinor.mmp.component.sectiondrawer.ReportDrawer;
import com.calrinor.mmp.main.FilterRecordActivity;
import com.calrinor.mmp.report.ReportCreatorActivity;
import com.calrinor.mmp.report.ReportOptionDialogActivity;
import com.calrinor.mmp.report.billing.AmazonOrderCreditsActivity;
import com.calrinor.mmp.report.billing.PlayOrderCreditsActivity;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.ServerResponseException;
import com.calrinor.mmp.sync.network.NetworkWorker;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ReportCreatorActivityMediator extends Mediator
		implements CompoundButton.OnCheckedChangeListener {
	ManageMyPainHelper appHelper;

	/**
	 * Static, so it is shared by every mediator instance in the process. Once true, later
	 * initLayout calls skip drawSection, and nothing in this class sets it back to false.
	 */
	public static boolean isDrawn = false;
	ReportDrawer reportDrawer;

	private LinearLayout accordion_ll;

	/**
	 * A Handler built without a Looper binds to the thread that constructs this mediator, so
	 * handleMessage runs there. The actual criteria building is moved onto a new Thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler reportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_BASIC_OFFLINE_REPORT:
				new Thread(new Runnable() {
					public void run() {
						// createReportCriteria must finish before sendNotification, because it
						// replaces the reportCriteria field that is passed as the notification
						// body.
						createReportCriteria();
						sendNotification(
								"report_generate_notification",
								reportCriteria);
					}
				}).start();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The only message code that reportHandler acts on; any other what value is ignored.
	 */
	private static final int CREATE_BASIC_OFFLINE_REPORT = 0;
	/**
	 * The listener turns the selected position into a ReportType through toType. That mapping
	 * holds only while the adapter lists the types in the enum's order.
	 */
	public Spinner spinner_report_type;
	ReportCriteria reportCriteria;
	/**
	 * Set to ADVANCED in initLayout outside the tstorekr market, and then by each init*Report
	 * method. loadCreditsCount reads it to decide whether the refresh icon comes back after a
	 * fetch.
	 */
	public ReportType currentReportType;
	private boolean isManually;
	private TextView credit_required, text_available;
	private ImageView btn_refresh;
	private TextView view_record_lite_warning_tv;
	private ImageView view_record_lite_warning_iv;

	public static enum ReportType {
		BASIC_OFFLINE, BASIC_ENHANCED, ADVANCED;

		/**
		 * Returns the same 0/1/2 values as the enum order. A null type falls through every branch
		 * and yields 0.
		 */
		public static int toInt(ReportType type) {
			int result = 0;
			if (type == BASIC_OFFLINE) {
				result = 0;
			} else if (type == BASIC_ENHANCED) {
				result = 1;
			} else if (type == ADVANCED) {
				result = 2;
			}
			return result;
		}

		/**
		 * Any value outside 0..2, for example -1 (the spinner's no-selection position) or 5, maps
		 * to BASIC_OFFLINE rather than throwing.
		 */
		public static ReportType toType(int typeInt) {
			ReportType result = BASIC_OFFLINE;
			switch (typeInt) {
			case 0:
				result = BASIC_OFFLINE;
				break;
			case 1:
				result = BASIC_ENHANCED;
				break;
			case 2:
				result = ADVANCED;
				break;
			default:
				result = BASIC_OFFLINE;
				break;
			}
			return result;
		}
	}

	/**
	 * Stores itself in the activity's mediator field. viewComp must be a ReportCreatorActivity, or
	 * the cast in getActivity throws.
	 */
	public ReportCreatorActivityMediator(String mediatorName, Object viewComp) {
		super(mediatorName, viewComp);
		getActivity().mediator = this;
		appHelper = ManageMyPainHelper.getInstance();
		reportDrawer = new ReportDrawer();
	}

	public ReportCreatorActivity getActivity() {
		return (ReportCreatorActivity) this.viewComponent;
	}

	/**
	 * Binds the record-count header and the refresh tap target. If the activity carries both
	 * fieldClass and fieldName, it also narrows the shared record list first.
	 */
	public void initFilter() {

		TextView view_record_filter_tv = (TextView) getActivity()
				.findViewById(R.id.view_record_filter_tv);
		TextView view_record_count_tv = (TextView) getActivity().findViewById(R.id.view_record_count_tv);
		view_record_lite_warning_tv = (TextView) getActivity().findViewById(
				R.id.view_record_lite_warning_tv);
		view_record_lite_warning_iv = (ImageView) getActivity().findViewById(
				R.id.view_record_lite_warning_iv);
		// btn_refresh is assigned only here. The init*Report methods and loadCreditsCount
		// dereference it, which is why initLayout calls initFilter first.
		btn_refresh = (ImageView) getActivity().findViewById(R.id.btn_refresh);
		((View) (btn_refresh.getParent().getParent()))
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ManageMyPainHelper
				.getInstance()
				.sendClick(
						getActivity(),
						getActivity().getString(
								R.string.ga_refresh));
				// The tap target is the icon's grandparent, so the whole area responds.
				// loadCreditsCount makes the icon INVISIBLE while a fetch is running, so a tap
				// during loading does not start a second fetch.
				if (btn_refresh.getVisibility() == View.VISIBLE) {
					loadCreditsCount();
				}
				
			}
		});

		String fieldClass = getActivity().fieldClass;
		String fieldName = getActivity().fieldName;

		// fineTuneRecordList is called with these two fields and a null third argument, and its
		// result replaces the shared record list before the header and count are read below.
		if ((fieldClass != null) && (fieldName != null)) {
			appHelper
					.setRecordList(appHelper.fineTuneRecordList(fieldClass,
							fieldName, null));
		}

		appHelper.setViewRecordsHeader(view_record_filter_tv,
				view_record_count_tv, view_record_lite_warning_tv,
				getActivity().findViewById(R.id.message_blue_line_iv));

		// Stays 0 when the helper has no record list, so the plural label below then renders the
		// zero count.
		int size = 0;

		if (appHelper.getRecordList() != null) {
			size = appHelper.getRecordList().size();
		}
		
		// Overrides what setViewRecordsHeader wrote: the filter label, the filter-applied
		// background color and the record count. For example, size 1 selects the singular form of
		// records_found_label, filled with 1.
		if ((fieldClass != null) && (fieldName != null)) {
			view_record_filter_tv.setText(R.string.filter_apply_record_label);
			((LinearLayout) view_record_filter_tv.getParent())
					.setBackgroundColor(getActivity().getResources().getColor(
							R.color.filter_applied_color));

			String recordCountLabel = appHelper.getResources()
					.getQuantityString(R.plurals.records_found_label, size,
							size);
			view_record_count_tv.setText(recordCountLabel);
		}

	}
	
	public void initLayout() {
		initFilter();
		
		Button btn_order_more = (Button) getActivity().findViewById(
				R.id.btn_order_more);
		spinner_report_type = (Spinner) getActivity().findViewById(
				R.id.spinner_report_type);
		credit_required = (TextView) getActivity().findViewById(
				R.id.credit_required);
		text_available = (TextView) getActivity().findViewById(
				R.id.available);
		RelativeLayout box_available_credits = (RelativeLayout) getActivity()
				.findViewById(R.id.box_available_credits);
		
		// If not tstore kr, show credits information
		if (!appHelper.getMarketUrl().equals(
				getActivity().getString(R.string.tstorekr_market_app_url))) {
			credit_required.setVisibility(View.VISIBLE);
			btn_order_more.setVisibility(View.VISIBLE);
			box_available_credits.setVisibility(View.VISIBLE);
			text_available.setVisibility(View.VISIBLE);
			text_available.setText(R.string.receiving_available_credits_from_server);

			// A provisional value. The selection made below triggers the listener, which
			// overwrites it through the matching init*Report method.
			currentReportType = ReportType.ADVANCED;

			getActivity().findViewById(R.id.text_available_credits)
					.setVisibility(View.VISIBLE);
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				getActivity(), android.R.layout.simple_spinner_item,
				android.R.id.text1) {

			// Both overrides only delegate to ArrayAdapter, so items render with the stock
			// simple_spinner layouts.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				return super.getDropDownView(position, convertView, parent);
			}
		};

		String[] reportTypes = getActivity().getResources().getStringArray(
				R.array.spinner_report_type);
		for (int j = 0; j < reportTypes.length; j++) {
			// Skips the advanced label (compared case-insensitively) only when the target market
			// string equals the Korean T store market string. Every other entry is added in array
			// order.
			if (!(reportTypes[j].equalsIgnoreCase(getActivity().getString(
					R.string.advanced_report_label)) && getActivity()
					.getString(R.string.target_market_string).equals(
							getActivity().getString(
									R.string.market_tstore_korea)))) {
				adapter.add(reportTypes[j]);
			}
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner_report_type.setAdapter(adapter);
		// The listener is attached before setSelection, so the initial selection also runs the
		// listener and applies the section defaults and the credits fetch.
		addSpinnerListener();
		// Logged-in users start on ADVANCED (position 2), or on BASIC_ENHANCED (1) under the
		// tstorekr market URL. Without an account the spinner starts on BASIC_OFFLINE (0).
		if (AccountsUtil.isUserExist(getActivity())) {
			if (!appHelper.getMarketUrl().equals(
					getActivity().getString(R.string.tstorekr_market_app_url))) {
				spinner_report_type.setSelection(ReportType
						.toInt(ReportType.ADVANCED));
			} else {
				spinner_report_type.setSelection(ReportType
						.toInt(ReportType.BASIC_ENHANCED));
			}
		} else {
			spinner_report_type.setSelection(ReportType
					.toInt(ReportType.BASIC_OFFLINE));
		}

		LinearLayout filter_bar_ll = (LinearLayout) getActivity()
				.findViewById(R.id.filter_bar_ll);
		filter_bar_ll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ManageMyPainHelper
						.getInstance()
						.sendClick(getActivity(),
								getActivity().getString(R.string.ga_filter));

				Intent myIntent = new Intent(getActivity(),
						FilterRecordActivity.class);
				getActivity().startActivityForResult(myIntent, getActivity().FILTER_ACTIVITY_RESULT);
			}
		});

		try {
			// The activity's progress dialog is cancelled here. Any exception, such as the dialog
			// not existing, is only printed so layout setup continues.
			getActivity().progressDialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		btn_order_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ManageMyPainHelper
						.getInstance()
						.sendClick(getActivity(),
								getActivity().getString(R.string.ga_order_more));

				// Request code 3 opens the order screen for Play or Amazon builds. For any other
				// target market string, the tap only logs the click.
				if (getActivity()
						.getString(R.string.target_market_string)
						.equals(getActivity().getString(
								R.string.market_google_play))) {
					getActivity().startActivityForResult(
							new Intent(getActivity(),
									PlayOrderCreditsActivity.class),
							3);
				} else if (getActivity()
						.getString(R.string.target_market_string).equals(
								getActivity().getString(
										R.string.market_amazon))) {
					getActivity().startActivityForResult(
							new Intent(getActivity(),
									AmazonOrderCreditsActivity.class),
							3);
				}
			}
		});

		accordion_ll = (LinearLayout) getActivity().findViewById(
				R.id.accordion_ll);
		// The accordion is drawn only once per process; see isDrawn.
		if (!isDrawn) {
			reportDrawer.drawSection(getActivity(), accordion_ll, this);
			isDrawn = true;
		}
	}

	@Override
	public String[] listNotificationInterests() {
		// The only notification this mediator receives: the outcome of a report generation
		// request.
		return new String[] { "report_generate_status_notification" };
	}

	@Override
	public void handleNotification(INotification notification) {
		super.handleNotification(notification);
		if (notification.getName().equalsIgnoreCase(
				"report_generate_status_notification")) {
			// Expects progressDialog to have been created by generateReport before the request was
			// sent.
			getActivity().progressDialog.cancel();
			// A "success" type (any case) opens the report options screen and finishes this
			// activity. Any other type leaves the user here with an error toast.
			if (notification.getType().equalsIgnoreCase("success")) {

				Intent intent = new Intent(getActivity(),
						ReportOptionDialogActivity.class);
				getActivity().startActivity(intent);

				getActivity().finish();

			} else {
				Toast.makeText(getActivity(),
						R.string.error_during_process, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Runs on the worker thread started by reportHandler, not on the UI thread. Every key read
	 * here must be present in the maps, because each Boolean value is unboxed. When the pain
	 * details adapter is not a PainDetailsSectionAdapter, the detail flags keep their
	 * ReportCriteria defaults.
	 */
	private void createReportCriteria() {
		// A fresh object each run, so flags from an earlier report never carry over into this one.
		reportCriteria = new ReportCriteria();
		// prepare the summary part
		reportCriteria.hasFilterSummary = ReportDrawer.mapSelectSection
				.get(ReportDrawer.ReportSection.FILTER_SUMMARY);
		reportCriteria.hasPainSummary = ReportDrawer.mapSelectSection.get(ReportDrawer.ReportSection.PAIN_SUMMARY);

		reportCriteria.hasRecordDetails = ReportDrawer.mapSelectSection
				.get(ReportDrawer.ReportSection.PAIN_DETAILS);
		if (reportCriteria.hasRecordDetails) {

			final AbstractSectionAdapter painDetailsSectionAdapter = ReportDrawer.mapAdapter
					.get(ReportDrawer.ReportSection.PAIN_DETAILS);

			if (painDetailsSectionAdapter instanceof PainDetailsSectionAdapter) {
				// The records are sorted with the pain-details adapter's chosen sort field and
				// order before the detail flags are read.
				getActivity()
						.getSortedRecordsForReport(
								((PainDetailsSectionAdapter) painDetailsSectionAdapter).mSortBySpinnerValue,
								((PainDetailsSectionAdapter) painDetailsSectionAdapter).mSortOrderSpinnerValue);

				// decide which detail sections go into the report
				reportCriteria.hasLocation = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.LOCATIONS);
				reportCriteria.hasSymptom = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.SYMPTOMS);
				reportCriteria.hasCharacter = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.CHARACTER);
				reportCriteria.hasAggFactor = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.AGGRAVATING);
				reportCriteria.hasAllFactor = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.ALLEVIATING);
				reportCriteria.hasEnvironment = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.ENVIRONMENT);
				reportCriteria.hasSeverity = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.SEVERITY);
				reportCriteria.hasNotes = ((PainDetailsSectionAdapter) painDetailsSectionAdapter).map
						.get(PainDetailsSectionAdapter.DetailsSection.NOTES);
			}

		}

	}

	/**
	 * Looks up the accordion again instead of trusting the cached field, then asks the drawer to
	 * refresh its calendar view and re-lays out the container.
	 */
	public void updateCalendarViewSection() {
		accordion_ll = (LinearLayout) getActivity().findViewById(
				R.id.accordion_ll);
		reportDrawer.updateCalendarView();
		accordion_ll.requestLayout();
	}

	/**
	 * BASIC_OFFLINE costs 0 credits and hides the credits text and refresh icon. It checks filter
	 * summary, pain summary and pain details, and clears the other four sections.
	 */
	private void initBasicOfflineReport() {
		credit_required.setText("0");
		currentReportType = ReportType.BASIC_OFFLINE;

		text_available.setVisibility(View.GONE);
		btn_refresh.setVisibility(View.GONE);

		reportDrawer.checked(ReportDrawer.ReportSection.FILTER_SUMMARY, true);
		reportDrawer.checked(ReportDrawer.ReportSection.PAIN_SUMMARY, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PAIN_DETAILS, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PATIENT_PROFILE, false);

		reportDrawer.checked(ReportDrawer.ReportSection.CHART_VIEW, false);

		reportDrawer.checked(ReportDrawer.ReportSection.TIMELINE_VIEW, false);

		reportDrawer.checked(ReportDrawer.ReportSection.CALENDAR_VIEW, false);

		// Under the tstorekr market URL, the chart, timeline and calendar sections are also
		// hidden, not just unchecked.
		if (appHelper.getMarketUrl().equals(
				getActivity().getString(R.string.tstorekr_market_app_url))) {
			reportDrawer.setShowItem(ReportDrawer.ReportSection.CHART_VIEW, false);

			reportDrawer.setShowItem(ReportDrawer.ReportSection.TIMELINE_VIEW, false);

			reportDrawer.setShowItem(ReportDrawer.ReportSection.CALENDAR_VIEW, false);
		}

	}

	/**
	 * Same as the offline defaults, except that patient profile is also checked. Credits and
	 * refresh stay visible outside the tstorekr market.
	 */
	private void initBasicEnhancedReport() {
		credit_required.setText("0");
		currentReportType = ReportType.BASIC_ENHANCED;

		if (!appHelper.getMarketUrl().equals(
				getActivity().getString(R.string.tstorekr_market_app_url))) {
			text_available.setVisibility(View.VISIBLE);
			btn_refresh.setVisibility(View.VISIBLE);
		}

		reportDrawer.checked(ReportDrawer.ReportSection.FILTER_SUMMARY, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PAIN_SUMMARY, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PAIN_DETAILS, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PATIENT_PROFILE, true);

		reportDrawer.checked(ReportDrawer.ReportSection.CHART_VIEW, false);

		reportDrawer.checked(ReportDrawer.ReportSection.TIMELINE_VIEW, false);

		reportDrawer.checked(ReportDrawer.ReportSection.CALENDAR_VIEW, false);

		if (appHelper.getMarketUrl().equals(
				getActivity().getString(R.string.tstorekr_market_app_url))) {
			reportDrawer.setShowItem(ReportDrawer.ReportSection.CHART_VIEW, false);

			reportDrawer.setShowItem(ReportDrawer.ReportSection.TIMELINE_VIEW, false);

			reportDrawer.setShowItem(ReportDrawer.ReportSection.CALENDAR_VIEW, false);
		}
	}

	/**
	 * Costs 1 credit and checks all seven sections. It makes no setShowItem calls, so any section
	 * visibility changed earlier stays as it was.
	 */
	private void initAdvancedReport() {
		credit_required.setText("1");

		currentReportType = ReportType.ADVANCED;

		if (!appHelper.getMarketUrl().equals(
				getActivity().getString(R.string.tstorekr_market_app_url))) {
			text_available.setVisibility(View.VISIBLE);
			btn_refresh.setVisibility(View.VISIBLE);
		}

		reportDrawer.checked(ReportDrawer.ReportSection.FILTER_SUMMARY, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PAIN_SUMMARY, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PAIN_DETAILS, true);

		reportDrawer.checked(ReportDrawer.ReportSection.PATIENT_PROFILE, true);

		reportDrawer.checked(ReportDrawer.ReportSection.CHART_VIEW, true);

		reportDrawer.checked(ReportDrawer.ReportSection.TIMELINE_VIEW, true);

		reportDrawer.checked(ReportDrawer.ReportSection.CALENDAR_VIEW, true);
	}

	public void setShowFilterSummaryItem(boolean isShow) {
		reportDrawer.setShowItem(ReportDrawer.ReportSection.FILTER_SUMMARY, isShow);
	}

	public void addSpinnerListener() {
		spinner_report_type.setOnItemSelectedListener(listener);
	}

	/**
	 * With the listener removed, later programmatic setSelection calls change the spinner without
	 * reapplying section defaults; addSpinnerListener restores it.
	 */
	public void deleteSpinnerListener() {
		isManually = true;
		spinner_report_type.setOnItemSelectedListener(null);
	}

	/**
	 * Uses appHelper.totalResultCount, not the record list size, for the lite warning. For
	 * example, 11 results in the lite version show the warning for either basic type. The basic
	 * branches only ever show the warning, and ADVANCED hides it. A missing account opens the
	 * login screen, but the type's defaults are still applied.
	 */
	AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			ReportType type = ReportType.toType(position);
			int report_count = appHelper.totalResultCount;
			if (type == ReportType.BASIC_OFFLINE) {
				if (appHelper.isLiteVersion() && report_count > 10) {
					view_record_lite_warning_tv.setVisibility(View.VISIBLE);
					view_record_lite_warning_iv.setVisibility(View.VISIBLE);
				}
				initBasicOfflineReport();
			} else if (type == ReportType.BASIC_ENHANCED) {
				if (!AccountsUtil.isUserExist(getActivity())) {
					AccountsUtil.showLoginScreen(getActivity());
				}
				if (appHelper.isLiteVersion() && report_count > 10) {
					view_record_lite_warning_tv.setVisibility(View.VISIBLE);
					view_record_lite_warning_iv.setVisibility(View.VISIBLE);
				}
				initBasicEnhancedReport();
			} else if (type == ReportType.ADVANCED) {
				if (!AccountsUtil.isUserExist(getActivity())) {
					AccountsUtil.showLoginScreen(getActivity());
				}
				if (appHelper.isLiteVersion()) {
					view_record_lite_warning_tv.setVisibility(View.GONE);
					view_record_lite_warning_iv.setVisibility(View.GONE);
				}
				initAdvancedReport();

				// Only ADVANCED fetches credits on selection; the basic types rely on the refresh
				// tap.
				loadCreditsCount();

			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * onPreExecute hides the refresh icon and shows the receiving message. doInBackground asks the
	 * server for the credits count with the helper's token, and a ServerResponseException becomes
	 * -1. Other exceptions are not caught there.
	 */
	public void loadCreditsCount() {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				int previousCreditsCount = AccountsUtil
						.getCreditsCount(getActivity());
				if (previousCreditsCount > 0) {
					if (text_available != null) {
						btn_refresh.setVisibility(View.INVISIBLE);
						text_available.setText(getActivity().getString(
								R.string.receiving_available_credits_from_server));
					}
				} else {
					if (text_available != null) {
						btn_refresh.setVisibility(View.INVISIBLE);
						text_available.setText(getActivity().getString(
								R.string.receiving_available_credits_from_server));
					}
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				String token = appHelper.getToken();
				Integer creditsResult;
				try {
					int creditsCount = NetworkWorker
							.getInstance(getActivity()).getAvailableCredits(
									token);
					creditsResult = creditsCount;
				} catch (ServerResponseException e) {
					creditsResult = -1;
				}
				return creditsResult;
			}

			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				// A result of 0 or more is stored and shown through the credits plural, for
				// example 3 with credits_available_label. Refresh returns unless the type is
				// BASIC_OFFLINE.
				if (result >= 0) {
					AccountsUtil.setCreditsCount(getActivity(), result);
					if (text_available != null) {
						if (currentReportType != ReportType.BASIC_OFFLINE) {
							btn_refresh.setVisibility(View.VISIBLE);
						}
						text_available
								.setText(getActivity()
										.getResources()
										.getQuantityString(
												R.plurals.credits_available_label,
												result, result));
					}
				} else {
					// The -1 failure value is stored as the credits count too, and the text
					// switches to the unknown-credits label.
					AccountsUtil.setCreditsCount(getActivity(), result);
					if (currentReportType != ReportType.BASIC_OFFLINE) {
						btn_refresh.setVisibility(View.VISIBLE);
						text_available.setVisibility(View.VISIBLE);
					}
					text_available
							.setText(getActivity().getString(
									R.string.credits_available_unknown_label));
				}

			}
		}.execute();
	}

	/**
	 * Sends the drawer's report data to the activity's generateReport, then closes the dialog.
	 */
	DialogInterface.OnClickListener generateReportListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// get report data
			getActivity().generateReport(reportDrawer.getReportData());

			dialog.dismiss();
		}
	};

	/**
	 * Opens the same market-specific order screen as the order button, with request code 3, then
	 * closes the dialog.
	 */
	DialogInterface.OnClickListener orderMoreListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			if (getActivity().getString(R.string.target_market_string).equals(
					getActivity().getString(R.string.market_google_play))) {
				getActivity().startActivityForResult(
						new Intent(getActivity(), PlayOrderCreditsActivity.class),
						3);
			} else if (getActivity().getString(R.string.target_market_string)
					.equals(getActivity().getString(R.string.market_amazon))) {
				getActivity()
						.startActivityForResult(
								new Intent(getActivity(),
										AmazonOrderCreditsActivity.class),
								3);
			}

			dialog.dismiss();
		}
	};

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	private void generateReport() {
		// The type comes from the spinner's current position. BASIC_OFFLINE needs no account: it
		// shows a non-cancelable progress dialog, then posts the build message with a 100 ms
		// delay.
		if (ReportType.toType(spinner_report_type.getSelectedItemPosition()) == ReportType.BASIC_OFFLINE) {
			getActivity().progressDialog = new ProgressDialog(getActivity());
			getActivity().progressDialog.setMessage(getActivity().getString(
					R.string.creating_report_message));
			getActivity().progressDialog.setCancelable(false);
			getActivity().progressDialog.show();
			Message msg = new Message();
			msg.what = CREATE_BASIC_OFFLINE_REPORT;
			reportHandler.sendMessageDelayed(msg, 100);
		} else {
			// Online types need an account. Without one, only the login screen opens and no report
			// is requested.
			if (!AccountsUtil.isUserExist(getActivity())) {
				AccountsUtil.showLoginScreen(getActivity());
			} else {
				// get report data
				getActivity().generateReport(reportDrawer.getReportData());
			}
		}
	}

	/**
	 * Asks for confirmation when pain details are selected and the record list holds more records
	 * than the large_report_count integer resource. For example, with a threshold of N, N+1
	 * records show the dialog, while N records generate directly. The PAIN_DETAILS key must be
	 * present in the map, since the Boolean is unboxed.
	 */
	public void showTooLargeDialog() {
		int report_count = 0;
		if (appHelper.getRecordList() != null) {
			report_count = appHelper.getRecordList().size();
		}
		boolean painDetailsSelected = ReportDrawer.mapSelectSection
				.get(ReportDrawer.ReportSection.PAIN_DETAILS);

		if (painDetailsSelected
				&& report_count > getActivity().getResources().getInteger(
						R.integer.large_report_count)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage(
					getActivity()
							.getString(R.string.request_large_message,
									report_count)).setPositiveButton(
					R.string.cancel_button_text,

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Cancel only logs the click; AlertDialog closes itself after any
							// button press.
							ManageMyPainHelper.getInstance().sendClick(
									getActivity(),
									getActivity().getString(R.string.ga_cancel)); //Dismiss dialog
						}
					}).setNeutralButton(R.string.filter_report_button_text,

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							ManageMyPainHelper.getInstance().sendClick(
									getActivity(),
									getActivity().getString(R.string.ga_filter));

							Intent myIntent = new Intent(getActivity(),
									FilterRecordActivity.class);
							// Opens the filter screen with the activity's FILTER_ACTIVITY_RESULT
							// code, so the user can narrow the records instead of generating.
							getActivity().startActivityForResult(myIntent, getActivity().FILTER_ACTIVITY_RESULT);
						}
					}).setNegativeButton(R.string.continue_report_button_text,

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							ManageMyPainHelper
									.getInstance()
									.sendClick(
											getActivity(),
											getActivity().getString(
													R.string.ga_generate)); // generate Report
							// Continue logs the click, then runs the same generation path as the
							// small-report case below.
							generateReport();
						}
					}).show();
		} else {
			generateReport();
		}
	}
}
