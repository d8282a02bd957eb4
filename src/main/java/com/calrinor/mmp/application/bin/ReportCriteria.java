/*
 * Flags an offline report is built from: the three summary sections stay off until chosen, while
 * the per-record detail parts start all chosen.
 */
package com.calrinor.mmp.application.bin;

/**
 * What an offline report holds: its summaries and, for each record, which details. The details
 * default to all, as the pain details section starts with every part chosen.
 */
public class ReportCriteria {

	public boolean hasFilterSummary;
	public boolean hasPainSummary;
	public boolean hasRecordDetails;

	public boolean hasLocation = true;
	public boolean hasSymptom = true;
	public boolean hasCharacter = true;
	public boolean hasAggFactor = true;
	public boolean hasAllFactor = true;
	public boolean hasEnvironment = true;
	public boolean hasSeverity = true;
	public boolean hasNotes = true;
}
