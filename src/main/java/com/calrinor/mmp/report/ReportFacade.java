/*
 * PureMVC multiton facade for the report and results screens. getInst returns one instance per key
 * and creates it on first use. Building the instance registers the commands that turn each start
 * call's notification into the matching init command, with the screen or fragment as the body.
 * initResults registers the report and pain-record proxies for a given activity.
 */
package com.calrinor.mmp.report;

import android.app.Activity;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.controller.FetchPainRecordCmd;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.report.controller.ReportGenerateCmd;
import com.calrinor.mmp.report.controller.ReportInitCmd;
import com.calrinor.mmp.report.model.ReportProxy;
import com.calrinor.mmp.results.CalendarFragment;
import com.calrinor.mmp.results.ChartFragment;
import com.calrinor.mmp.results.SummaryFragment;
import com.calrinor.mmp.results.TimelineFragment;
import com.calrinor.mmp.results.controller.CalendarInitCmd;
import com.calrinor.mmp.results.controller.ChartInitCmd;
import com.calrinor.mmp.results.controller.SummaryInitCmd;
import com.calrinor.mmp.results.controller.TimelineInitCmd;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class ReportFacade extends Facade {
	public ManageMyPainHelper appHelper;
	
	public ReportFacade(String multitonKey) {
		super(multitonKey);
	}
	
	public static ReportFacade getInst(String multitonKey) {
		System.out.println("multitonKey " + multitonKey);
		// Creates a facade only for an unused key, so later calls with the same key return the
		// same instance along with its appHelper.
		if (instanceMap.get(multitonKey) == null)
			instanceMap.put(multitonKey, new ReportFacade(multitonKey) );
		
		return ((ReportFacade)instanceMap.get(multitonKey));
	}
	
	/**
	 * Runs while the facade is being constructed, so all seven notification names are mapped to
	 * commands before getInst returns.
	 */
	@Override
	protected void initializeController()  {		
		super.initializeController();		
		registerCommand("summary_init_notification", new SummaryInitCmd());        
		registerCommand("report_init_notification", new ReportInitCmd());
		registerCommand("chart_init_notification", new ChartInitCmd());
		registerCommand("calendar_init_notification", new CalendarInitCmd());		
		registerCommand("line_chart_init_notification", new TimelineInitCmd());        
		registerCommand("fetch_record_notification", new FetchPainRecordCmd());
		registerCommand("report_generate_notification", new ReportGenerateCmd());
	}
	 
	public void startReportActivity(ReportCreatorActivity activity) {
		sendNotification("report_init_notification", activity);
	}
	
	public void startChartActivity(ChartFragment chartFragment) {
		sendNotification("chart_init_notification", chartFragment);
	}
	
	public void startCalendarActivity(CalendarFragment calendarView) {
		sendNotification("calendar_init_notification", calendarView);
	}
	public void startTimelineActivity(TimelineFragment timelineView) {
		sendNotification("line_chart_init_notification", timelineView);
	}
	public void startSummaryActivity(SummaryFragment resultSummary) {
		sendNotification("summary_init_notification", resultSummary);
	}
	
	/**
	 * Both proxies are registered under their class names and built around the given activity.
	 */
	public void initResults(Activity activity) {
		ReportProxy reportProxy = new ReportProxy(ReportProxy.class.getName(), activity);
		registerProxy(reportProxy);
		PainManagementProxy painRecordProxy = new PainManagementProxy(PainManagementProxy.class.getName(), activity);
		registerProxy(painRecordProxy);
	}
}
