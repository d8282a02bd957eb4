/*
 * Builds a summary tab for the current pain record list. It shows counts, the first and last
 * record dates, the most common field values, and average severity, duration and frequency.
 * onCreateView inflates the layout, shows a loading state and posts message 0 to loadHandler one
 * second later. That handler gets the report facade, has it load results, then calls initLayout to
 * fill the views from the shared ManageMyPainHelper record list and the ReportProxy string map.
 * Removing the filter starts the same load again through loadHandler; an OK result from the filter
 * or new-record screens reloads through the host.
 */
package com.calrinor.mmp.results;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.Settings;
import com.calrinor.mmp.main.CreatePainRecordActivity;
import com.calrinor.mmp.main.FilterRecordActivity;
import com.calrinor.mmp.report.ReportFacade;
import com.calrinor.mmp.report.model.ReportProxy;
import com.calrinor.mmp.util.GeneralUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * This class displays the complete summary information of all the records.
 */
public class SummaryFragment extends ResultsFragment {
    /**
     * Database helper taken from the host in onCreateView; initLayout reads the Settings rows from
     * it.
     */
    DataBaseHelper dbHelper;
	/**
	 * Null until loadHandler handles its first message, which is where it is assigned.
	 */
	ReportFacade activityFacade;
	/**
	 * Application-wide helper holding the record list, total count and filter state that
	 * initLayout and the menu read.
	 */
	ManageMyPainHelper appHelper;
    private final String TAG = getClass().getSimpleName();
    /**
     * Keeps one decimal place and at least one integer digit, so 12.34 shows as "12.3" and 0.06 as
     * "0.1".
     */
    final DecimalFormat dec = new DecimalFormat("#0.0");

    
    @Override
    public void onStart() {
        super.onStart();
        // Reports the host activity, not the fragment, to analytics as started; onStop reports it
        // stopped before the base class stops.
        GoogleAnalytics.getInstance(hostActivity).reportActivityStart(hostActivity);
    }

    @Override
    public void onStop() {
        GoogleAnalytics.getInstance(hostActivity).reportActivityStop(hostActivity);
        super.onStop();
    }

    /**
     * Set in onCreateView and used as the context for views, analytics and intents in this
     * fragment.
     */
    private ResultsFragmentHostActivity hostActivity;
    /**
     * Root of the inflated tab layout; findViewById searches only under it.
     */
    private LinearLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = (ResultsFragmentHostActivity) super.getActivity();
        // Inflated without attaching to the container, since the framework adds the returned view
        // itself.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.tab_layout_summary, container, false);

        appHelper = getApplication();
        dbHelper = DataBaseHelper.getHelper(hostActivity);
        
        setHasOptionsMenu(true);
        // After the options menu is enabled, invalidating it makes the host rebuild it, so
        // onPrepareOptionsMenu can set the remove-filter item.
        hostActivity.supportInvalidateOptionsMenu();
        showLoading();
        // The first load is deferred by 1000 ms to loadHandler, which sets activityFacade before
        // initLayout needs it; the loading indicator stays until then.
        loadHandler.sendEmptyMessageDelayed(0, 1000);
        return rootLayout;
    }

    
    @Override
    public void onResume () {
    	super.onResume();
    }

    private String getFormattedDate(long timeMillis) {
        return GeneralUtils.formatDate(hostActivity, new Date(timeMillis));
    }

    /**
     * Initialize the UI layout
     */
    private void initLayout() {
        // Needs activityFacade to be set by loadHandler first; the proxy holds the computed
        // summary strings and the record counts used below.
        ReportProxy proxy = (ReportProxy) activityFacade.retrieveProxy(ReportProxy.class.getName());
        HashMap<String, String> commonFieldStrMap = proxy.getCommonFieldStrMap();
        TextView view_record_filter_tv = (TextView) findViewById(R.id.view_record_filter_tv);
        TextView view_record_count_tv = (TextView) findViewById(R.id.view_record_count_tv);
        TextView view_record_lite_warning_tv = (TextView) findViewById(R.id.view_record_lite_warning_tv);
        appHelper.setViewRecordsHeader(view_record_filter_tv, view_record_count_tv, view_record_lite_warning_tv,
                findViewById(R.id.message_blue_line_iv));

        LinearLayout filter_bar_ll = (LinearLayout) findViewById(R.id.filter_bar_ll);
        // Tapping the filter bar opens the filter screen with request code 2, which
        // onActivityResult watches for.
        filter_bar_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ManageMyPainHelper.getInstance().sendClick(hostActivity, getString(R.string.ga_filter));
                final Intent myIntent = new Intent(hostActivity, FilterRecordActivity.class);
                startActivityForResult(myIntent, 2);
            }
        });
        TextView common_location_value_tv = (TextView) findViewById(R.id.common_location_value_tv);
        TextView common_symptom_value_tv = (TextView) findViewById(R.id.common_symptom_value_tv);
        TextView common_character_value_tv = (TextView) findViewById(R.id.common_character_value_tv);
        TextView common_agg_factor_value_tv = (TextView) findViewById(R.id.common_agg_factor_value_tv);
        TextView common_environment_value_tv = (TextView) findViewById(R.id.common_environment_value_tv);
        TextView common_all_eff_factor_value_tv = (TextView) findViewById(R.id.common_all_eff_factor_value_tv);
        TextView common_all_ineff_factor_value_tv = (TextView) findViewById(R.id.common_all_ineff_factor_value_tv);

        TextView number_of_records_tv = (TextView) findViewById(R.id.number_of_records_tv);
        TextView date_of_first_record_tv = (TextView) findViewById(R.id.date_of_first_record_tv);
        TextView date_of_last_record_tv = (TextView) findViewById(R.id.date_of_last_record_tv);

        TextView average_severity_value_tv = (TextView) findViewById(R.id.average_severity_value_tv);
        TextView average_duration_value_tv = (TextView) findViewById(R.id.average_duration_value_tv);
        TextView average_frequency_value_tv = (TextView) findViewById(R.id.average_frequency_value_tv);

        List<Settings> settings;
        try {
            settings = dbHelper.getObjectList(Settings.class);
            // Takes the first Settings row; if the list is empty, get throws and the catch below
            // stops the whole update.
            Settings appSettings = settings.get(0);

            // In the lite version with more matches than the settings allow, the label shows the
            // loaded list size plus an upgrade note with the full total. For example, 50 loaded of
            // 120 shows both numbers; otherwise only the total is shown.
            if (ManageMyPainHelper.getInstance().isLiteVersion() && appHelper.totalResultCount > appSettings.noOfRecords) {
                number_of_records_tv.setText(getResources().getString(R.string.number_of_records_label,
                        appHelper.getRecordList().size())
                        + getResources().getString(R.string.upgrade_to_see_all_records_label,
                                appHelper.totalResultCount));
            } else {
                number_of_records_tv.setText(getResources().getString(R.string.number_of_records_label,
                        appHelper.totalResultCount));
            }

            // The summary block is filled only when records are loaded and is hidden otherwise.
            if (appHelper.getRecordList().size() > 0) {
                findViewById(R.id.pain_summary_ll).setVisibility(View.VISIBLE);
                PainRecord recordFirst = null;
                PainRecord recordLast = null;
                // countFirst starts at the last index and countLast at zero. Each loop moves one
                // step before reading, so the first loop reads from the end backward and the
                // second from the start forward.
                int countFirst = appHelper.getRecordList().size() - 1;
                int countLast = 0;
                // Skip records without a record time from both ends of the list
                do {
                    countFirst--;
                    recordFirst = appHelper.getRecordList().get(countFirst + 1);
                } while (recordFirst.getRecordTime() == null);
                do {
                    countLast++;
                    recordLast = appHelper.getRecordList().get(countLast - 1);
                } while (recordLast.getRecordTime() == null);
                // Then the earliest and the latest record time, whatever order the list is sorted in.
                for (PainRecord r : appHelper.getRecordList()) {
                    // Starting from timed records at both ends, this pass keeps the earliest time
                    // in recordFirst and the latest in recordLast; records with no time are passed
                    // over.
                    if (r.getRecordTime() != null && r.getRecordTime().before(recordFirst.getRecordTime())) recordFirst = r;
                    if (r.getRecordTime() != null && r.getRecordTime().after(recordLast.getRecordTime())) recordLast = r;
                }

                date_of_first_record_tv.setText(getFormattedDate(recordFirst.getRecordTime().getTime()));
                date_of_last_record_tv.setText(getFormattedDate(recordLast.getRecordTime().getTime()));

                // Each common-value row is shown only when the proxy map has a non-empty string
                // for its key.
                setTextBasedOnContent(commonFieldStrMap, common_location_value_tv, "location");
                setTextBasedOnContent(commonFieldStrMap, common_symptom_value_tv, "symptom");
                setTextBasedOnContent(commonFieldStrMap, common_character_value_tv, "character");
                setTextBasedOnContent(commonFieldStrMap, common_environment_value_tv, "environment");
                setTextBasedOnContent(commonFieldStrMap, common_all_eff_factor_value_tv, "alleffFactor");
                setTextBasedOnContent(commonFieldStrMap, common_all_ineff_factor_value_tv, "allineffFactor");
                setTextBasedOnContent(commonFieldStrMap, common_agg_factor_value_tv, "aggFactor");

                // The severity string may use a comma as the decimal separator, so it becomes a
                // dot before parsing: "4,56" parses as 4.56 and shows as "4.6". With no severity
                // records, only the label is shown.
                if (proxy.getSeverityRecordCount() > 0) {
                    String averageSeverity = dec.format(Double.parseDouble(commonFieldStrMap.get("severity").replace(
                            ",", ".")));
                    average_severity_value_tv.setText(getResources().getString(R.string.avg_severity_label)
                            + averageSeverity);
                    average_severity_value_tv.setVisibility(View.VISIBLE);
                } else {
                    average_severity_value_tv.setText(appHelper.getString(R.string.avg_severity_label));
                    average_severity_value_tv.setVisibility(View.VISIBLE);
                }
                if (proxy.getDurationRecordCount() > 0) {
                    // Rounded to the nearest percent. For example, 2 of 3 records gives 67.
                    int percentageValue = Math.round((proxy.getDurationRecordCount() * 100f) / appHelper
                            .getRecordList().size());
                    String duration = commonFieldStrMap.get("duration");
                    // The plural form follows the number of records with a duration. The arguments
                    // are the average duration string, that count and its share of the loaded
                    // records.
                    String durationDetails = getResources().
                            getQuantityString(R.plurals.avg_duration_details_label, proxy.getDurationRecordCount(), duration,
                                                proxy.getDurationRecordCount(), percentageValue);
                    average_duration_value_tv.setText(durationDetails);
                    average_duration_value_tv.setVisibility(View.VISIBLE);
                } else {
                    average_duration_value_tv.setText(appHelper.getString(R.string.avg_duration_label));
                    average_duration_value_tv.setVisibility(View.VISIBLE);
                }
                
                // Converted to LocalDate so daysBetween counts calendar days, ignoring the time of
                // day.
                LocalDate startDate = new LocalDate(recordFirst.getRecordTime().getTime());
                LocalDate endDate = new LocalDate(recordLast.getRecordTime().getTime());

                double dayDifference = Days.daysBetween(startDate, endDate).getDays();

                // Adding one counts both end days, so records all on one day divide by one, not
                // zero. For example, 10 records with the first and last four days apart give 10 /
                // 5 = 2.0 a day, 14.0 a week and 365 × 2 / 12 ≈ 60.8 a month.
                double currentFrequencyPerDay = appHelper.getRecordList().size() / (1 + dayDifference);
                double currentFrequencyPerWeek = 7 * currentFrequencyPerDay;
                double currentFrequencyPerMonth = 365 * currentFrequencyPerDay / 12;

                String frequencyDetails = appHelper.getString(R.string.avg_frequency_details_label,
                        dec.format(currentFrequencyPerDay), dec.format(currentFrequencyPerWeek),
                        dec.format(currentFrequencyPerMonth));
                average_frequency_value_tv.setText(frequencyDetails);
            } else {
                findViewById(R.id.pain_summary_ll).setVisibility(View.GONE);
            }
            View no_record_found_tv = findViewById(R.id.no_record_found_tv);
            View chartView = findViewById(R.id.pain_summary_view);
            // The no-record message and the summary view follow the total result count, not the
            // size of the loaded list.
            if (appHelper.totalResultCount == 0) {
                no_record_found_tv.setVisibility(View.VISIBLE);
                chartView.setVisibility(View.GONE);
            } else {
                no_record_found_tv.setVisibility(View.GONE);
                chartView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // A failure while filling views is only printed; views set before it keep their new
            // values and the rest stay as they were.
            e.printStackTrace();
        }

    }

    /**
     * Shows textView with the map value for key content, or hides it when the key is missing or
     * maps to an empty string.
     */
    private void setTextBasedOnContent(HashMap<String, String> hashMap, TextView textView,
            String content) {
        if (hashMap.containsKey(content) && !hashMap.get(content).equals("")) {
            textView.setText(hashMap.get(content));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 2 is the filter screen and 1 the new-record screen; only an OK result from
        // either reloads data through the host.
        if ((requestCode == 2 || requestCode == 1)
                && resultCode == Activity.RESULT_OK) {
            getSyncableActivity().reloadAllData();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this tab's menu items before the base class adds its own.
        inflater.inflate(R.menu.menu_item_layout_summary, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The remove-filter item is visible only while the shared helper reports an active filter.
        menu.findItem(R.id.remove_filter_mi).setVisible(appHelper.isFilterApplied());
    }

    public ManageMyPainHelper getApplication() {
        return (ManageMyPainHelper) hostActivity.getApplication();
    }

    /**
     * Works only after onCreateView has set rootLayout.
     */
    public View findViewById (int id) {
        return rootLayout.findViewById(id);
    }

    public ResultsFragmentHostActivity getSyncableActivity() {
        return hostActivity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // Items other than the two handled here return false, so other handlers can take them.
        if (itemId == R.id.remove_filter_mi) {
            removeFilter();
        } else if (itemId == R.id.add_new_record_mi) {
            ManageMyPainHelper.getInstance().sendOptionSelect(hostActivity, getString(R.string.ga_option_add_new_record));
            final Intent intent = new Intent(hostActivity, CreatePainRecordActivity.class);
            intent.putExtra("isUpdate", false);
            // Request code 1 ties the new-record screen to the reload in onActivityResult.
            startActivityForResult(intent, 1);
        } else {
            handled = false;
        }
        return handled;
    }
    
    /**
     * This may run before loadHandler has set activityFacade, so it takes the facade itself.
     */
    public void removeFilter() {
        ManageMyPainHelper.getInstance().sendOptionSelect(hostActivity, getString(R.string.ga_option_remove_filter));
        // Clears the filter on the shared helper and marks a change before asking the facade to
        // fetch records again.
        appHelper.removeFilter = true;
        appHelper.setCurrentFilter(null);
        appHelper.updateLastChangeTime();

        getReportFacade().sendNotification("fetch_record_notification", hostActivity);
        Message msg = new Message();
        msg.what = 0;
        showLoading();
        // The view then reloads a second later through the same what 0 path as the first load.
        loadHandler.sendMessageDelayed(msg, 1000);
    }


    /**
     * Handles only what 0 and ignores other values. It sets activityFacade, gives it the shared
     * helper, has it load results and fetch records, then fills the layout. This order matters
     * because initLayout reads the proxy from activityFacade.
     */
    public Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                activityFacade = ReportFacade.getInst("report_module");
                activityFacade.appHelper = appHelper;
                activityFacade.initResults(hostActivity);
                activityFacade.sendNotification("fetch_record_notification", hostActivity);
                initLayout();
                hideLoading();
                break;
            }
        }
    };

    @Override
    protected Handler getHandler() {
        // Gives the base class access to loadHandler.
        return loadHandler;
    }
}
