/*
 * Builds a record's accordion into accordion_layout, or into R.id.accordion_ll when that is null,
 * clearing it first. The rows are a severity slider, the Timing section adapter, six item lists
 * and, for records only, a notes box. addRow makes each row and keeps its bar in
 * categoryItemListViews, which toggle walks so that opening one panel closes any open panels below
 * it. Each row's circle_iv tag marks the section as populated or not, and changeIndicationColor
 * paints the indicator from that tag and whether the panel is open.
 */
package com.calrinor.mmp.component.sectiondrawer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.AccordionAnimation;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListAdapter;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListBuilder;
import com.calrinor.mmp.component.adapter.fieldlist.MedicationListAdapter;
import com.calrinor.mmp.component.sectionadapter.AbstractSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.ComponentType;
import com.calrinor.mmp.db.dao.MedicationFactor;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.CreatePainRecordActivity;
import com.calrinor.mmp.main.ModifyListActivity;
import com.calrinor.mmp.main.view.CreatePainRecordActivityMediator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * Draws the accordion of a record (and, with isFilter, of a filter's criteria) the way ReportDrawer
 * draws the report's: one row per section (severity, timing, the six item lists, notes), whose bar
 * opens and closes its panel and whose indicator is green while the section holds data.
 */
public class RecordAccordionDrawer extends SectionDrawer {

	/**
	 * These fields hold the state of the current drawSection call, which row listeners read later.
	 * Calling drawSection again replaces them.
	 */
	private Activity activity;
	private ManageMyPainHelper appHelper;
	private PainRecord newRecord;
	private boolean isFilter;
	/** The category bars in row order; each bar's tag is its panel. */
	private List<View> categoryItemListViews;

	@Override
	public void drawSection(Activity activity, LinearLayout accordion_layout, Mediator activityMediator, PainRecord newRecord,
			boolean isFilter) {
		this.activity = activity;
		this.newRecord = newRecord;
		this.isFilter = isFilter;
		appHelper = ManageMyPainHelper.getInstance();
		// The list is reset on each draw, so toggle walks only the rows of this draw.
		categoryItemListViews = new ArrayList<View>();
		LinearLayout accordion_ll = accordion_layout != null ? accordion_layout
				: (LinearLayout) activity.findViewById(R.id.accordion_ll);
		// Clearing first lets the accordion be redrawn in place without duplicate rows.
		accordion_ll.removeAllViews();

		drawSeverity(addRow(accordion_ll, R.string.record_section_severity));

		View row = addRow(accordion_ll, R.string.record_section_timing);
		// Timing is drawn by its own section adapter, which is handed this row's indicator, the
		// record and the filter flag.
		AbstractSectionAdapter timing = AbstractSectionAdapter.createAdapterByType(ComponentType.Timing, activity,
				(ImageView) row.findViewById(R.id.circle_iv));
		timing.setNewRecord(newRecord);
		timing.setFilter(isFilter);
		timing.accordion_panel_ll = (LinearLayout) row.findViewById(R.id.accordion_panel_ll);
		timing.accordion_panel_lv = (ListView) row.findViewById(R.id.accordion_panel_lv);
		timing.accordion_panel_lv.setAdapter(timing);
		timing.changeIndicationColor();
		// The row's indicator is then painted in its collapsed state from whatever tag the adapter
		// left.
		changeIndicationColor(row, false);

		// Each item list pairs a field's property name with the record's held table for that
		// field. Only the alleviating list passes true for isAlleviatingFactor, and the two factor
		// lists use MedicationListAdapter.
		ListView location_lv = drawFieldList(accordion_ll, R.string.record_section_location, "location",
				newRecord.locationList, FieldListAdapter.class, false);
		ListView character_lv = drawFieldList(accordion_ll, R.string.record_section_character, "character",
				newRecord.characterList, FieldListAdapter.class, false);
		ListView symptom_lv = drawFieldList(accordion_ll, R.string.record_section_symptom, "symptom",
				newRecord.symptomList, FieldListAdapter.class, false);
		ListView agg_factor_lv = drawFieldList(accordion_ll, R.string.record_section_aggravating, "aggravating_factor",
				newRecord.aggravatingFactorList, MedicationListAdapter.class, false);
		ListView all_factor_lv = drawFieldList(accordion_ll, R.string.record_section_alleviating, "alleviating_factor",
				newRecord.alleviatingFactorList, MedicationListAdapter.class, true);
		ListView environment_lv = drawFieldList(accordion_ll, R.string.record_section_environment, "environment",
				newRecord.environmentList, FieldListAdapter.class, false);

		// A filter keeps its criteria in the note: it has no notes section.
		if (!isFilter)
			drawNotes(addRow(accordion_ll, R.string.record_section_notes));

		// Only the record-creation mediator receives the six ListViews; other mediators get no
		// references.
		if (activityMediator instanceof CreatePainRecordActivityMediator) {
			CreatePainRecordActivityMediator mediator = (CreatePainRecordActivityMediator) activityMediator;
			mediator.location_lv = location_lv;
			mediator.character_lv = character_lv;
			mediator.symptom_lv = symptom_lv;
			mediator.agg_factor_lv = agg_factor_lv;
			mediator.all_factor_lv = all_factor_lv;
			mediator.environment_lv = environment_lv;
		}
	}

	/**
	 * Adds a collapsed row titled title; its bar opens and closes the panel.
	 */
	private View addRow(LinearLayout accordion_ll, int title) {
		// The row is inflated without attaching and is added explicitly below, after its bar is
		// wired.
		final View row = activity.getLayoutInflater().inflate(R.layout.section_layout_record_list, accordion_ll, false);
		final String resource_text = activity.getString(title);
		TextView accordion_tv = (TextView) row.findViewById(R.id.accordion_tv);
		accordion_tv.setText(resource_text);
		accordion_tv.setTextSize(activity.getResources().getInteger(R.integer.section_font_size));
		accordion_tv.setTextColor(Color.DKGRAY);
		((ListView) row.findViewById(R.id.accordion_panel_lv)).setDividerHeight(0);

		View category_bar_ll = row.findViewById(R.id.pain_record_section_background_white_ll);
		// The bar's tag holds its panel, so toggle can find the panel from the clicked bar alone.
		category_bar_ll.setTag(row.findViewById(R.id.accordion_panel_ll));
		// Bars are kept in row order, and toggle relies on that order to find the rows below.
		categoryItemListViews.add(category_bar_ll);
		category_bar_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appHelper.sendClick(activity, activity.getString(R.string.ga_category_bar) + resource_text);
				toggle(view, row);
			}
		});
		accordion_ll.addView(row);
		// A new row has no indicator tag yet, so equals fails and it starts with the unselected
		// collapsed image.
		changeIndicationColor(row, false);
		return row;
	}

	/**
	 * Closes an open panel; opens a closed one and closes the open ones below it.
	 */
	private void toggle(View category_bar_ll, View row) {
		LinearLayout accordion_panel_ll = (LinearLayout) category_bar_ll.getTag();
		ImageView plusBtn_iv = (ImageView) row.findViewById(R.id.plusBtn_iv);
		int defaultTime = activity.getResources().getInteger(R.integer.animation_speed);
		// A visible panel is closed; any other state opens it.
		if (accordion_panel_ll.getVisibility() == View.VISIBLE) {
			// Closing takes 1.5 times the animation_speed resource and opening takes twice it, so
			// a speed s gives 1.5s to close and 2s to open, cast to int.
			accordion_panel_ll.startAnimation(new AccordionAnimation.ScaleAnimToHide((int) (defaultTime * 1.5f),
					accordion_panel_ll));
			plusBtn_iv.setBackgroundResource(R.drawable.pain_record_button_plus);
			changeIndicationColor(row, false);
		} else {
			// The bars are walked in row order, and found turns true at the clicked bar. Each
			// later bar whose panel is open is clicked, which runs toggle on it and closes it, and
			// each such click also sends its own analytics event. Panels above the clicked row
			// stay open.
			boolean found = false;
			for (View category : categoryItemListViews) {
				if (category == category_bar_ll)
					found = true;
				else if (found && ((View) category.getTag()).getVisibility() == View.VISIBLE)
					category.performClick();
			}
			accordion_panel_ll.startAnimation(new AccordionAnimation.ScaleAnimToShow(defaultTime * 2, accordion_panel_ll,
					accordion_panel_ll.getHeight(), 0));
			plusBtn_iv.setBackgroundResource(R.drawable.pain_record_button_minus);
			changeIndicationColor(row, true);
		}
		appHelper.hideSoftKeyboard(activity, category_bar_ll);
	}

	/**
	 * Paints the row's indicator from its populated/unpopulated tag (set by the section).
	 */
	private void changeIndicationColor(View row, boolean isExpanded) {
		ImageView circle_iv = (ImageView) row.findViewById(R.id.circle_iv);
		// A row whose tag was never set, or was set to the unpopulated value, counts as
		// unpopulated.
		if (appHelper.getProperty("populated_section_tag").equals(circle_iv.getTag()))
			circle_iv.setBackgroundResource(isExpanded ? R.drawable.pain_record_indicator_selected_expanded
					: R.drawable.pain_record_indicator_selected_collapsed);
		else
			circle_iv.setBackgroundResource(isExpanded ? R.drawable.pain_record_indicator_unselected_expanded
					: R.drawable.pain_record_indicator_unselected_collapsed);
	}

	private void setPopulated(View row, boolean populated) {
		// The tag is the property value for populated or unpopulated. Repainting uses the panel's
		// current visibility, so an open section keeps its expanded image.
		row.findViewById(R.id.circle_iv).setTag(appHelper.getProperty(populated ? "populated_section_tag" : "unpopulated_section_tag"));
		changeIndicationColor(row, row.findViewById(R.id.accordion_panel_ll).getVisibility() == View.VISIBLE);
	}

	/**
	 * The list of the field's items (the record's own copy of those it holds, with its dose and
	 * effectiveness), sized to show every row: one row each, one more per medication (its dose
	 * line) and one spare, as the mediator sizes a refreshed list. On a record its Modify button
	 * opens the field's modify-list screen.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ListView drawFieldList(LinearLayout accordion_ll, int title, final String field, Hashtable<Integer, ?> held,
			Class<? extends FieldListAdapter> cls, boolean isAlleviatingFactor) {
		View row = addRow(accordion_ll, title);
		ListView accordion_panel_lv = (ListView) row.findViewById(R.id.accordion_panel_lv);
		// The builder binds the adapter to newRecord. The adapter also gets the row's indicator
		// and panel views.
		FieldListAdapter adapter = FieldListBuilder.create(cls, activity).setRecord(newRecord)
				.setAlleviatingFactor(isAlleviatingFactor).build();
		adapter.isFilter = isFilter;
		adapter.circle_iv = (ImageView) row.findViewById(R.id.circle_iv);
		adapter.accordion_panel_ll = (LinearLayout) row.findViewById(R.id.accordion_panel_ll);
		adapter.accordion_panel_lv = accordion_panel_lv;
		List items = new ArrayList();
		// Items are matched by getId. An id that held does not contain keeps the stored object.
		for (Object item : appHelper.painManagementProxy.getObjectList(appHelper.getCurrentClassObject(appHelper.getProperty(field)))) {
			Object own = held.get(((IBaseDataAware) item).getId());
			items.add(own != null ? own : item);
		}
		adapter.setDataSource(items);
		accordion_panel_lv.setAdapter(adapter);

		// Example: four items, two of them medications, give 4 + 1 spare + 2 dose lines = 7 rows.
		int rows = adapter.getCount() + 1;
		for (Object item : adapter.getDatasource()) {
			if (item instanceof MedicationFactor && ((MedicationFactor) item).isMedication)
				rows++;
		}
		accordion_panel_lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (rows * activity.getResources().getDimension(R.dimen.field_row_height))));
		// The indicator is painted once the list is filled, using the row's current tag.
		changeIndicationColor(row, false);
		// Filters get no Modify button. On a record, a click sets appHelper.currentField to the
		// field's property before starting ModifyListActivity.
		if (!isFilter) {
			View modify_btn = row.findViewById(R.id.modify_btn);
			modify_btn.setVisibility(View.VISIBLE);
			modify_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					appHelper.sendClick(activity, activity.getString(R.string.ga_modify_list) + field);
					appHelper.currentField = appHelper.getProperty(field);
					// The result comes back to the activity under
					// CreatePainRecordActivity.MODIFY_LIST_REQUEST.
					activity.startActivityForResult(new Intent(activity, ModifyListActivity.class),
							CreatePainRecordActivity.MODIFY_LIST_REQUEST);
				}
			});
		}
		return accordion_panel_lv;
	}

	/**
	 * Severity 1-10 on a slider; 0 leaves it unset.
	 */
	private void drawSeverity(final View row) {
		LinearLayout accordion_panel_ll = (LinearLayout) row.findViewById(R.id.accordion_panel_ll);
		// The panel's list is hidden, and the severity layout is put into the panel in its place.
		row.findViewById(R.id.accordion_panel_lv).setVisibility(View.GONE);
		View content = activity.getLayoutInflater().inflate(R.layout.section_layout_severity, accordion_panel_ll, false);
		accordion_panel_ll.addView(content);
		final TextView severity_tv = (TextView) content.findViewById(R.id.severity_tv);
		SeekBar severity_sb = (SeekBar) content.findViewById(R.id.severity_sb);
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, whether from the user or not, is written straight into
				// newRecord.severity, and the indicator follows it: 0 is unpopulated and 1 to 10
				// is populated.
				newRecord.severity = progress;
				severity_tv.setText(progress > 0 ? String.valueOf(progress) : activity.getString(R.string.severity_not_set));
				setPopulated(row, progress > 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		// setProgress runs before the listener is attached, so the label and indicator are set by
		// calling onProgressChanged once by hand.
		severity_sb.setProgress(newRecord.severity);
		listener.onProgressChanged(severity_sb, newRecord.severity, false);
		severity_sb.setOnSeekBarChangeListener(listener);
	}

	private void drawNotes(final View row) {
		LinearLayout accordion_panel_ll = (LinearLayout) row.findViewById(R.id.accordion_panel_ll);
		// As with severity, the list is hidden and the notes box sits directly in the panel.
		row.findViewById(R.id.accordion_panel_lv).setVisibility(View.GONE);
		EditText notes_et = (EditText) activity.getLayoutInflater().inflate(R.layout.section_layout_notes, accordion_panel_ll, false);
		accordion_panel_ll.addView(notes_et);
		notes_et.setText(newRecord.note);
		// The section is populated when the note has text; a null note counts as empty.
		setPopulated(row, newRecord.note != null && newRecord.note.length() > 0);
		// The watcher is added after setText, so loading the saved note does not fire it.
		notes_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit writes the full text into newRecord.note, and clearing the box leaves
				// an empty string rather than null.
				newRecord.note = s.toString();
				setPopulated(row, s.length() > 0);
			}
		});
	}
}
