/*
 * Keeps one chosen flag per part in the chosen array, which the check boxes built in getView and
 * toJson both use. A subclass passes the labels and keys arrays, which must be the same length:
 * boxes are sized by labels, while chosen and toJson are sized by keys. The listener writes each
 * box's change into chosen and then sets the section's parentCheckBox. selectAll and unselectAll
 * tick every box, and each tick goes through that same listener.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.json.JSONArray;

/**
 * A report section made of parts picked with a check box each (the patient profile's parts, the
 * charts, the timelines). As in PainDetailsSectionAdapter, every part starts chosen, the boxes
 * take the section's state when first shown, picking a part selects the section and dropping the
 * last part unselects it, and toJson lists the server keys of the chosen parts (of all parts while
 * the section is selected and not yet shown).
 */
public abstract class ReportPartsSectionAdapter extends AbstractReportSectionAdapter {

	private final int[] labels;
	private final String[] keys;
	private final boolean[] chosen;
	private CheckBox[] boxes;

	protected ReportPartsSectionAdapter(int[] labels, String[] keys) {
		this.labels = labels;
		this.keys = keys;
		// All parts start chosen, so a section that was never touched reports every key.
		chosen = new boolean[keys.length];
		java.util.Arrays.fill(chosen, true);
	}

	CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The box's tag is its index, set in getView, and it links the box to chosen and keys.
			chosen[(Integer) buttonView.getTag()] = isChecked;
			// Ticking a part always checks the section, while unticking one unchecks it only when
			// no chosen part is left. Example with three parts all chosen: unticking one leaves
			// two keys, so the section stays checked; unticking the third leaves zero, so it is
			// unchecked.
			if (isChecked || toJson().length() == 0) {
				// The flag is set before setChecked, so it is already true when the parent box's
				// listener runs, since that listener runs synchronously.
				isCheckedFromList = true;
				parentCheckBox.setChecked(isChecked);
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.parent = parent;
		// The cached view is returned on later calls, so the boxes and their state survive
		// scrolling.
		if (viewHolder != null)
			return viewHolder;
		LinearLayout parts = new LinearLayout(getActivity());
		parts.setOrientation(LinearLayout.VERTICAL);
		parts.setPadding(24, 8, 24, 8);
		boxes = new CheckBox[labels.length];
		for (int i = 0; i < labels.length; i++) {
			boxes[i] = new CheckBox(getActivity());
			boxes[i].setText(labels[i]);
			// The box takes the section's state before its listener is attached, so this
			// setChecked does not change chosen.
			boxes[i].setChecked(parentCheckBox.isChecked());
			boxes[i].setTag(i);
			boxes[i].setOnCheckedChangeListener(listener);
			parts.addView(boxes[i]);
		}
		viewHolder = parts;
		return viewHolder;
	}

	@Override
	public void selectAll(LinearLayout accordion_ll) {
		// Both loops need getView to have run first, because boxes is null until then. Each
		// setChecked fires the listener, which updates chosen and the parent box.
		for (CheckBox box : boxes)
			box.setChecked(true);
	}

	@Override
	public void unselectAll(LinearLayout accordion_ll) {
		for (CheckBox box : boxes)
			box.setChecked(false);
	}

	public JSONArray toJson() {
		JSONArray array = new JSONArray();
		for (int i = 0; i < keys.length; i++) {
			// Before the boxes exist, the section's check box stands for every part: checked gives
			// all keys and unchecked gives none. After that, only the chosen parts are listed, in
			// index order.
			if (boxes != null ? chosen[i] : parentCheckBox.isChecked())
				array.put(keys[i]);
		}
		return array;
	}
}
