/*
 * Builds a report-section accordion. For each of seven section titles it inflates a row, wires the
 * row's select buttons, section check box and expandable category bar, and registers the row and
 * an adapter under a ReportSection key in static maps. The check box listener records each
 * section's selection in mapSelectSection and pushes select or unselect to that section's adapter.
 * It also moves the mediator's report type spinner between basic enhanced and advanced, depending
 * on whether chart, timeline or calendar is selected. drawSection must run first, because it sets
 * the activity, resets the flags and fills the maps that checked, setShowItem, updateCalendarView
 * and getReportData read; these maps are static and shared by every instance.
 */
package com.calrinor.mmp.component.sectiondrawer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.AccordionAnimation;
import com.calrinor.mmp.component.sectionadapter.AbstractReportSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.AbstractSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.CalendarViewSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.ChartsViewSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.ComponentType;
import com.calrinor.mmp.component.sectionadapter.PainDetailsSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.PatientProfileSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.TimelineViewSectionAdapter;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.ReportData;
import com.calrinor.mmp.report.view.ReportCreatorActivityMediator;
import com.calrinor.mmp.results.OverlayActivity;
import com.calrinor.mmp.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ReportDrawer {

	protected static final String TAG ="ReportDrawe";
	
	/**
	 * Keys for the static maps. initLayout ties each key to a title from getItems by comparing the
	 * title text, not by ordinal, so a title string and its branch must stay in step.
	 */
	public  enum ReportSection{
		FILTER_SUMMARY,
		PAIN_SUMMARY,
		PATIENT_PROFILE,
		CHART_VIEW,
		TIMELINE_VIEW,
		CALENDAR_VIEW,
		PAIN_DETAILS
	}
	
	/**
	 * These view fields hold the row currently being built in drawSection's loop and are
	 * overwritten on each pass. The listeners never read them: they find their views again through
	 * the clicked view's parents, so each row's listeners act on that row only.
	 */
	protected LinearLayout accordion_panel_ll;
	protected ImageView circle_iv;
	protected TextView accordion_sub_title_tv;
	protected CheckBox check_section;	
	protected LinearLayout modify_btn_ll;
	protected LinearLayout category_bar_ll;
	protected ImageView plusBtn_iv;
	protected Button select_all_btn;
	protected Button select_none_btn;
	protected Button modify_btn;
	protected LinearLayout select_btn_ll;
	protected Typeface FONT;
	protected TextView accordion_tv;
	protected ManageMyPainHelper appHelper;
	protected ListView accordion_panel_lv;
	protected LinearLayout row ;
	protected PainRecord newRecord ;
	protected boolean isFilter ;
	protected Mediator activityMediator; // must be the ReportCreatorActivityMediator
	
	private Activity activity;
	private LinearLayout accordion_layout;

	/**
	 * Row view per section, filled by initLayout and read by setShowItem; static, so a later
	 * drawSection replaces the rows of an earlier one.
	 */
	public static Map<ReportSection, View> mapViewSelection = new HashMap<ReportSection, View>();
	/**
	 * Adapter per section, filled by initLayout; read by the check box listener, checked,
	 * updateCalendarView and getReportData.
	 */
	public static Map<ReportSection, AbstractSectionAdapter> mapAdapter = new HashMap<ReportSection, AbstractSectionAdapter>();
	/**
	 * Whether each section's check box is ticked. drawSection sets all seven to false before any
	 * listener can unbox them, so every get in this class finds a non-null value once drawSection
	 * has run.
	 */
	public static Map<ReportSection, Boolean> mapSelectSection = new HashMap<ReportSection, Boolean>();
	
	/**
	 * Creates and adds one accordion row per title from getItems, pairing item i with analytics
	 * label i from getItemsGa, so both lists must be the same length and in the same order. Rows
	 * go into accordion_layout, or into the activity's accordion_ll view when that argument is
	 * null. activityMediator is later cast to ReportCreatorActivityMediator by the check box
	 * listener.
	 */
	public void drawSection(final Activity activity,
			LinearLayout accordion_layout, Mediator activityMediator) {
		this.activity = activity;
		this.accordion_layout = accordion_layout;
		this.activityMediator = activityMediator;
		appHelper = ManageMyPainHelper.getInstance();
		// Only FONT is loaded here; drawSectionHeaderText receives it but sets text, size and
		// colour only.
		FONT = Typeface.createFromAsset(activity.getAssets(),
				activity.getString(R.string.section_font_path));

		// Resets every section to unselected, which also clears the flags left by a previous
		// drawSection on the shared static map.
		mapSelectSection.put(ReportSection.FILTER_SUMMARY, false);
		mapSelectSection.put(ReportSection.PAIN_SUMMARY, false);
		mapSelectSection.put(ReportSection.PATIENT_PROFILE, false);
		mapSelectSection.put(ReportSection.CHART_VIEW, false);
		mapSelectSection.put(ReportSection.TIMELINE_VIEW, false);
		mapSelectSection.put(ReportSection.CALENDAR_VIEW, false);
		mapSelectSection.put(ReportSection.PAIN_DETAILS, false);
		
		LinearLayout accordion_ll;
		if (accordion_layout != null) {
			accordion_ll = accordion_layout;
		} else {
			accordion_ll = (LinearLayout) activity
					.findViewById(R.id.accordion_ll);
		}

		final List<String> accordionItemList = getItems();
		final List<String> gaItemList = getItemsGa();

		final List<View> categoryItemListViews = new ArrayList<View>();

		for (int i = 0; i < accordionItemList.size(); i++) {

			final String resource_text = accordionItemList.get(i);
			final String ga_text = gaItemList.get(i);
			
			row = (LinearLayout) activity.getLayoutInflater().inflate(
					R.layout.section_layout_report_list, accordion_ll, false);
			
			accordion_tv = (TextView) row.findViewById(R.id.accordion_tv);
			accordion_panel_lv = (ListView) row
					.findViewById(R.id.accordion_panel_lv);
			accordion_panel_ll = (LinearLayout) row
					.findViewById(R.id.accordion_panel_ll);
			select_btn_ll = (LinearLayout) row
					.findViewById(R.id.general_button_wide_ll);
			modify_btn_ll = (LinearLayout) row.findViewById(R.id.modify_btn_ll);
			category_bar_ll = (LinearLayout) row
					.findViewById(R.id.pain_record_section_background_white_ll);
			circle_iv = (ImageView) row.findViewById(R.id.circle_iv);
			plusBtn_iv = (ImageView) row.findViewById(R.id.plusBtn_iv);

			select_all_btn = (Button) row.findViewById(R.id.select_all_btn);
			select_none_btn = (Button) row.findViewById(R.id.select_none_btn);
			modify_btn = (Button) row.findViewById(R.id.modify_btn);
			accordion_sub_title_tv = (TextView) row
					.findViewById(R.id.accordion_sub_title_tv);
			check_section = (CheckBox) row.findViewById(R.id.check_box);
			// The closing divider line is shown on the final row only.
			if (i == accordionItemList.size() - 1) {
				row.findViewById(R.id.last_line)
						.setVisibility(View.VISIBLE);
			}
			accordion_panel_lv.setDividerHeight(0);

			// Select all checks the rows of this section's own list, found two parents up from the
			// button. Inside OverlayActivity the number checked is capped by the
			// max_number_overlays resource; elsewhere every row is checked.
			select_all_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ManageMyPainHelper.getInstance().sendClick(activity,
							activity.getString(R.string.ga_select_all) + ga_text);
					
					View parent = (View) v.getParent().getParent();
					ListView accordion_panel_lv = (ListView) parent
							.findViewById(R.id.accordion_panel_lv);

					int overlayLimit = 0;
					
					try {

						// If this throws, overlayLimit stays 0, so in overlay mode the cap check
						// fails and only the limit toast is shown.
						overlayLimit = appHelper.getResources().getInteger(
								R.integer.max_number_overlays);

						
					} catch (NumberFormatException nfe) {
						Log.e(TAG, "Could not parse " + nfe);
					}
					
					boolean isOverlay = false;
					
					if (activity instanceof OverlayActivity) {
						isOverlay = true;
					}

					setLimitCheckBoxStatesEnabled(isOverlay, accordion_panel_lv, overlayLimit);
				}
			});

			select_none_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ManageMyPainHelper.getInstance().sendClick(activity,
							activity.getString(R.string.ga_select_none) + ga_text);
					
					View parent = (View) v.getParent().getParent();

					ListView accordion_panel_lv = (ListView) parent
							.findViewById(R.id.accordion_panel_lv);

					setCheckBoxStates(accordion_panel_lv, false);
				}
			});

			// The row is two parents up from the check box, and its tag is the ReportSection set
			// by initLayout. Enum constants are singletons, so == on the tag is enough.
			// FILTER_SUMMARY and PAIN_SUMMARY only record the flag; the other five also fetch
			// their adapter so the list contents follow the section box.
			check_section.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					View view = (View) buttonView.getParent().getParent();
					AbstractReportSectionAdapter reportAdapter = null;
					
					if(view.getTag() == ReportSection.FILTER_SUMMARY){
						mapSelectSection.put(ReportSection.FILTER_SUMMARY, isChecked);
					} else if(view.getTag() == ReportSection.PAIN_SUMMARY){
						mapSelectSection.put(ReportSection.PAIN_SUMMARY, isChecked);
					} else if(view.getTag() == ReportSection.PATIENT_PROFILE){
						mapSelectSection.put(ReportSection.PATIENT_PROFILE, isChecked);
						// With only the patient profile among the advanced-capable sections, the
						// spinner is set to BASIC_ENHANCED; it is left alone if chart, timeline or
						// calendar is already selected.
						reportAdapter = (AbstractReportSectionAdapter) mapAdapter.get(ReportSection.PATIENT_PROFILE);
						// if PatientProfile is selected and no advanced item is selected, set the report type to basic enhanced
						if(isChecked 
								&& !mapSelectSection.get(ReportSection.CHART_VIEW)
								&& !mapSelectSection.get(ReportSection.TIMELINE_VIEW)
								&& !mapSelectSection.get(ReportSection.CALENDAR_VIEW)){
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.BASIC_ENHANCED));
						}
					} else if(view.getTag() == ReportSection.CHART_VIEW){
						mapSelectSection.put(ReportSection.CHART_VIEW, isChecked);
						// For chart, timeline and calendar alike, the mediator's spinner listener
						// is removed while the selection is set to ADVANCED and added back
						// afterwards. The second setSelection call passes false for animation.
						reportAdapter = (AbstractReportSectionAdapter) mapAdapter.get(ReportSection.CHART_VIEW);
						// if a chart is selected, set the report type to Advanced
						if(isChecked){
							((ReportCreatorActivityMediator)activityMediator).deleteSpinnerListener();
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.ADVANCED));
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.ADVANCED), false);
							((ReportCreatorActivityMediator)activityMediator).addSpinnerListener();
						}
					} else if(view.getTag() == ReportSection.TIMELINE_VIEW){
						mapSelectSection.put(ReportSection.TIMELINE_VIEW, isChecked);
						reportAdapter = (AbstractReportSectionAdapter) mapAdapter.get(ReportSection.TIMELINE_VIEW);
						// if TimeLineView (image) is selected, set the report type to Advanced
						if(isChecked){
							((ReportCreatorActivityMediator)activityMediator).deleteSpinnerListener();
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.ADVANCED));
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.ADVANCED), false);
							((ReportCreatorActivityMediator)activityMediator).addSpinnerListener();
						}
					} else if(view.getTag() == ReportSection.CALENDAR_VIEW){
						mapSelectSection.put(ReportSection.CALENDAR_VIEW, isChecked);
						reportAdapter = (AbstractReportSectionAdapter) mapAdapter.get(ReportSection.CALENDAR_VIEW);
						// if CalendarView (image) is selected, set the report type to Advanced
						if(isChecked){
							((ReportCreatorActivityMediator)activityMediator).deleteSpinnerListener();
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.ADVANCED));
							((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.ADVANCED), false);
							((ReportCreatorActivityMediator)activityMediator).addSpinnerListener();
						}
					} else if(view.getTag() == ReportSection.PAIN_DETAILS){
						mapSelectSection.put(ReportSection.PAIN_DETAILS, isChecked);
						reportAdapter = (AbstractReportSectionAdapter) mapAdapter.get(ReportSection.PAIN_DETAILS);
					}
					
					// Selecting or clearing the section box selects or clears its content through
					// the adapter, using the list's first child row; when the list has no laid-out
					// rows nothing is pushed. isCheckedFromList is read here only for the log
					// line, and it is always reset to false afterwards.
					if(reportAdapter != null) {
						boolean isFromList = reportAdapter.isCheckedFromList;
						ListView v = (ListView) view.findViewById(R.id.accordion_panel_lv);
						if(v.getChildCount() > 0){
							LinearLayout child = (LinearLayout) v.getChildAt(0);
							if(isChecked){
								System.out.println("isFromList1 "+isFromList);
								reportAdapter.selectAll(child);
							} else{
								reportAdapter.unselectAll(child);
							}
						}
						reportAdapter.isCheckedFromList = false;
					}
					// if no chart, timeline or calendar item is selected, force an Advanced report type back to BASIC_ENHANCED
					if(ReportCreatorActivityMediator.ReportType.toType(((ReportCreatorActivityMediator)activityMediator).spinner_report_type.getSelectedItemPosition()) == ReportCreatorActivityMediator.ReportType.ADVANCED
							&& !mapSelectSection.get(ReportSection.CHART_VIEW)
							&& !mapSelectSection.get(ReportSection.TIMELINE_VIEW)
							&& !mapSelectSection.get(ReportSection.CALENDAR_VIEW)){
						((ReportCreatorActivityMediator)activityMediator).spinner_report_type.setSelection(ReportCreatorActivityMediator.ReportType.toInt(ReportCreatorActivityMediator.ReportType.BASIC_ENHANCED));
					}
				}
			});

			// Each bar's tag is its own panel, which the click listener reads back. The shared
			// list gives every bar listener the bars in display order so it can collapse the
			// sections that follow it.
			categoryItemListViews.add(category_bar_ll);
			category_bar_ll.setTag(accordion_panel_ll);

			boolean isFilterSummaryItem = resource_text.equalsIgnoreCase(activity
					.getString(R.string.report_filter_summary));
			boolean isPainSummaryItem = resource_text.equalsIgnoreCase(activity
					.getString(R.string.report_pain_summary));

			// Filter summary and pain summary have no expandable panel: the plus icon is hidden
			// and no click listener is attached, so their bars do nothing when tapped.
			if (isFilterSummaryItem || isPainSummaryItem) {
				plusBtn_iv.setVisibility(View.GONE);
			} else {
				final LinearLayout accordion = accordion_ll;
				category_bar_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						ManageMyPainHelper.getInstance().sendClick(activity,
								activity.getString(R.string.ga_category_bar) + ga_text);
						
						LinearLayout accordion_panel_ll = (LinearLayout) view.getTag();
						
						int pos[] = new int[2];
						// offsetHeight is the screen y of the bottom edge of the fixed header (its
						// top y plus its height), passed to the show animation.
						View root = accordion.getRootView();
						View catRoot = (View) accordion_panel_ll.getParent();
						ListView accordion_panel_lv = (ListView) catRoot
								.findViewById(R.id.accordion_panel_lv);
						ImageView plusBtn_iv = (ImageView) catRoot
								.findViewById(R.id.plusBtn_iv);

						root.findViewById(R.id.fixed_header_ll).getLocationOnScreen(
								pos);

						int offsetHeight = pos[1]
								+ root.findViewById(R.id.fixed_header_ll)
										.getHeight();
						int defaultTime = activity.getResources().getInteger(
								R.integer.animation_speed);
						// Hide the tab
						if (accordion_panel_ll.getVisibility() == View.VISIBLE) {
							int height = accordion_panel_ll.getHeight();

							// Duration grows with the log of height / defaultTime, which is
							// integer division. For example, with defaultTime 200 and height 800:
							// 800/200 = 4, ln 4 ≈ 1.386, time = 300 + 277 = 577. When height is
							// below defaultTime the quotient is 0, log gives negative infinity,
							// the cast yields a negative int and the fallback below applies.
							int time = (int) (defaultTime * 1.5f + defaultTime
									* Math.log(height / defaultTime));

							if (time < 0) {
								time = (int) (defaultTime * 1.5f);
							}

							accordion_panel_ll
									.startAnimation(new AccordionAnimation.ScaleAnimToHide(time,
											accordion_panel_ll));

							plusBtn_iv
									.setBackgroundResource(R.drawable.pain_record_button_plus);

						} else {

							int height = accordion_panel_ll.getHeight();

							// A panel that has not been laid out yet, for example one still gone,
							// reports height 0, so its content is measured instead.
							if (height <= 0) {
								height = calculateHeight(resource_text,
										accordion_panel_ll, accordion_panel_lv);
							}

							boolean found = false;

							// collapse the expanded sections below the clicked one
							for (int j = 0; j < categoryItemListViews.size(); j++) {
								View category = categoryItemListViews.get(j);

								if (category == view) {
									found = true;
								} else {

									if (found) {
										if (((View) category.getTag())
												.getVisibility() == View.VISIBLE) {
											category.performClick();
										}
									}
								}
							}

							// Same log formula as hiding, but with a 2x base. For example,
							// defaultTime 200 and height 800 gives 400 + 277 = 677; if the
							// quotient is 0, it falls back to 400.
							int time = (int) (defaultTime * 2 + defaultTime
									* Math.log(height / defaultTime));

							if (time < 0) {
								time = defaultTime * 2;
							}

							accordion_panel_ll
									.startAnimation(new AccordionAnimation.ScaleAnimToShow(time,
											accordion_panel_ll, height - 2,
											offsetHeight));

							plusBtn_iv
									.setBackgroundResource(R.drawable.pain_record_button_minus);

						}

						appHelper.hideSoftKeyboard(activity, accordion);
						// Visibility is read after the animation has been started: a panel still
						// visible is treated as collapsing and gets the collapsed indicator,
						// otherwise the expanded one.
						if (accordion_panel_ll.getVisibility() == View.VISIBLE) {
							changeIndicationColor(
									(ImageView) catRoot
											.findViewById(R.id.circle_iv),
									resource_text, false, true);
						} else {
							changeIndicationColor(
									(ImageView) catRoot
											.findViewById(R.id.circle_iv),
									resource_text, true, true);
						}

					}
				});
			}

			// initLayout reads the row fields assigned above for this pass (buttons, header text,
			// circle, list, bar), so it must run after they are set and before the next pass
			// overwrites them.
			initLayout(newRecord, resource_text, isFilter,
					row, check_section);
			// Now add the inflated view to the accordion
			// container (Linearlayout)

			accordion_ll.addView(row, accordion_ll.getChildCount() == 0 ? 0
					: accordion_ll.getChildCount() - 1);
			changeIndicationColor(circle_iv, resource_text, false, true);
		}

	}

	/**
	 * Section titles in display order; the order must match getItemsGa, which is indexed by the
	 * same position.
	 */
	protected List<String> getItems() {
		return Arrays.asList(activity.getString(R.string.report_filter_summary),
				activity.getString(R.string.report_pain_summary),
				activity.getString(R.string.report_patient_profile),
				activity.getString(R.string.report_charts_view),
				activity.getString(R.string.report_timeline_view),
				activity.getString(R.string.report_calendar_view),
				activity.getString(R.string.report_pain_details));
	}

	/**
	 * Analytics labels appended to the click events, one per title in getItems at the same index.
	 */
	protected List<String> getItemsGa() {
		return Arrays.asList(
				activity.getString(R.string.ga_report_filter_summary),
				activity.getString(R.string.ga_report_pain_summary),
				activity.getString(R.string.ga_report_patient_profile),
				activity.getString(R.string.ga_report_charts_view),
				activity.getString(R.string.ga_report_timeline_view),
				activity.getString(R.string.ga_report_calendar_view),
				activity.getString(R.string.ga_report_pain_details));
	}

	/**
	 * Works only on the rows the ListView currently has as child views. In overlay mode, already
	 * checked rows count toward the limit, and unchecked rows are then checked top to bottom until
	 * the limit is reached. For example, limit 3 with one of five rows checked: the first two
	 * unchecked rows are checked and the loop stops. If the count is already at or above the
	 * limit, a toast reports it and nothing changes.
	 */
	private void setLimitCheckBoxStatesEnabled(boolean isOverlay, ListView listView, int limit) {

		int counter = 0;
		
		if (isOverlay) {
			
			// First count how many are checked
			
			for (int i = 0; i < listView.getChildCount(); i++) {

				LinearLayout field_main_row_ll = (LinearLayout) listView.getChildAt(i);
				CheckBox cb = (CheckBox) field_main_row_ll.findViewById(R.id.field_name_cb);
				
				if (cb.isChecked()) {
					counter++;
				}
			}

			if (counter < limit) {
			
				// Now check as much as we may
				
				for (int i = 0; i < listView.getChildCount(); i++) {
	
					LinearLayout field_main_row_ll = (LinearLayout) listView.getChildAt(i);
					CheckBox cb = (CheckBox) field_main_row_ll.findViewById(R.id.field_name_cb);
					
					if (!cb.isChecked()) {
						
						if (counter >= limit) {
							break;
						}
						
						cb.setChecked(true);
						counter++;
					}
				}
			} else {
				
				// The limit resource is passed both as the plural quantity and as the format
				// argument.
				Toast.makeText(activity,
						activity.getResources().getQuantityString
							(R.plurals.overlay_limit_passed, 
							activity.getResources().getInteger(R.integer.max_number_overlays),
							activity.getResources().getInteger(R.integer.max_number_overlays)), Toast.LENGTH_SHORT).show();
			}
		} else {
		
			for (int i = 0; i < listView.getChildCount(); i++) {
	
				LinearLayout field_main_row_ll = (LinearLayout) listView.getChildAt(i);
				CheckBox cb = (CheckBox) field_main_row_ll.findViewById(R.id.field_name_cb);
				
				if (!cb.isChecked()) {
					cb.setChecked(true);
				}
			}
		}
	}

	/**
	 * Shorthand with isInit false, so only the tag test in isChanged decides between selected and
	 * unselected.
	 */
	protected void changeIndicationColor(ImageView circle_iv, String resource_text, boolean isExpanded) {
		changeIndicationColor(circle_iv, resource_text, isExpanded, false);
	}
	
	/**
	 * Picks one of four indicator drawables from two choices: selected or unselected, and expanded
	 * or collapsed. With isInit, a true isChangedInit forces the selected drawable and returns.
	 * Otherwise the unselected drawable set here is overwritten by the isChanged test below.
	 * Because isChangedInit returns false in this class, both entry points end up deciding by
	 * isChanged.
	 */
	protected void changeIndicationColor(ImageView v, String resource_text, boolean isExpanded, boolean isInit){
		if (isInit) {
			if (isChangedInit()) {
				if (isExpanded) {
					v.setBackgroundResource(R.drawable.pain_record_indicator_selected_expanded);
				} else {
					v.setBackgroundResource(R.drawable.pain_record_indicator_selected_collapsed);
				}
				return;
			} else {
				if (isExpanded) {
					v.setBackgroundResource(R.drawable.pain_record_indicator_unselected_expanded);
				} else {
					v.setBackgroundResource(R.drawable.pain_record_indicator_unselected_collapsed);					
				}
			}			
		}
		
		if (isChanged(resource_text, v)) {
			if (isExpanded) {
				v.setBackgroundResource(R.drawable.pain_record_indicator_selected_expanded);
			} else {
				v.setBackgroundResource(R.drawable.pain_record_indicator_selected_collapsed);
			}
		} else {
			if (isExpanded) {
				v.setBackgroundResource(R.drawable.pain_record_indicator_unselected_expanded);
			} else {
				v.setBackgroundResource(R.drawable.pain_record_indicator_unselected_collapsed);					
			}		
		}

	}

	/**
	 * A section counts as selected when the circle view's tag, as a string, equals the helper's
	 * populated_section_tag property, ignoring case; an untagged circle is never selected.
	 */
	protected boolean isChanged(String resource_text, ImageView circle_iv) {
		return ((circle_iv.getTag() != null) 
				&& (circle_iv.getTag().toString().equalsIgnoreCase(appHelper.getProperty("populated_section_tag"))));
	}
	
	/**
	 * Hook for init-time selection; false in this class, so init never forces the selected
	 * drawable.
	 */
	protected boolean isChangedInit() {
		return false;
	}
	
	protected int calculateHeight(String resource_text, LinearLayout accordion_panel_ll, ListView accordion_panel_lv) {

		// This gives the measured height of the panel's content, used when the panel has no
		// laid-out height yet; it is measured at the width of its row, which it fills.
		accordion_panel_ll.measure(View.MeasureSpec.makeMeasureSpec(((View) accordion_panel_ll.getParent()).getWidth(),
				View.MeasureSpec.EXACTLY), 0);
		// The height spec of 0 is unspecified mode, so this is the content's full height and not a
		// height limited by the parent.
		return accordion_panel_ll.getMeasuredHeight();
	}
	
	/**
	 * Sets or clears the field_name_cb check box in every row the list currently has as a child
	 * view; each child must be a LinearLayout holding that box.
	 */
	protected void setCheckBoxStates(ListView listView, boolean check) {

		for (int i = 0; i < listView.getChildCount(); i++) {

			LinearLayout field_main_row_ll = (LinearLayout) listView
					.getChildAt(i);
			CheckBox cb = (CheckBox) field_main_row_ll
					.findViewById(R.id.field_name_cb);
			if (check) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}
	}
	
	/**
	 * Configures the current row by matching resource_text against each section title, ignoring
	 * case. The matching branch creates the section's adapter, stores the section check box as the
	 * adapter's parentCheckBox, tags the row with its ReportSection and registers the row and
	 * adapter in the static maps. A title that matches no branch is left unregistered.
	 */
	protected void initLayout(PainRecord newRecord,
			String resource_text, boolean isFilter, View row, CheckBox parent) {

		UIUtils.hideViews(modify_btn, select_all_btn,
				select_none_btn);
		drawSectionHeaderText(FONT, resource_text, accordion_tv);

		boolean isFilterSummaryItem = resource_text
				.equalsIgnoreCase(activity
						.getString(R.string.report_filter_summary));

		boolean isPainSummaryItem = resource_text.equalsIgnoreCase(activity
				.getString(R.string.report_pain_summary));

		boolean isPatientProfileItem = resource_text.equalsIgnoreCase(activity
				.getString(R.string.report_patient_profile));

		boolean isChartItem = resource_text.equalsIgnoreCase(activity
				.getString(R.string.report_charts_view));

		boolean isTimelineItem = resource_text.equalsIgnoreCase(activity
				.getString(R.string.report_timeline_view));
		
		boolean isCalendarItem = resource_text.equalsIgnoreCase(activity
				.getString(R.string.report_calendar_view));
		
		boolean isPainDetailsItem = resource_text.equalsIgnoreCase(activity
				.getString(R.string.report_pain_details));
		
		if (isFilterSummaryItem) {

			// The two summary sections get no-op adapters whose only use is carrying
			// parentCheckBox, so checked() works for them too.
			AbstractReportSectionAdapter sectionAdapter= new AbstractReportSectionAdapter() {

				@Override
				protected ComponentType getComponentType() {
					return null;
				}


				@Override
				public void unselectAll(LinearLayout accordion_ll) {
					
				}

				@Override
				public void selectAll(LinearLayout accordion_ll) {

				}
			};
			sectionAdapter.parentCheckBox= parent;
			
			mapAdapter.put(ReportSection.FILTER_SUMMARY, sectionAdapter);
			row.setTag(ReportSection.FILTER_SUMMARY);
			mapViewSelection.put(ReportSection.FILTER_SUMMARY, row);
 
			// The filter summary row is visible only while a filter is applied.
			setShowItem(ReportSection.FILTER_SUMMARY, appHelper.isFilterApplied());
		} else if (isPainSummaryItem) { 
			AbstractReportSectionAdapter sectionAdapter= new AbstractReportSectionAdapter() {

				@Override
				protected ComponentType getComponentType() {
					return null;
				}

				@Override
				public void unselectAll(LinearLayout accordion_ll) {
					
				}

				@Override
				public void selectAll(LinearLayout accordion_ll) {

				}
			};
			sectionAdapter.parentCheckBox= parent;
			mapAdapter.put(ReportSection.PAIN_SUMMARY, sectionAdapter);
			row.setTag(ReportSection.PAIN_SUMMARY);
			mapViewSelection.put(ReportSection.PAIN_SUMMARY, row);
		} else if (isPatientProfileItem) {

			// List-backed sections get their adapter from the factory, bound to the row's circle
			// indicator and panel views. Profile, chart, timeline and calendar bars are resized to
			// the two-line height, and their button containers are hidden; pain details keeps the
			// default bar height.
			AbstractSectionAdapter sectionAdapter = AbstractSectionAdapter
					.createAdapterByType(
							ComponentType.PatientProfile, 
							activity, circle_iv);
			accordion_panel_lv.setAdapter(sectionAdapter);

			sectionAdapter.accordion_panel_ll = accordion_panel_ll;
			sectionAdapter.accordion_panel_lv = accordion_panel_lv;

			((AbstractReportSectionAdapter)sectionAdapter).parentCheckBox= parent;
			category_bar_ll.getLayoutParams().height = (int) activity
					.getResources().getDimension(R.dimen.section_two_line_height);

			UIUtils.hideViews(select_btn_ll, modify_btn_ll);

			changeIndicationColor(circle_iv, resource_text, false);
			
			
			row.setTag(ReportSection.PATIENT_PROFILE);
			mapAdapter.put(ReportSection.PATIENT_PROFILE, sectionAdapter);
			mapViewSelection.put(ReportSection.PATIENT_PROFILE, row);
			
		} else if (isChartItem) {
			
			AbstractSectionAdapter sectionAdapter = AbstractSectionAdapter
					.createAdapterByType(ComponentType.ChartsView, activity, circle_iv);
			accordion_panel_lv.setAdapter(sectionAdapter);
			
			sectionAdapter.accordion_panel_ll = accordion_panel_ll;
			sectionAdapter.accordion_panel_lv = accordion_panel_lv;
			((AbstractReportSectionAdapter)sectionAdapter).parentCheckBox= parent;
			category_bar_ll.getLayoutParams().height = (int) activity
					.getResources().getDimension(R.dimen.section_two_line_height);

			UIUtils.hideViews(select_btn_ll, modify_btn_ll);

			changeIndicationColor(circle_iv, resource_text, false);
			
			row.setTag(ReportSection.CHART_VIEW);
			mapAdapter.put(ReportSection.CHART_VIEW, sectionAdapter);
			mapViewSelection.put(ReportSection.CHART_VIEW, row);
			
		} else if (isTimelineItem) {

			AbstractSectionAdapter sectionAdapter = AbstractSectionAdapter
					.createAdapterByType(ComponentType.TimelineView, activity, circle_iv);
			accordion_panel_lv.setAdapter(sectionAdapter);
			sectionAdapter.accordion_panel_ll = accordion_panel_ll;
			sectionAdapter.accordion_panel_lv = accordion_panel_lv;
			((AbstractReportSectionAdapter)sectionAdapter).parentCheckBox= parent;
			category_bar_ll.getLayoutParams().height = (int) activity
					.getResources().getDimension(R.dimen.section_two_line_height);

			UIUtils.hideViews(select_btn_ll, modify_btn_ll);

			changeIndicationColor(circle_iv, resource_text, false);
			

			row.setTag(ReportSection.TIMELINE_VIEW);
			mapAdapter.put(ReportSection.TIMELINE_VIEW, sectionAdapter);
			mapViewSelection.put(ReportSection.TIMELINE_VIEW, row);
			
		} else if (isCalendarItem) {

			AbstractSectionAdapter sectionAdapter = AbstractSectionAdapter
					.createAdapterByType(ComponentType.CalendarView, activity, circle_iv);
			accordion_panel_lv.setAdapter(sectionAdapter);
			sectionAdapter.accordion_panel_ll = accordion_panel_ll;
			sectionAdapter.accordion_panel_lv = accordion_panel_lv;
			((AbstractReportSectionAdapter)sectionAdapter).parentCheckBox= parent;
			category_bar_ll.getLayoutParams().height = (int) activity
					.getResources().getDimension(R.dimen.section_two_line_height);

			UIUtils.hideViews(select_btn_ll, modify_btn_ll);

			changeIndicationColor(circle_iv, resource_text, false);
			

			row.setTag(ReportSection.CALENDAR_VIEW);
			mapAdapter.put(ReportSection.CALENDAR_VIEW, sectionAdapter);
			mapViewSelection.put(ReportSection.CALENDAR_VIEW, row);
		} else if (isPainDetailsItem) {

			AbstractSectionAdapter sectionAdapter = AbstractSectionAdapter
					.createAdapterByType(ComponentType.PainDetails, activity, circle_iv);
			accordion_panel_lv.setAdapter(sectionAdapter);
			sectionAdapter.accordion_panel_ll = accordion_panel_ll;
			sectionAdapter.accordion_panel_lv = accordion_panel_lv;
			((AbstractReportSectionAdapter)sectionAdapter).parentCheckBox= parent;

			UIUtils.hideViews(select_btn_ll, modify_btn_ll);

			changeIndicationColor(circle_iv, resource_text, false);
			

			row.setTag(ReportSection.PAIN_DETAILS);
			mapAdapter.put(ReportSection.PAIN_DETAILS, sectionAdapter);
			mapViewSelection.put(ReportSection.PAIN_DETAILS, row);
		}
	}

	protected void drawSectionHeaderText(Typeface tf, String section_header,
			TextView accordion_tv) {

		accordion_tv.setText(section_header);
		
		// Size comes from an integer resource and the colour is fixed to dark gray; the typeface
		// argument is not applied.
		accordion_tv.setTextSize(appHelper.getResources().getInteger(R.integer.section_font_size));
		
		accordion_tv.setTextColor(Color.DKGRAY);
	}
	
	/**
	 * Re-initialises the calendar adapter's overlay text and refreshes its list. It does nothing
	 * before drawSection has registered a calendar adapter.
	 */
	public void updateCalendarView(){
		CalendarViewSectionAdapter adapter =(CalendarViewSectionAdapter) mapAdapter.get(ReportSection.CALENDAR_VIEW);
		if(adapter != null) {
			adapter.initOverlayText(adapter.getActivity());
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Ticking the section check box programmatically fires its listener, so flags, adapter content
	 * and spinner update as on a user tap. drawSection must already have registered an adapter for
	 * reportType.
	 */
	public void checked(ReportSection reportType, boolean isChecked){
		AbstractReportSectionAdapter adapter = (AbstractReportSectionAdapter) mapAdapter.get(reportType);
		adapter.parentCheckBox.setChecked(isChecked);
	}
	
	/**
	 * Shows or hides a registered row; the row stays in the layout and keeps its selection flag.
	 */
	public void setShowItem(ReportSection typeSection, boolean isShow) {
		if (isShow) {
			mapViewSelection.get(typeSection).setVisibility(View.VISIBLE);
		} else {
			mapViewSelection.get(typeSection).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Snapshot of the shared selection state. The filter flags are set only while a filter is
	 * applied and otherwise keep ReportData's defaults. Each selection flag comes from
	 * mapSelectSection. Profile, chart, timeline and pain details also contribute their adapter's
	 * JSON when the registered adapter has the expected type; calendar contributes its flag only.
	 */
	public ReportData getReportData(){
		ReportData reportData = new ReportData();
		if(ManageMyPainHelper.getInstance().isFilterApplied()){
			reportData.setFilter(ManageMyPainHelper.getInstance().isFilterApplied());
		}
		
		if(ManageMyPainHelper.getInstance().isFilterApplied()){
			reportData.setFilterSummary(mapSelectSection.get(ReportSection.FILTER_SUMMARY));
		}
		
		reportData.setPainSummary(mapSelectSection.get(ReportSection.PAIN_SUMMARY));
		reportData.setPatientProfile(mapSelectSection.get(ReportSection.PATIENT_PROFILE));
		reportData.setChart(mapSelectSection.get(ReportSection.CHART_VIEW));
		reportData.setTimeline(mapSelectSection.get(ReportSection.TIMELINE_VIEW));
		reportData.setCalendar(mapSelectSection.get(ReportSection.CALENDAR_VIEW));
		reportData.setPainDetails(mapSelectSection.get(ReportSection.PAIN_DETAILS));
		
		if(mapAdapter.get(ReportSection.PATIENT_PROFILE) instanceof PatientProfileSectionAdapter){
			reportData.setPatient_profile(((PatientProfileSectionAdapter)mapAdapter.get(ReportSection.PATIENT_PROFILE)).toJson());
		}
		
		if(mapAdapter.get(ReportSection.CHART_VIEW) instanceof ChartsViewSectionAdapter){
			reportData.setChart(((ChartsViewSectionAdapter)mapAdapter.get(ReportSection.CHART_VIEW)).toJson());
		}
		
		if(mapAdapter.get(ReportSection.TIMELINE_VIEW) instanceof TimelineViewSectionAdapter){
			reportData.setTimeline(((TimelineViewSectionAdapter)mapAdapter.get(ReportSection.TIMELINE_VIEW)).toJson());
		}
		
		
		if(mapAdapter.get(ReportSection.PAIN_DETAILS) instanceof PainDetailsSectionAdapter){
			reportData.setPain_details(((PainDetailsSectionAdapter)mapAdapter.get(ReportSection.PAIN_DETAILS)).toJson());
		}
		return reportData;
	}
}
