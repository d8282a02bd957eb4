/*
 * Lists the settings screens as tappable rows. drawSection inflates one row per ROWS entry, in
 * ROWS order, and labels it. Each row gets a click that reports the label and then starts that
 * entry's activity. The mediator, record and filter flag are not used.
 */
package com.calrinor.mmp.component.sectiondrawer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.exim.ExImPopUpActivity;
import com.calrinor.mmp.main.AboutThisAppActivity;
import com.calrinor.mmp.main.MyProfileActivity;
import com.calrinor.mmp.results.OverlayActivity;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * Draws the settings screen: one row for each screen that only settings opens; a tap on a row
 * starts its screen.
 */
public class SettingsDrawer extends SectionDrawer {

	/** The rows in order: the row's label and the screen it starts. */
	private static final Object[][] ROWS = {
			{ R.string.settings_my_profile_label, MyProfileActivity.class },
			{ R.string.settings_default_overlays_label, OverlayActivity.class },
			{ R.string.settings_backup_label, ExImPopUpActivity.class },
			{ R.string.settings_about_label, AboutThisAppActivity.class } };

	/**
	 * Each call appends rows without clearing the container, so drawing twice into the same layout
	 * shows every row twice.
	 */
	@Override
	public void drawSection(final Activity activity, LinearLayout accordion_layout, Mediator activityMediator,
			PainRecord record, boolean isFilter) {
		LinearLayout accordion_ll = accordion_layout != null ? accordion_layout
				: (LinearLayout) activity.findViewById(R.id.accordion_ll);
		for (final Object[] row : ROWS) {
			// Inflated with attachToRoot false so the container's layout params apply; the row is
			// attached by addView below.
			View rowView = activity.getLayoutInflater().inflate(R.layout.section_layout_settings_row, accordion_ll, false);
			final TextView label = (TextView) rowView.findViewById(R.id.settings_row_tv);
			label.setText((Integer) row[0]);
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The click is reported with the label's resolved text rather than its
					// resource id, and this happens before the screen opens.
					ManageMyPainHelper.getInstance().sendClick(activity, label.getText().toString());
					activity.startActivity(new Intent(activity, (Class<?>) row[1]));
				}
			});
			accordion_ll.addView(rowView);
		}
	}
}
