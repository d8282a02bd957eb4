/*
 * Recounts everything from the helper's record list on each call instead of caching it; the
 * proxy's own data stays null. getCommonFieldStrMap calls getItemCounts, then sums severities and
 * durations in one pass. It stores how many records fed each average in two fields, which the
 * count getters return until the next call. The Activity given at construction supplies every
 * label and unit string.
 */
package com.calrinor.mmp.report.model;

import android.app.Activity;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The summary of the helper's current record list: the most common item of each field (its label
 * and the names sharing the highest count), the average severity and the average duration, with
 * the number of records each average is taken over.
 */
public class ReportProxy extends Proxy {

	/**
	 * Index i here matches labels[i] in getCommonFieldStrMap, so a new field has to be added to
	 * both arrays together.
	 */
	private static final String[] FIELDS = {"location", "symptom", "character", "environment", "alleffFactor", "allineffFactor",
			"aggFactor"};

	private final Activity activity;
	private int severityRecordCount;
	private int durationRecordCount;

	public ReportProxy(String proxyName, Activity activity) {
		super(proxyName, null);
		this.activity = activity;
	}

	/**
	 * Keys location, symptom, character, environment, alleffFactor, allineffFactor, aggFactor
	 * ("label: names", or "" when no record holds one), severity (the average as decimal text)
	 * and duration (the average as value and unit).
	 */
	public HashMap<String, String> getCommonFieldStrMap() {
		Map<String, Map<String, Integer>> counts = getItemCounts();
		long severitySum = 0, durationSum = 0;
		// Reset on every call so the getters report only the latest pass.
		severityRecordCount = durationRecordCount = 0;
		for (PainRecord record : getRecords()) {
			// Only positive severities count: severities 4, 0 and 8 give a sum of 12 over 2
			// records, so the average is 6.0.
			if (record.severity > 0) {
				severitySum += record.severity;
				severityRecordCount++;
			}
			// Only positive durations count; the sum is in seconds, as durationText expects.
			if (record.lengthOfPainValue > 0) {
				durationSum += record.lengthOfPainValue;
				durationRecordCount++;
			}
		}
		int[] labels = {R.string.common_location_label, R.string.common_symptom_label, R.string.common_character_label,
				R.string.common_environment_label, R.string.common_all_eff_factor_label, R.string.common_all_ineff_factor_label,
				R.string.common_agg_factor_label};
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < FIELDS.length; i++) {
			String names = mostCommon(counts.get(FIELDS[i]));
			// An empty result gives "" instead of a label with no names, which the report tests by
			// length.
			map.put(FIELDS[i], names.length() == 0 ? "" : activity.getString(labels[i], names));
		}
		map.put("severity", severityRecordCount == 0 ? "" : String.valueOf((double) severitySum / severityRecordCount));
		// Durations of 3600 and 7200 average 5400, which is shown as "1.5" with the hours unit.
		map.put("duration", durationRecordCount == 0 ? "" : durationText((double) durationSum / durationRecordCount));
		return map;
	}

	/** Records with a severity, as counted by the last getCommonFieldStrMap(). */
	public int getSeverityRecordCount() {
		return severityRecordCount;
	}

	/** Records with a duration, as counted by the last getCommonFieldStrMap(). */
	public int getDurationRecordCount() {
		return durationRecordCount;
	}

	/**
	 * For each field key (location, symptom, character, environment, alleffFactor, allineffFactor,
	 * aggFactor), how many records of the helper's list hold each item, in the order first met.
	 */
	public Map<String, Map<String, Integer>> getItemCounts() {
		Map<String, Map<String, Integer>> counts = new LinkedHashMap<String, Map<String, Integer>>();
		for (String key : FIELDS)
			counts.put(key, new LinkedHashMap<String, Integer>());
		for (PainRecord record : getRecords()) {
			count(counts.get("location"), record.locationList.values());
			count(counts.get("symptom"), record.symptomList.values());
			count(counts.get("character"), record.characterList.values());
			count(counts.get("environment"), record.environmentList.values());
			count(counts.get("aggFactor"), record.aggravatingFactorList.values());
			// An alleviating factor is counted under alleffFactor or allineffFactor according to
			// its isEffective flag, so the same name can appear under both.
			for (AlleviatingFactor factor : record.alleviatingFactorList.values())
				increment(counts.get(factor.isEffective ? "alleffFactor" : "allineffFactor"), factor.name);
		}
		return counts;
	}

	private static List<PainRecord> getRecords() {
		List<PainRecord> records = ManageMyPainHelper.getInstance().getRecordList();
		return records != null ? records : new ArrayList<PainRecord>();
	}

	private static void count(Map<String, Integer> counts, Collection<? extends IBaseDataAware> items) {
		for (IBaseDataAware item : items)
			increment(counts, item.name);
	}

	private static void increment(Map<String, Integer> counts, String name) {
		Integer n = counts.get(name);
		// A name seen for the first time starts at 1.
		counts.put(name, n == null ? 1 : n + 1);
	}

	/** The names with the highest count, in the order first met, joined by ", ". */
	private static String mostCommon(Map<String, Integer> counts) {
		// Starts at 0, so an empty map gives "". Counts of A 2, B 3 and C 3 give a max of 3 and
		// the text "B, C".
		int max = 0;
		for (int n : counts.values())
			max = Math.max(max, n);
		StringBuilder names = new StringBuilder();
		for (Map.Entry<String, Integer> entry : counts.entrySet())
			if (entry.getValue() == max)
				names.append(names.length() > 0 ? ", " : "").append(entry.getKey());
		return names.toString();
	}

	/** A duration in seconds in the largest unit it fills, e.g. 5400 gives "1.5 Hours". */
	private String durationText(double seconds) {
		int unit = seconds >= 3600 ? R.string.database_duration_units_hours
				: seconds >= 60 ? R.string.database_duration_units_minutes : R.string.database_duration_units_seconds;
		// The divisor uses the same thresholds as the unit. 90 seconds gives 1.5 minutes, 45 stays
		// 45 seconds, and #0.# prints 7200 as "2" with no trailing zero.
		double value = seconds / (seconds >= 3600 ? 3600 : seconds >= 60 ? 60 : 1);
		return new DecimalFormat("#0.#").format(value) + " " + activity.getString(unit);
	}
}
