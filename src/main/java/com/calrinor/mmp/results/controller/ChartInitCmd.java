/*
 * Turns ReportProxy's per-field item counts into pies. For each non-empty field, the item names
 * become labels and the counts become values. These are sent to the tab together with the field's
 * key and header.
 */
package com.calrinor.mmp.results.controller;

import com.calrinor.mmp.R;
import com.calrinor.mmp.report.model.ReportProxy;
import com.calrinor.mmp.results.ChartFragment;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.util.Map;

/**
 * chart_init_notification (ReportFacade.startChartActivity, body the charts tab): counts how many
 * records of the helper's list hold each item of each field (alleviating factors apart as
 * effective and not), and gives the tab a pie of each field some record holds.
 */
public class ChartInitCmd extends SimpleCommand {

	/** The pies' headers, in the order of ReportProxy's fields. */
	private static final int[] HEADERS = {R.string.chart_location_header, R.string.chart_symptom_header,
			R.string.chart_character_header, R.string.chart_environment_header, R.string.chart_all_eff_factor_header,
			R.string.chart_all_ineff_factor_header, R.string.chart_agg_factor_header};

	@Override
	public void execute(INotification notification) {
		ChartFragment fragment = (ChartFragment) notification.getBody();
		sendNotification("fetch_record_notification", fragment.getActivity());
		Map<String, Map<String, Integer>> counts = ((ReportProxy) getFacade().retrieveProxy(ReportProxy.class.getName())).getItemCounts();
		// i also advances for empty fields, so it stays the field's position: with location and
		// symptom empty, the first pie made is character's with HEADERS[2]. This holds only while
		// the map iterates in the fields' order.
		int i = 0;
		for (Map.Entry<String, Map<String, Integer>> field : counts.entrySet()) {
			Map<String, Integer> fieldCounts = field.getValue();
			if (fieldCounts.isEmpty()) {
				i++;
				continue;
			}
			String[] labels = fieldCounts.keySet().toArray(new String[0]);
			// Labels and values share an index, so value k is the count of label k.
			double[] values = new double[labels.length];
			for (int k = 0; k < labels.length; k++)
				values[k] = fieldCounts.get(labels[k]);
			fragment.addPie(field.getKey(), HEADERS[i++], labels, values);
		}
	}
}
