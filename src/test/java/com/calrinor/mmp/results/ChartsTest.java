/*
 * Robolectric tests that drive the charts, timeline and calendar result screens from the home
 * screen, using records made through the main facade's create notification. start() must run
 * first, because create() and the assertions index the location and factor lists it loads. Each
 * openResults() call walks home button, popup, then host activity and idles the main looper so the
 * views are built. Then pie(), timeline(), series() and day() read the built charts and calendar
 * cells back out of the view tree. All times come from at(), which fixes one month in local time,
 * so day boundaries follow the device zone.
 */
package com.calrinor.mmp.results;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrinor.mmp.AppHarness;
import com.calrinor.mmp.R;
import com.calrinor.mmp.Start;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.main.MainActivity;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.ResultsPopUpActivity;
import com.calrinor.mmp.sync.network.JSONParser;
import com.calrinor.mmp.sync.network.NetworkWorker;
import com.google.gson.JsonParser;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * Native graphics mode lets the chart views draw real pixels, which the screenshots written by
 * Start.shot need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends AppHarness {

	/**
	 * Filled by start(); the tests index entries 0 and 1, so the seeded lists must hold at least
	 * two of each.
	 */
	private MainActivity home;
	private List<Location> locations;
	private List<AlleviatingFactor> factors;

	private void start() throws Exception {
		home = startApp();
		locations = DataBaseHelper.getHelper(home).getObjectList(Location.class);
		factors = DataBaseHelper.getHelper(home).getObjectList(AlleviatingFactor.class);
	}

	/** Local time on a day of November 2023. */
	private static Calendar at(int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the seconds and milliseconds, so midnight() and the chart x values
		// compare exactly with a delta of 0.
		cal.clear();
		cal.set(2023, Calendar.NOVEMBER, day, hour, minute);
		return cal;
	}

	private static long midnight(int day) {
		// Day 0 is accepted by the lenient Calendar and rolls back to the last day of the previous
		// month, which the one-day timeline test relies on for xMin.
		return at(day, 0, 0).getTimeInMillis();
	}

	/** Makes a record through the main facade's create command; effective: null for no factor. */
	private void create(int severity, int location, Calendar time, Boolean effective) {
		PainRecord record = new PainRecord();
		record.type = "PainRecord";
		record.severity = severity;
		record.setRecordTime(time.getTime());
		record.locationList.put(locations.get(location).id, locations.get(location));
		if (effective != null) {
			// Works on a clone rather than the listed factor, so setting isEffective here leaves
			// factors.get(0) as loaded.
			AlleviatingFactor factor = factors.get(0).clone();
			factor.isEffective = effective;
			record.alleviatingFactorList.put(factor.id, factor);
		}
		MainFacade.getInst("main_module").sendNotification("create_pain_record_notification", record);
	}

	private ResultsFragmentHostActivity openResults(int popupButton) throws Exception {
		home.findViewById(R.id.results_btn).performClick();
		// Each screen is started by an intent the previous one fired; getNextStartedActivity hands
		// that intent to Robolectric, so every call also consumes it.
		Activity popup = Robolectric.buildActivity(ResultsPopUpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		popup.findViewById(popupButton).performClick();
		ResultsFragmentHostActivity host = Robolectric.buildActivity(ResultsFragmentHostActivity.class,
				shadowOf(popup).getNextStartedActivity()).setup().get();
		// Gives posted work on the main looper 100 ms to run so the charts exist before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return host;
	}

	private static String pie(Activity host, String field) {
		// Each pie is found by its tag inside charts_ll; a missing tag gives null, and the cast
		// then fails.
		GraphicalView view = (GraphicalView) host.findViewById(R.id.charts_ll).findViewWithTag(field);
		CategorySeries series = ((org.achartengine.chart.PieChart) view.getChart()).getDataset();
		String slices = "";
		for (int i = 0; i < series.getItemCount(); i++)
			slices += series.getCategory(i) + "=" + (int) series.getValue(i) + " ";
		return slices.trim();
	}

	private static TimeChart timeline(Activity host) {
		// The timeline is taken to be the first child of timeline_chart_fl.
		return (TimeChart) ((GraphicalView) ((ViewGroup) host.findViewById(R.id.timeline_chart_fl)).getChildAt(0)).getChart();
	}

	private static double[][] series(TimeChart chart, int s) {
		XYSeries series = chart.getDataset().getSeriesAt(s);
		// Row 0 holds the x values (day timestamps) and row 1 the y values of series s.
		double[][] xy = new double[2][series.getItemCount()];
		for (int i = 0; i < series.getItemCount(); i++) {
			xy[0][i] = series.getX(i);
			xy[1][i] = series.getY(i);
		}
		return xy;
	}

	private static String day(Activity host, int day, int id) {
		// Calendar cells are tagged with their day number inside calendar_grid_ll, then the wanted
		// TextView is read from that cell.
		return ((TextView) host.findViewById(R.id.calendar_grid_ll).findViewWithTag(day).findViewById(id)).getText().toString();
	}

	@Test
	public void chartsTimelineAndCalendarFromHome() throws Exception {
		start();
		// With no records yet, each of the three tabs must show its empty-state view.
		assertTrue(openResults(R.id.clipboard_button_charts_iv).findViewById(R.id.charts_empty_tv).isShown());
		assertTrue(openResults(R.id.clipboard_button_timeline_iv).findViewById(R.id.timeline_empty_tv).isShown());
		assertTrue(openResults(R.id.clipboard_button_calendar_iv).findViewById(R.id.calendar_empty_tv).isShown());

		create(2, 0, at(3, 9, 0), null);
		create(6, 1, at(3, 18, 0), true);
		create(5, 0, at(10, 12, 0), false);
		create(7, 0, at(20, 8, 0), null);
		ResultsFragmentHostActivity host = openResults(R.id.clipboard_button_charts_iv);
		Start.shot(host, "target/charts.png");
		String l0 = locations.get(0).name, l1 = locations.get(1).name, f0 = factors.get(0).name;
		// Location 0 has three records and location 1 one; the regex accepts both slice orders.
		assertTrue(pie(host, "location"), pie(host, "location").matches(l0 + "=3 " + l1 + "=1|" + l1 + "=1 " + l0 + "=3"));
		assertEquals(f0 + "=1", pie(host, "alleffFactor"));
		assertEquals(f0 + "=1", pie(host, "allineffFactor"));
		// No record carries a symptom, so no symptom pie may be added.
		assertEquals(null, host.findViewById(R.id.charts_ll).findViewWithTag("symptom"));

		host = openResults(R.id.clipboard_button_timeline_iv);
		Start.shot(host, "target/timeline.png");
		TimeChart chart = timeline(host);
		double[] days = {midnight(3), midnight(10), midnight(20)};
		for (int s = 0; s < 4; s++)
			assertArrayEquals(days, series(chart, s)[0], 0);
		assertArrayEquals(new double[] {2, 5, 7}, series(chart, 0)[1], 0); // daily low
		assertArrayEquals(new double[] {6, 5, 7}, series(chart, 1)[1], 0); // daily high
		assertArrayEquals(new double[] {4, 5, 7}, series(chart, 2)[1], 0); // daily average
		// Cumulative average runs over records up to each day: (2+6)/2 = 4, then (2+6+5)/3 = 13/3,
		// then (2+6+5+7)/4 = 5.
		assertArrayEquals(new double[] {4, 13 / 3d, 5}, series(chart, 3)[1], 1e-9); // cumulative average
		assertEquals(midnight(2), chart.getRenderer().xMin, 0); // a day around the first and the last day
		assertEquals(midnight(21), chart.getRenderer().xMax, 0);

		PainRecord overlay = new PainRecord();
		overlay.type = "Overlay";
		overlay.locationList.put(locations.get(1).id, locations.get(1));
		AlleviatingFactor apart = factors.get(0).clone();
		apart.mode = 4; // effective and not effective apart
		overlay.alleviatingFactorList.put(apart.id, apart);
		// The overlay is set on the shared helper before the calendar opens, so the calendar reads
		// it when it builds.
		ManageMyPainHelper.getInstance().calendarRecord = overlay;
		host = openResults(R.id.clipboard_button_calendar_iv);
		Start.shot(host, "target/calendar.png");
		assertEquals("November 2023", ((TextView) host.findViewById(R.id.calendar_month_tv)).getText().toString());
		assertEquals("2 records", day(host, 3, R.id.calendar_records_tv));
		assertEquals("1 record", day(host, 10, R.id.calendar_records_tv));
		assertEquals("1 record", day(host, 20, R.id.calendar_records_tv));
		assertEquals("", day(host, 4, R.id.calendar_records_tv));
		// Day 3 has the 18:00 record at location 1 with an effective factor, which gives two
		// marks. Day 10 is at location 0 with a factor marked not effective, which gives one mark.
		// Day 20 matches nothing in the overlay.
		assertEquals("●●", day(host, 3, R.id.calendar_marks_tv)); // location and effective factor
		assertEquals("●", day(host, 10, R.id.calendar_marks_tv)); // not effective factor
		assertEquals("", day(host, 20, R.id.calendar_marks_tv));
		String legend = ((TextView) host.findViewById(R.id.calendar_overlay_tv)).getText().toString();
		assertTrue(legend, legend.contains(l1) && legend.contains(f0 + " (effective)") && legend.contains(f0 + " (not effective)"));
		host.findViewById(R.id.calendar_previous_btn).performClick();
		// The month switch is posted, so the looper is idled before reading the title.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("October 2023", ((TextView) host.findViewById(R.id.calendar_month_tv)).getText().toString());
		assertEquals("", day(host, 3, R.id.calendar_records_tv));
	}

	/**
	 * An overlay changed on the server after the calendar was shown marks the calendar after the
	 * next sync.
	 */
	@Test
	public void overlayFromTheServerShowsAfterTheNextSync() throws Exception {
		// The server is started before start() so the app logs in against it and getToken has a
		// value.
		startServer(true);
		start();
		String token = ManageMyPainHelper.getInstance().getToken();
		create(2, 0, at(3, 9, 0), null);
		NetworkWorker.getInstance(home).sync(token);
		// Before the overlay exists on the server, the synced calendar must show no mark on day 3.
		assertEquals("", day(openResults(R.id.clipboard_button_calendar_iv), 3, R.id.calendar_marks_tv));
		PainRecord overlay = new PainRecord();
		overlay.type = "Overlay";
		overlay.locationList.put(locations.get(0).id, locations.get(0));
		// The server copy carries the current time as its update date, and the second sync must
		// then bring it down.
		overlay.setUpdateDate(System.currentTimeMillis());
		server.putPreferences(JsonParser.parseString(new JSONParser(home)
				.overlaySettingToJSON(overlay, token, JSONParser.MODE_USER_PREFERENCES).toString()).getAsJsonObject());
		NetworkWorker.getInstance(home).sync(token);
		// Once the overlay with location 0 has arrived, day 3's record at location 0 gets one
		// mark.
		assertEquals("●", day(openResults(R.id.clipboard_button_calendar_iv), 3, R.id.calendar_marks_tv));
	}

	@Test
	public void timelineTakesLocalDaysAndOnlySetSeverities() throws Exception {
		start();
		// 23:30 stays on day 1 locally, whatever the UTC date is.
		create(3, 0, at(1, 23, 30), null);
		TimeChart chart = timeline(openResults(R.id.clipboard_button_timeline_iv)); // one day
		assertArrayEquals(new double[] {midnight(1)}, series(chart, 0)[0], 0);
		// A single day still gets a day of margin each side, from local midnight of day 0 to
		// midnight of day 2.
		assertEquals(midnight(0), chart.getRenderer().xMin, 0);
		assertEquals(midnight(2), chart.getRenderer().xMax, 0);

		create(5, 0, at(2, 0, 30), null);
		create(0, 0, at(2, 12, 0), null); // severity not set
		// Day 1 ends up with severities 3 and 9, giving low 3, high 9 and average 6; day 2 keeps
		// only 5.
		create(9, 0, at(1, 0, 10), null);
		chart = timeline(openResults(R.id.clipboard_button_timeline_iv));
		assertArrayEquals(new double[] {midnight(1), midnight(2)}, series(chart, 0)[0], 0);
		assertArrayEquals(new double[] {3, 5}, series(chart, 0)[1], 0);
		assertArrayEquals(new double[] {9, 5}, series(chart, 1)[1], 0);
		assertArrayEquals(new double[] {6, 5}, series(chart, 2)[1], 0);
		// The severity 0 record is skipped: (3+9+5)/3 = 17/3, not 17/4 with it, nor the average of
		// the daily averages (6+5)/2.
		assertArrayEquals(new double[] {6, 17 / 3d}, series(chart, 3)[1], 1e-9); // over the records, not the days
	}
}
