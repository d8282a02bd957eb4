/*
 * Base of the report sections; subclasses implement selectAll and unselectAll over the checkboxes
 * in the section's accordion layout.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * A report section: its row's checkbox (parentCheckBox) selects it for the report, and selecting
 * or unselecting the section selects or unselects all its parts.
 */
public abstract class AbstractReportSectionAdapter extends AbstractSectionAdapter {

	public CheckBox parentCheckBox;
	/** Set while a part's checkbox drives parentCheckBox, so the section's parts stay as picked. */
	public boolean isCheckedFromList;

	public AbstractReportSectionAdapter() {
	}

	public abstract void selectAll(LinearLayout accordion_ll);

	public abstract void unselectAll(LinearLayout accordion_ll);

	/** Sections without a form of their own show the view they are given. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// parent is kept for the subclasses; the returned view is the convertView passed in, which
		// may be null.
		this.parent = parent;
		return convertView;
	}
}
