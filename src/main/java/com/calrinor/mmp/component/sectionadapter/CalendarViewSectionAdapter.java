/*
 * Builds the report's calendar section as one cached view holding an overlay label and a button.
 * initOverlayText joins the display names of every item in the overlay record's six lists into the
 * label. It loads the stored overlay into the shared ManageMyPainHelper.calendarRecord only while
 * that is still null. getView inflates the view once into viewHolder and returns it on every later
 * call, so a later initOverlayText call rewrites the label in place.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.results.OverlayActivity;
import com.calrinor.mmp.util.LangMap;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * The report's calendar section: it names the items the calendar marks (appHelper.calendarRecord,
 * the stored overlay until another is set) and opens OverlayActivity (request 0) to pick them; the
 * report screen calls initOverlayText again when that screen closes. It has no parts of its own.
 */
public class CalendarViewSectionAdapter extends AbstractReportSectionAdapter {

	private String overlayText;

	@Override
	protected ComponentType getComponentType() {
		return ComponentType.CalendarView;
	}

	@SuppressWarnings("unchecked")
	public void initOverlayText(Activity activity) {
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		// Only a null calendarRecord triggers a load, so an overlay picked earlier stays in place
		// until something replaces it.
		if (appHelper.calendarRecord == null)
			appHelper.calendarRecord = ((PainManagementProxy) MainFacade.getInst("main_module")
					.retrieveProxy(PainManagementProxy.class.getName())).getOverlay();
		PainRecord overlay = appHelper.calendarRecord;
		StringBuilder names = new StringBuilder();
		// The six lists are walked in a fixed order (location, character, symptom, aggravating,
		// alleviating, environment), so names come grouped by field. Within one list they follow
		// the Hashtable's iteration order.
		for (Hashtable<Integer, ? extends IBaseDataAware> list : Arrays.asList(overlay.locationList, overlay.characterList,
				overlay.symptomList, overlay.aggravatingFactorList, overlay.alleviatingFactorList, overlay.environmentList)) {
			for (IBaseDataAware item : list.values())
				names.append(names.length() > 0 ? ", " : "").append(LangMap.getMap(item.getName()));
		}
		// An empty join picks the no-overlays label; otherwise the joined names fill the overlays
		// label.
		overlayText = names.length() > 0 ? activity.getString(R.string.report_calendar_overlays_label, names)
				: activity.getString(R.string.report_calendar_no_overlays_label);
		// Before the first getView there is no view, so the text is only stored and is applied
		// when the view is built.
		if (viewHolder != null)
			((TextView) viewHolder.findViewById(R.id.calendar_overlay_tv)).setText(overlayText);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.parent = parent;
		// The cached view is returned whatever the position or convertView, so the section is
		// built only once.
		if (viewHolder != null)
			return viewHolder;
		viewHolder = getActivity().getLayoutInflater().inflate(R.layout.section_layout_calendar_view, parent, false);
		// The label is computed here if initOverlayText has not run yet.
		if (overlayText == null)
			initOverlayText(getActivity());
		((TextView) viewHolder.findViewById(R.id.calendar_overlay_tv)).setText(overlayText);
		viewHolder.findViewById(R.id.calendar_overlay_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAppHelper().sendClick(getActivity(), getActivity().getString(R.string.ga_report_calendar_overlays));
				getActivity().startActivityForResult(new Intent(getActivity(), OverlayActivity.class), 0);
			}
		});
		return viewHolder;
	}

	/**
	 * With no parts to tick, selecting or unselecting all changes nothing.
	 */
	@Override
	public void selectAll(LinearLayout accordion_ll) {
	}

	@Override
	public void unselectAll(LinearLayout accordion_ll) {
	}
}
