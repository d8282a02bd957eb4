/*
 * Reuses ReportDrawer's accordion to build OverlayActivity's picker. getItems supplies six field
 * titles as the rows, and initLayout fills each row with that field's stored items, using the
 * overlay's own copies where it holds them. The overlay passed to the constructor becomes
 * newRecord, which the lists are bound to. drawSection copies mapSelectSection before the
 * inherited drawing and puts those entries back afterwards.
 */
package com.calrinor.mmp.component.sectiondrawer;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calrinor.mmp.R;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListAdapter;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListBuilder;
import com.calrinor.mmp.component.adapter.fieldlist.MedicationListAdapter;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.MainFacade;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * ReportDrawer in overlay mode (drawn on OverlayActivity): a row per item list whose items are
 * ticked into the overlay record, at most max_number_overlays items in all; a row's Select all
 * ticks up to that limit. The report's section choices are kept, since the report screen may be
 * the one that opened the overlay screen.
 */
public class OverlayDrawer extends ReportDrawer {

	/**
	 * TITLES and FIELDS are parallel: index i gives a row's title and its field's property name.
	 * Both follow the order of the held tables built in initLayout.
	 */
	private static final int[] TITLES = { R.string.record_section_location, R.string.record_section_character,
			R.string.record_section_symptom, R.string.record_section_aggravating, R.string.record_section_alleviating,
			R.string.record_section_environment };
	private static final String[] FIELDS = { "location", "character", "symptom", "aggravating_factor", "alleviating_factor",
			"environment" };

	/**
	 * This is set in drawSection before the inherited drawing runs, because getItems and
	 * initLayout need it during that call.
	 */
	private Activity activity;

	public OverlayDrawer(PainRecord overlay) {
		newRecord = overlay;
	}

	@Override
	public void drawSection(Activity activity, LinearLayout accordion_layout, Mediator activityMediator) {
		this.activity = activity;
		// This is a copy rather than a reference, so changes made while drawing do not reach it.
		// putAll then restores every entry that existed before, while keys added only by the
		// drawing stay.
		Map<ReportSection, Boolean> reportSelection = new HashMap<ReportSection, Boolean>(mapSelectSection);
		super.drawSection(activity, accordion_layout, activityMediator);
		mapSelectSection.putAll(reportSelection);
	}

	@Override
	protected List<String> getItems() {
		List<String> items = new ArrayList<String>();
		for (int title : TITLES)
			items.add(activity.getString(title));
		return items;
	}

	@Override
	protected List<String> getItemsGa() {
		// The analytics labels are the same translated titles.
		return getItems();
	}

	/**
	 * Fills the row's list with the field's items (the overlay's own copy of those it holds).
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void initLayout(PainRecord newRecord, String resource_text, boolean isFilter, View row, CheckBox parent) {
		// Overlay rows hide the parent check box and the modify buttons that report rows have.
		UIUtils.hideViews(parent, modify_btn_ll);
		drawSectionHeaderText(FONT, resource_text, accordion_tv);
		// The row is found from its title text: indexOf maps it back to an index into FIELDS and
		// held, so the six titles must be distinct.
		String field = FIELDS[getItems().indexOf(resource_text)];
		// Fields ending in "factor" (aggravating and alleviating) use MedicationListAdapter. The
		// max_number_overlays resource sets the limit given to every row's adapter.
		FieldListAdapter adapter = FieldListBuilder.create(field.endsWith("factor") ? MedicationListAdapter.class : FieldListAdapter.class, activity)
				.setRecord(newRecord).setLimit(activity.getResources().getInteger(R.integer.max_number_overlays))
				.setAlleviatingFactor(field.equals("alleviating_factor")).build();
		adapter.isOverlay = true;
		adapter.circle_iv = circle_iv;
		adapter.accordion_panel_ll = accordion_panel_ll;
		adapter.accordion_panel_lv = accordion_panel_lv;
		// The tables are in FIELDS order, so the same index picks the field's held table.
		Hashtable<Integer, ?>[] held = new Hashtable[] { newRecord.locationList, newRecord.characterList, newRecord.symptomList,
				newRecord.aggravatingFactorList, newRecord.alleviatingFactorList, newRecord.environmentList };
		PainManagementProxy proxy = (PainManagementProxy) MainFacade.getInst("main_module").retrieveProxy(PainManagementProxy.class.getName());
		List items = new ArrayList();
		// Every stored item of the field is listed. Where the overlay holds an item with the same
		// getId, that object takes the stored one's place, so the list works on the overlay's own
		// object.
		for (Object item : proxy.getObjectList(appHelper.getCurrentClassObject(appHelper.getProperty(field)))) {
			Object own = held[getItems().indexOf(resource_text)].get(((IBaseDataAware) item).getId());
			items.add(own != null ? own : item);
		}
		adapter.setDataSource(items);
		accordion_panel_lv.setAdapter(adapter);
		// The height is the item count plus one spare row, times the row height, so five items
		// give six rows.
		accordion_panel_lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) ((adapter.getCount() + 1) * activity.getResources().getDimension(R.dimen.field_row_height))));
	}
}
