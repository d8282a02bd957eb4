/*
 * execute passes the notification's ReportCriteria to write, which builds the whole page in one
 * StringBuilder before it creates the file, so a failure during building leaves no file behind.
 * Each section depends on its criteria flag: the filter summary, the pain summary taken from
 * ReportProxy, and a details table with one row per record. All text is passed through encode by
 * heading, paragraph and cell before it enters the markup. The item lists are matched by index, so
 * LABELS, lists() and the shown flags must keep the same six-field order or titles and cells pair
 * up wrongly. The status is posted to the main looper whatever thread execute runs on.
 */
package com.calrinor.mmp.report.controller;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.ReportCriteria;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.report.model.ReportProxy;
import com.calrinor.mmp.util.GeneralUtils;
import com.calrinor.mmp.util.LangMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds the offline report from the helper's record list (in the order it was fetched in) and the
 * criteria of the notification: an HTML file in external storage under reports_location, named
 * yyyy-MM-dd-ManageMyPainReport-HH_mm_ss.html. It answers report_generate_status_notification,
 * "success" with the file or "error", on the main thread, where the report screen handles it.
 */
public class ReportGenerateCmd extends SimpleCommand {

	private static final String TAG = "ReportGenerateCmd";

	/** The item lists' titles, in the order lists() gives them. */
	private static final int[] LABELS = { R.string.record_section_location, R.string.record_section_character,
			R.string.record_section_symptom, R.string.record_section_aggravating, R.string.record_section_alleviating,
			R.string.record_section_environment };

	@Override
	public void execute(INotification notification) {
		// Stays null when writing fails, which makes the status "error" with a null body.
		File file = null;
		try {
			file = write((ReportCriteria) notification.getBody());
		} catch (IOException e) {
			Log.e(TAG, "cannot write the report", e);
		}
		// The anonymous Runnable can only capture a final local, hence the copy.
		final File report = file;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				sendNotification("report_generate_status_notification", report, report != null ? "success" : "error");
			}
		});
	}

	private File write(ReportCriteria criteria) throws IOException {
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		// A missing list is treated as empty: the record count reads 0 and the details section
		// shows the no-records text.
		List<PainRecord> records = app.getRecordList() != null ? app.getRecordList() : new ArrayList<PainRecord>();
		Date now = new Date();
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		html.append(encode(app.getString(R.string.report_file_title))).append("</title></head><body><h1>")
				.append(encode(app.getString(R.string.report_file_title))).append("</h1>");
		paragraph(html, app.getString(R.string.report_created_label, GeneralUtils.formatDateLong(app, now)));

		PainRecord filter = app.getCurrentFilter();
		// The current filter is used here without a check, so it must exist whenever
		// isFilterApplied is true.
		if (criteria.hasFilterSummary && app.isFilterApplied()) {
			heading(html, app.getString(R.string.report_filter_summary));
			if (filter.searchCriteria != null) {
				paragraph(html, app.getString(R.string.report_filter_match_label, filter.searchCriteria.filterCriteria));
				// Each condition is printed as field name, operator and value separated by spaces.
				for (FilterOperatorValues condition : filter.searchCriteria.filterOperatorValues)
					paragraph(html, condition.fieldName + " " + condition.filterOperator + " " + condition.operatorValue);
			}
			List<Collection<? extends IBaseDataAware>> lists = lists(filter);
			// Index i pairs a title with the list at the same position; empty lists add no line.
			for (int i = 0; i < LABELS.length; i++) {
				if (!lists.get(i).isEmpty())
					paragraph(html, app.getString(LABELS[i]) + ": " + names(lists.get(i)));
			}
		}

		if (criteria.hasPainSummary) {
			heading(html, app.getString(R.string.report_pain_summary));
			paragraph(html, app.getString(R.string.number_of_records_label, records.size()));
			// The proxy recomputes its summary from the same helper list and fills every key, with
			// "" when no record supplies a value, hence the length checks.
			Map<String, String> summary = ((ReportProxy) getFacade().retrieveProxy(ReportProxy.class.getName())).getCommonFieldStrMap();
			if (summary.get("severity").length() > 0)
				paragraph(html, app.getString(R.string.avg_severity_label)
						+ new DecimalFormat("#0.0").format(Double.parseDouble(summary.get("severity").replace(",", "."))));
			if (summary.get("duration").length() > 0)
				paragraph(html, app.getString(R.string.report_avg_duration_label, summary.get("duration")));
			// Each value is already a complete "label: names" line and is written as is; this
			// order puts aggravating factors before the alleviating ones.
			for (String key : new String[] { "location", "symptom", "character", "environment", "aggFactor", "alleffFactor", "allineffFactor" }) {
				if (summary.get(key).length() > 0)
					paragraph(html, summary.get(key));
			}
		}

		if (criteria.hasRecordDetails) {
			heading(html, app.getString(R.string.report_pain_details));
			if (records.isEmpty()) {
				paragraph(html, app.getString(R.string.report_no_records_label));
			} else {
				// Same order as LABELS, so shown[i] decides whether column LABELS[i] appears.
				boolean[] shown = { criteria.hasLocation, criteria.hasCharacter, criteria.hasSymptom, criteria.hasAggFactor,
						criteria.hasAllFactor, criteria.hasEnvironment };
				// The header row uses the same flags in the same order as each data row, so every
				// cell lands under its title.
				html.append("<table border=\"1\"><tr><th>").append(encode(app.getString(R.string.timing_date_label))).append("</th>");
				if (criteria.hasSeverity)
					html.append("<th>").append(encode(app.getString(R.string.record_section_severity))).append("</th>");
				for (int i = 0; i < LABELS.length; i++) {
					if (shown[i])
						html.append("<th>").append(encode(app.getString(LABELS[i]))).append("</th>");
				}
				if (criteria.hasNotes)
					html.append("<th>").append(encode(app.getString(R.string.record_section_notes))).append("</th>");
				html.append("</tr>");
				for (PainRecord record : records) {
					Date time = record.getRecordTime();
					// A record without a time gets an empty first cell.
					cell(html.append("<tr>"), time == null ? "" : GeneralUtils.formatDate(app, time) + " " + GeneralUtils.formatTime(app, time));
					if (criteria.hasSeverity)
						cell(html, record.severity > 0 ? String.valueOf(record.severity) : "");
					List<Collection<? extends IBaseDataAware>> lists = lists(record);
					for (int i = 0; i < LABELS.length; i++) {
						if (shown[i])
							cell(html, names(lists.get(i)));
					}
					if (criteria.hasNotes)
						cell(html, record.note == null ? "" : record.note);
					html.append("</tr>");
				}
				html.append("</table>");
			}
		}
		html.append("</body></html>\n");

		File dir = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.reports_location));
		// If the folder still does not exist after this, opening the stream below throws
		// IOException and the status becomes "error".
		dir.mkdirs();
		// The name goes down to the second, so a report made within the same second reuses it and
		// FileOutputStream overwrites the earlier file.
		File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(now) + "-ManageMyPainReport-"
				+ new SimpleDateFormat("HH_mm_ss").format(now) + ".html");
		// UTF-8 matches the charset declared in the page's meta tag.
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write(html.toString());
		} finally {
			// Closing in finally releases the stream even when write throws; the exception still
			// reaches execute.
			out.close();
		}
		return file;
	}

	/** The item lists of a record, in the order location, character, symptom, aggravating, alleviating, environment. */
	private static List<Collection<? extends IBaseDataAware>> lists(PainRecord record) {
		List<Collection<? extends IBaseDataAware>> lists = new ArrayList<Collection<? extends IBaseDataAware>>();
		lists.add(record.locationList.values());
		lists.add(record.characterList.values());
		lists.add(record.symptomList.values());
		lists.add(record.aggravatingFactorList.values());
		lists.add(record.alleviatingFactorList.values());
		lists.add(record.environmentList.values());
		return lists;
	}

	/** The items' names, an effective alleviating factor marked so, joined by ", ". */
	private static String names(Collection<? extends IBaseDataAware> items) {
		StringBuilder names = new StringBuilder();
		for (IBaseDataAware item : items) {
			// Items are joined by ", ", so three names give "a, b, c"; each name goes through
			// LangMap.getMap first.
			names.append(names.length() > 0 ? ", " : "").append(LangMap.getMap(item.getName()));
			if (item instanceof AlleviatingFactor && ((AlleviatingFactor) item).isEffective)
				names.append(" (").append(ManageMyPainHelper.getInstance().getString(R.string.effective_label)).append(")");
		}
		return names.toString();
	}

	private static String encode(String text) {
		// htmlEncode escapes characters such as <, > and &, so names and notes cannot break the
		// page's markup.
		return TextUtils.htmlEncode(text);
	}

	private static void heading(StringBuilder html, String text) {
		html.append("<h2>").append(encode(text)).append("</h2>");
	}

	private static void paragraph(StringBuilder html, String text) {
		html.append("<p>").append(encode(text)).append("</p>");
	}

	private static void cell(StringBuilder html, String text) {
		html.append("<td>").append(encode(text)).append("</td>");
	}
}
