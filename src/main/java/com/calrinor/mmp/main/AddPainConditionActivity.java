/*
 * Runs an autocomplete field over the pain_conditions string array plus two date pickers, and
 * writes a new PainCondition into ProfileOptionsProxy.tempProfile. When editing, the old
 * condition's name and dates prefill the screen. On save the old condition is removed before the
 * new one is added. The anonymous AutoCompleteClassAbstract does the search and the pick, and
 * onDestroy cancels any search still running.
 */
package com.calrinor.mmp.main;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.util.GeneralUtils;
import com.norretix.mmplibrary.data.entity.PlainDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adds a pain condition to the profile being edited, picked from the list of known conditions, with
 * when its symptoms began and when it was diagnosed; with action 1 it edits the condition given as
 * pain. The profile's condition list is changed in place (the list the modify-list screen shows in
 * medication mode, extra fromMedication).
 */
public class AddPainConditionActivity extends Activity {

	/** Set once the screen is gone, so a late search result is dropped. */
	public boolean isFinished;

	/**
	 * Null when adding a condition.
	 */
	private PainCondition edited;
	/**
	 * Null until picked or copied from the edited condition; a year of 0 also counts as unset.
	 */
	private PlainDate firstSymptom, diagnosis;
	private AutoCompleteTextView condition_et;
	private AutoCompleteClassAbstract helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_layout_add_pain_condition);
		// The pain extra is read only when the action is EDIT_NEW_CONDITION_ID; any other action,
		// or none, means adding.
		edited = getIntent().getIntExtra(AutoCompleteClassAbstract.INTENT_ACTION, 0) == AutoCompleteClassAbstract.EDIT_NEW_CONDITION_ID
				? (PainCondition) getIntent().getSerializableExtra("pain") : null;
		condition_et = (AutoCompleteTextView) findViewById(R.id.editPainCondition);
		Button save_btn = (Button) findViewById(R.id.save_btn);
		helper = new AutoCompleteClassAbstract() {
			@Override
			protected ArrayList<String> getConnectedStrings(String str) {
				// No connected strings are offered for conditions.
				return null;
			}

			@Override
			protected List<String> backgroundTask(String text) {
				List<String> found = new ArrayList<String>();
				for (String condition : getResources().getStringArray(R.array.pain_conditions)) {
					// Case-insensitive substring match in the default locale: typing "bar" finds
					// an entry "Foo Bar".
					if (condition.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))
						found.add(condition);
				}
				return found;
			}

			@Override
			protected String getName() {
				return edited.getCondition();
			}

			@Override
			protected String getAutocompleteMessage() {
				return getString(R.string.autocomplete_message_condition);
			}

			@Override
			protected View.OnClickListener getAutocompleteMsgClickListener(String str) {
				return null;
			}

			@Override
			protected void clickOnItem(String name) {
				// A pick marks the field as chosen, writes the name and empties the suggestions so
				// they do not pop up again.
				isChoosed = true;
				editTextOther.setText(name);
				editTextOther.dismissDropDown();
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
		};
		helper.initVariables(this, (TextView) findViewById(R.id.textLoading), save_btn);
		helper.initAdapter(condition_et, null);
		if (edited != null) {
			((TextView) findViewById(R.id.add_pain_condition_popup_header_tv)).setText(R.string.edit_pain_condition_header);
			condition_et.setText(edited.getCondition());
			firstSymptom = edited.getFirstSymptom();
			diagnosis = edited.getDiagnosis();
		}
		// Save starts enabled only when editing; the helper was handed the button in
		// initVariables.
		save_btn.setEnabled(edited != null);
		showDates();
		findViewById(R.id.first_symptom_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(true);
			}
		});
		findViewById(R.id.diagnosed_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(false);
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(AddPainConditionActivity.this, getString(R.string.ga_cancel));
				finish();
			}
		});
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(AddPainConditionActivity.this, getString(R.string.ga_save));
				save();
			}
		});
	}

	private void pickDate(final boolean isFirstSymptom) {
		PlainDate date = isFirstSymptom ? firstSymptom : diagnosis;
		Calendar c = Calendar.getInstance();
		// An unset date, or one with year 0, opens the picker on today.
		if (date != null && date.year > 0)
			c.set(date.year, date.month, date.day);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				if (isFirstSymptom)
					firstSymptom = new PlainDate(year, month, day);
				else
					diagnosis = new PlainDate(year, month, day);
				showDates();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showDates() {
		((TextView) findViewById(R.id.first_symptom_tv)).setText(format(firstSymptom));
		((TextView) findViewById(R.id.diagnosed_tv)).setText(format(diagnosis));
	}

	private static String format(PlainDate date) {
		// A missing date or year 0 shows as blank.
		return date == null || date.year == 0 ? "" : GeneralUtils.getEngFormatDate(date.year, date.month, date.day);
	}

	/**
	 * Puts the condition into the profile being edited, in place of the edited one; it keeps that
	 * one's shown flag.
	 */
	private void save() {
		// Loads the account's profile when the screen was opened without one being edited.
		if (ProfileOptionsProxy.tempProfile == null)
			ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(this);
		PainCondition condition = new PainCondition();
		// The condition's name is the typed text, trimmed.
		condition.setCondition(condition_et.getText().toString().trim());
		condition.setFirstSymptom(firstSymptom);
		condition.setDiagnosis(diagnosis);
		if (edited != null) {
			// The replacement keeps the edited condition's shown flag, so a hidden condition stays
			// hidden after editing.
			condition.setShow(edited.getShow());
			ProfileOptionsProxy.tempProfile.getPainConditions().remove(edited);
		}
		ProfileOptionsProxy.tempProfile.addPainCondition(condition);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		isFinished = true;
		// Stops a search still running so its result does not reach a destroyed screen.
		helper.cancelAsync();
		super.onDestroy();
	}
}
