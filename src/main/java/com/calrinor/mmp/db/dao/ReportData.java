/*
 * A plain holder of report options. Eight flags choose the sections, and four JSON arrays carry
 * the options for the profile, chart, timeline and pain-details sections; each value has its own
 * getter and setter.
 */
package com.calrinor.mmp.db.dao;

import org.json.JSONArray;

/**
 * What a server report holds: the sections asked for (flags) and the options of the sections
 * that have them (each section adapter's JSON). Not stored.
 */
public class ReportData {

	/**
	 * All flags start false and all arrays start null until set.
	 */
	private boolean filter;
	private boolean filterSummary;
	private boolean painSummary;
	private boolean patientProfile;
	private boolean chart;
	private boolean timeline;
	private boolean calendar;
	private boolean painDetails;

	private JSONArray patient_profile;
	private JSONArray chartData;
	private JSONArray timelineData;
	private JSONArray pain_details;

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public boolean isFilterSummary() {
		return filterSummary;
	}

	public void setFilterSummary(boolean filterSummary) {
		this.filterSummary = filterSummary;
	}

	public boolean isPainSummary() {
		return painSummary;
	}

	public void setPainSummary(boolean painSummary) {
		this.painSummary = painSummary;
	}

	public boolean isPatientProfile() {
		return patientProfile;
	}

	public void setPatientProfile(boolean patientProfile) {
		this.patientProfile = patientProfile;
	}

	/**
	 * isChart returns the flag, while getChart below returns the chart options; the two setChart
	 * overloads split the same way by argument type. The timeline accessors follow the same
	 * pattern.
	 */
	public boolean isChart() {
		return chart;
	}

	public void setChart(boolean chart) {
		this.chart = chart;
	}

	public boolean isTimeline() {
		return timeline;
	}

	public void setTimeline(boolean timeline) {
		this.timeline = timeline;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public boolean isPainDetails() {
		return painDetails;
	}

	public void setPainDetails(boolean painDetails) {
		this.painDetails = painDetails;
	}

	/**
	 * The underscore-named arrays are separate from the patientProfile and painDetails flags of
	 * the same sections.
	 */
	public JSONArray getPatient_profile() {
		return patient_profile;
	}

	public void setPatient_profile(JSONArray patient_profile) {
		this.patient_profile = patient_profile;
	}

	public JSONArray getChart() {
		return chartData;
	}

	public void setChart(JSONArray chart) {
		this.chartData = chart;
	}

	public JSONArray getTimeline() {
		return timelineData;
	}

	public void setTimeline(JSONArray timeline) {
		this.timelineData = timeline;
	}

	public JSONArray getPain_details() {
		return pain_details;
	}

	public void setPain_details(JSONArray pain_details) {
		this.pain_details = pain_details;
	}
}
