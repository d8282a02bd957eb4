package com.calrinor.mmp.results.controller;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.results.ChartFragment;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * chart_init_notification (ReportFacade.startChartActivity, body the charts tab): counts how many
 * records of the helper's list hold each item of each field (alleviating factors apart as
 * effective and not), and gives the tab a pie of each field some record holds.
 */
public class ChartInitCmd extends SimpleCommand {

	private static final String[] FIELDS = {"location", "symptom", "character", "environment", "alleffFactor", "allineffFactor",
			"aggFactor"};
	private static final int[] HEADERS = {R.string.chart_location_header, R.string.chart_symptom_header,
			R.string.chart_character_header, R.string.chart_environment_header, R.string.chart_all_eff_factor_header,
			R.string.chart_all_ineff_factor_header, R.string.chart_agg_factor_header};

	@Override
	public void execute(INotification notification) {
		ChartFragment fragment = (ChartFragment) notification.getBody();
		sendNotification("fetch_record_notification", fragment.getActivity());
		List<Map<String, Integer>> counts = new ArrayList<Map<String, Integer>>();
		for (int i = 0; i < FIELDS.length; i++)
			counts.add(new LinkedHashMap<String, Integer>());
		for (PainRecord record : ManageMyPainHelper.getInstance().getRecordList()) {
			count(counts.get(0), record.locationList.values());
			count(counts.get(1), record.symptomList.values());
			count(counts.get(2), record.characterList.values());
			count(counts.get(3), record.environmentList.values());
			for (AlleviatingFactor factor : record.alleviatingFactorList.values())
				increment(counts.get(factor.isEffective ? 4 : 5), factor.name);
			count(counts.get(6), record.aggravatingFactorList.values());
		}
		for (int i = 0; i < FIELDS.length; i++) {
			if (counts.get(i).isEmpty())
				continue;
			String[] labels = counts.get(i).keySet().toArray(new String[0]);
			double[] values = new double[labels.length];
			for (int k = 0; k < labels.length; k++)
				values[k] = counts.get(i).get(labels[k]);
			fragment.addPie(FIELDS[i], HEADERS[i], labels, values);
		}
	}

	private static void count(Map<String, Integer> counts, Collection<? extends IBaseDataAware> items) {
		for (IBaseDataAware item : items)
			increment(counts, item.name);
	}

	private static void increment(Map<String, Integer> counts, String name) {
		Integer n = counts.get(name);
		counts.put(name, n == null ? 1 : n + 1);
	}
}
