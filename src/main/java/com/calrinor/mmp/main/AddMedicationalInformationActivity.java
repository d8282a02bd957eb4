/*
 * Builds the screen as a column of accordion rows: two section adapters created by type, and a
 * conditions list filled here. The medication from the intent is the shared state. Sections read
 * and replace it through getMedication/setMedication, and they use the autocomplete text.
 * showConditions rebuilds the medication's condition list each time it runs, on create and on
 * return from the modify-list screen. While that screen is open, the helper's currentField is
 * switched to the pain conditions label, and it is put back on return.
 */
package com.calrinor.mmp.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.fieldlist.AddMedicationListAdapter;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListAdapter;
import com.calrinor.mmp.component.adapter.fieldlist.FieldListBuilder;
import com.calrinor.mmp.component.sectionadapter.AbstractSectionAdapter;
import com.calrinor.mmp.component.sectionadapter.ComponentType;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.settings.ProfileOptionsProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The add/edit medication screen of the profile (extra extra_medication: the medication to edit):
 * its name (MedicationDescriptionSectionAdapter), how it is taken (MedicationInstructions...) and
 * the profile's pain conditions it treats, whose list the Modify button edits (the modify-list
 * screen in medication mode). Save puts it into the profile being edited, to be stored with it.
 */
public class AddMedicationalInformationActivity extends Activity {

	/** Request code of the modify-list screen (pain conditions). */
	private static final int MODIFY_CONDITIONS_REQUEST = 2;

	/** Set once the screen is gone, so a late search result is dropped. */
	public boolean isFinished;

	/** Whether an existing medication is edited. */
	public boolean isEdit;

	/**
	 * Null for a new medication until something calls setMedication. save refuses it while it is
	 * null or has no generic name.
	 */
	private Medication medication;
	/**
	 * Starts empty rather than null, so readers need no null check.
	 */
	private String autoText = "";
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private ManageMyPainHelper appHelper;
	private ListView conditions_lv;
	/**
	 * The helper's currentField as it was before the modify-list screen opened; onActivityResult
	 * puts it back.
	 */
	private String field;

	public Medication getMedication() {
		return medication;
	}

	public void setMedication(Medication medication) {
		this.medication = medication;
	}

	/** The text typed in the name search. */
	public String getAutocompleteText() {
		return autoText;
	}

	public void setAutoText(String autoText) {
		this.autoText = autoText;
	}

	/** A receiver a section registered on this screen; it is unregistered with the screen. */
	public void addReceiver(BroadcastReceiver receiver) {
		receivers.add(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_add_medication);
		setTitle(R.string.medication_screen_header);
		appHelper = (ManageMyPainHelper) getApplication();
		medication = (Medication) getIntent().getSerializableExtra("extra_medication");
		// Decided once from the extra. A medication set later through setMedication is still saved
		// as an addition.
		isEdit = medication != null;
		// Keeps the name from before editing. It is only filled when empty, so a medication that
		// already carries an old name keeps it.
		if (isEdit && medication.oldName == null)
			medication.oldName = medication.getDisplayName();
		LinearLayout accordion_ll = (LinearLayout) findViewById(R.id.accordion_ll);
		addSection(accordion_ll, R.string.medication_section_description, ComponentType.MedicationDescription);
		addSection(accordion_ll, R.string.medication_section_instructions, ComponentType.MedicationInstructions);
		// The conditions row gets a plain list and a visible Modify button instead of a section
		// adapter.
		View row = addRow(accordion_ll, R.string.medication_section_conditions);
		conditions_lv = (ListView) row.findViewById(R.id.accordion_panel_lv);
		View modify_btn = row.findViewById(R.id.modify_btn);
		modify_btn.setVisibility(View.VISIBLE);
		modify_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appHelper.sendClick(AddMedicationalInformationActivity.this, getString(R.string.ga_modify_list) + "conditions");
				// Saved here and restored in onActivityResult, because the modify-list screen
				// works on whatever currentField names.
				field = appHelper.currentField;
				appHelper.currentField = getString(R.string.pain_conditions_label);
				startActivityForResult(new Intent(AddMedicationalInformationActivity.this, ModifyListActivity.class)
						.putExtra("medication", medication), MODIFY_CONDITIONS_REQUEST);
			}
		});
		showConditions();
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appHelper.sendClick(AddMedicationalInformationActivity.this, getString(R.string.ga_cancel));
				finish();
			}
		});
		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appHelper.sendClick(AddMedicationalInformationActivity.this, getString(R.string.ga_medications_save));
				save();
			}
		});
	}

	private View addRow(LinearLayout accordion_ll, int title) {
		// Inflated against the parent for its layout params but not attached; addView attaches it
		// below.
		View row = getLayoutInflater().inflate(R.layout.section_layout_record_list, accordion_ll, false);
		((TextView) row.findViewById(R.id.accordion_tv)).setText(title);
		// Panels are always open, and the row's plus button is hidden.
		row.findViewById(R.id.accordion_panel_ll).setVisibility(View.VISIBLE);
		row.findViewById(R.id.plusBtn_iv).setVisibility(View.GONE);
		accordion_ll.addView(row);
		return row;
	}

	private void addSection(LinearLayout accordion_ll, int title, ComponentType type) {
		View row = addRow(accordion_ll, title);
		// The row's circle image goes to the adapter as its indicator, and changeIndicationColor
		// gives it its first colour.
		AbstractSectionAdapter section = AbstractSectionAdapter.createAdapterByType(type, this, (ImageView) row.findViewById(R.id.circle_iv));
		section.accordion_panel_ll = (LinearLayout) row.findViewById(R.id.accordion_panel_ll);
		section.accordion_panel_lv = (ListView) row.findViewById(R.id.accordion_panel_lv);
		// The section is itself the adapter of its own panel list.
		section.accordion_panel_lv.setAdapter(section);
		section.changeIndicationColor();
	}

	/**
	 * Lists the profile's shown pain conditions, ticked when the medication treats them; the
	 * medication keeps one copy of each, which the list ticks.
	 */
	private void showConditions() {
		ArrayList<PainCondition> conditions = new ArrayList<PainCondition>();
		// Reads ProfileOptionsProxy.tempProfile, which must be set before this screen runs.
		for (PainCondition condition : ProfileOptionsProxy.tempProfile.getPainConditions()) {
			// Hidden conditions are skipped, and since the medication's list is replaced below,
			// any tick on a hidden one is dropped.
			if (!condition.getShow())
				continue;
			PainCondition own = new PainCondition();
			own.setCondition(condition.getCondition());
			for (PainCondition treated : medication.getPainConditions()) {
				// A copy is ticked when any treated entry for the same condition is ticked.
				// Example: profile A shown, B hidden, C shown; the medication treats A ticked and
				// B ticked. The new list is A ticked, C unticked.
				if (treated.samePainCondition(own.getCondition()) && treated.getData(null) > 0)
					own.setData(null, own);
			}
			conditions.add(own);
		}
		medication.setPainConditions(conditions);
		FieldListAdapter adapter = FieldListBuilder.create(AddMedicationListAdapter.class, this).build();
		adapter.setDataSource(conditions);
		conditions_lv.setAdapter(adapter);
		// The list is given a fixed height of rows × field_row_height so every row shows without
		// the list scrolling. For example, 3 conditions at 48px make 144px.
		conditions_lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (conditions.size() * getResources().getDimension(R.dimen.field_row_height))));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilt whatever the result code, because the pain condition screens change the
		// profile's condition list in place.
		if (requestCode == MODIFY_CONDITIONS_REQUEST) {
			appHelper.currentField = field;
			showConditions();
		}
	}

	/**
	 * A medication found by the name search goes into the profile being edited, as added or as
	 * edited.
	 */
	private void save() {
		if (medication == null || medication.getGenericName() == null) {
			Toast.makeText(this, R.string.please_select_a_value_from_the_list, Toast.LENGTH_SHORT).show();
			return;
		}
		// Tells the profile whether to add the medication or replace an existing one.
		medication.pendingChange = isEdit ? Medication.PENDING_EDIT : Medication.PENDING_ADD;
		// Only the profile being edited changes here; the medication is stored when that profile
		// is.
		ProfileOptionsProxy.tempProfile.addorEditMedication(medication);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		isFinished = true;
		// Every added receiver must still be registered on this activity, or unregisterReceiver
		// throws.
		for (BroadcastReceiver receiver : receivers)
			unregisterReceiver(receiver);
		super.onDestroy();
	}
}
