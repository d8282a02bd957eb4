/*
 * Collects one dosage entry in a popup-style screen and broadcasts it as a Dosage on the
 * "action_dosage" intent: an amount, an optional time of day, and a daily, weekly or monthly
 * schedule. When the launching intent carries an EDITED_EXTRA position, the screen is prefilled
 * from the Dosage in DOSAGE_EXTRA, and that position is sent back with the broadcast. The "dosage"
 * int extra selects the unit label from DosageTypes. The period radio buttons show or hide the
 * weekday checkboxes and the day-of-month spinner. createDosage then picks the frequency from
 * those visibilities, not from the radio states, while the checkbox listeners keep checkedDays and
 * the checked counter in step.
 */
package com.calrinor.mmp.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MySpinnerAdapter;
import com.calrinor.mmp.main.entity.Dosage;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.util.DosageTypes;
import com.calrinor.mmp.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddDosageActivity extends Activity {

	public static final String DOSAGE_EXTRA = "dosage_extra";
	public static final String EDITED_EXTRA = "edited";
	LinearLayout dayofMonthLayout;
	Spinner spinnerMonth;
	ArrayAdapter monthAdapter;
	CheckBox[] checkBoxes;
	EditText dosageDisplay;
	LinearLayout weekLinear;
	TextView tvTimeOfDay, headerText;
	ImageView ivRemove, ivTime;
	Medication currentMedication;
	TextView dosageUnits;
	boolean isEdit = false;
	int editedPosition;

	private int mHour;
	private int mMinute;
	/**
	 * Number of weekday boxes currently checked. Saving treats zero, while the weekly row is
	 * visible, as no day chosen.
	 */
	private int checked;
	String[] monthTypes;
	String[] daysOfWeek;
	/**
	 * Day names in the order the user checked them; createDosage reorders them starting from
	 * Sunday.
	 */
	List<String> checkedDays;
	int stringID;

	@Override
	protected void onStart() {
		super.onStart();
		// Reports activity start here and stop in onStop, so every visible session is counted
		// once.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_layout_add_dosage);

		// The default of -1 means a new dosage; any other value is the position of the entry being
		// edited.
		editedPosition = getIntent().getIntExtra(EDITED_EXTRA, -1);
		if (editedPosition != -1)
			isEdit = true;

		headerText = (TextView) findViewById(R.id.add_dossage_popup_header_tv);

		dayofMonthLayout = (LinearLayout) findViewById(R.id.linear_day_of_month);

		weekLinear = (LinearLayout) findViewById(R.id.linear_weekly_checkboxes);
		final RadioButton periodDay = (RadioButton) findViewById(R.id.period_daily_rb);
		RadioButton periodWeek = (RadioButton) findViewById(R.id.period_weekly_rb);
		RadioButton periodMonth = (RadioButton) findViewById(R.id.period_monthly_rb);
		checkedDays = new ArrayList<String>();

		dosageDisplay = (EditText) findViewById(R.id.dosageDisplay);

		checkBoxes = new CheckBox[7];
		checkBoxes[0] = (CheckBox) findViewById(R.id.checkBox1);
		checkBoxes[1] = (CheckBox) findViewById(R.id.checkBox2);
		checkBoxes[2] = (CheckBox) findViewById(R.id.checkBox3);
		checkBoxes[3] = (CheckBox) findViewById(R.id.checkBox4);
		checkBoxes[4] = (CheckBox) findViewById(R.id.checkBox5);
		checkBoxes[5] = (CheckBox) findViewById(R.id.checkBox6);
		checkBoxes[6] = (CheckBox) findViewById(R.id.checkBox7);

		daysOfWeek = new String[] { getString(R.string.sunday), getString(R.string.monday),
				getString(R.string.tuesday), getString(R.string.wednesday), getString(R.string.thursday),
				getString(R.string.friday), getString(R.string.saturday) };
		// checkBoxes[i] is paired with daysOfWeek[i], Sunday at index 0, and k is copied into a
		// final so each listener keeps its own index.
		for (int i = 0; i < checkBoxes.length; i++) {
			final int k = i;
			checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedDays.add(daysOfWeek[k]);
						// all seven days checked means daily
						checked++;
						// For example, checking Sunday through Saturday one by one takes the
						// counter from 6 to 7, which drops it back to 0 and selects the daily
						// option.
						if (checked == 7) {
							checked = 0;
							periodDay.setChecked(true);
						}
					} else {
						checkedDays.remove(daysOfWeek[k]);
						// The guard keeps the counter from going below zero, which would otherwise
						// happen when boxes are unchecked after the reset at seven.
						if (checked > 0)
							checked--;
					}
				}
			});
		}
		// Starts at zero; in edit mode the prefill later checks boxes through these listeners, so
		// the counter and checkedDays match the loaded days.
		checked = 0;

		monthTypes = new String[31];

		// monthTypes holds "1" to "31", so a spinner position is always the day number minus one,
		// which the edit prefill relies on.
		for (int i = 1; i <= 31; i++) {
			monthTypes[i - 1] = i + "";
		}

		spinnerMonth = (Spinner) findViewById(R.id.spinner_day_of_month);
		monthAdapter = new MySpinnerAdapter(this, android.R.layout.simple_spinner_item, monthTypes);
		spinnerMonth.setAdapter(monthAdapter);
		spinnerMonth.setSelection(monthAdapter.getPosition("1"));

		spinnerMonth.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the spinner's own dropdown never opens;
				// lifting the finger opens the list dialog instead.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showUnitDosageChangeDialog();
				}
				return true;
			}
		});

		dosageUnits = (TextView) findViewById(R.id.tv_dosage_units);
		int dosage = getIntent().getIntExtra("dosage", 0);
		// The "dosage" extra is an ordinal into DosageTypes, defaulting to the first type; the
		// quantity 2 picks the plural wording.
		stringID = DosageTypes.values()[dosage].pluralResource;
		dosageUnits.setText(String.format(getString(R.string.dosage_units), getResources().getQuantityString(stringID, 2)));

		// Daily is the default and is set before the weekly and monthly listeners are attached, so
		// neither fires here.
		periodDay.setChecked(true);
		periodWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					weekLinear.setVisibility(View.VISIBLE);
				} else {
					weekLinear.setVisibility(View.GONE);
					// UNCHECK ALL
					for (CheckBox checkBox : checkBoxes) {
						// Unchecking fires each box's listener, which removes the day from
						// checkedDays and lowers the counter, so leaving weekly discards the
						// chosen days.
						checkBox.setChecked(false);
					}
				}
			}

		});

		periodMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dayofMonthLayout.setVisibility(View.VISIBLE);
				} else {
					dayofMonthLayout.setVisibility(View.GONE);
				}
			}
		});

		ivRemove = (ImageView) findViewById(R.id.iv_remove);
		ivTime = (ImageView) findViewById(R.id.iv_clock);
		tvTimeOfDay = (TextView) findViewById(R.id.tv_time_of_day);

		ivRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(AddDosageActivity.this, getString(R.string.ga_remove));
				tvTimeOfDay.setVisibility(View.GONE);
				ivRemove.setVisibility(View.INVISIBLE);
			}
		});

		// get the edited dosage's time, or the current time
		if (isEdit) {

			// The stored time is milliseconds since midnight. For example, 30,600,000 / 60 / 1000
			// gives 510 minutes, which is hour 8, minute 30; this is the inverse of the
			// calculation in createDosage.
			int timeMin = ((Dosage) getIntent().getSerializableExtra(DOSAGE_EXTRA)).getTime() / 60 / 1000;
			mHour = timeMin / 60;
			mMinute = timeMin % 60;
		} else {
			final Calendar c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
		}

		// display the time
		updateDisplay();

		// add a click listener to the button
		ivTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(AddDosageActivity.this, getString(R.string.ga_time));
				// The final false opens the picker in 12-hour mode, starting at the current mHour
				// and mMinute.
				Dialog timeDialog = new TimePickerDialog(AddDosageActivity.this, mTimeSetListener, mHour, mMinute, false);
				timeDialog.show();
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(AddDosageActivity.this, getString(R.string.ga_cancel));
				finish();
			}
		});

		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(AddDosageActivity.this, getString(R.string.ga_save));
					if (!TextUtils.isEmpty(dosageDisplay.getText())) {

						// A visible weekly row with no day counted blocks the save and keeps the
						// screen open.
						if (weekLinear.getVisibility() == View.VISIBLE && checked == 0) {
							Toast.makeText(AddDosageActivity.this, getString(R.string.please_select_day), Toast.LENGTH_SHORT).show();
						} else {
							// The result goes out as a broadcast rather than an activity result,
							// so the caller must have a receiver registered for "action_dosage".
							Intent intent = new Intent("action_dosage");
							intent.putExtra("dosage", createDosage());
							if (isEdit)
								intent.putExtra(EDITED_EXTRA, editedPosition);
							sendBroadcast(intent);
							finish();
						}

					} else
						Toast.makeText(AddDosageActivity.this, getString(R.string.dosage_is_empty), Toast.LENGTH_SHORT).show();
			}
		});

		if (isEdit) {
			Dosage dose = (Dosage) getIntent().getSerializableExtra(DOSAGE_EXTRA);
			headerText.setText(getString(R.string.edit_dosage_label));

			// Appending "" turns the stored value into text for the field whatever its type.
			dosageDisplay.setText(dose.getValue() + "");

			int dosageUnitsValue = getIntent().getIntExtra("dosage", 0);
			stringID = DosageTypes.values()[dosageUnitsValue].pluralResource;
			dosageUnits.setText(String.format(getString(R.string.dosage_units), getResources().getQuantityString(stringID, 2)));

			if (!TextUtils.isEmpty(dose.getTimeString())) {
				tvTimeOfDay.setText(dose.getTimeString());
			} else {
				tvTimeOfDay.setVisibility(View.GONE);
				ivRemove.setVisibility(View.INVISIBLE);
			}

			if (dose.getFrequency().equals(getString(R.string.database_radio_daily))) {
				periodDay.setChecked(true);
			} else if (dose.getFrequency().equals(getString(R.string.database_radio_weekly))) {
				periodWeek.setChecked(true);
				// Each saved day name that equals one of the localized weekday strings checks the
				// matching box, which also fills checkedDays through the listener.
				String[] days = dose.getDaysOfWeek().toArray(new String[dose.getDaysOfWeek().size()]);
				for (int i = 0; i < daysOfWeek.length; i++) {
					for (int p = 0; p < days.length; p++) {
						if (daysOfWeek[i].equals(days[p]))
							checkBoxes[i].setChecked(true);
					}
				}
			} else {
				periodMonth.setChecked(true);
				// The monthly value is a day number string; for example, "15" selects position 14.
				// A non-numeric value makes Integer.valueOf throw NumberFormatException.
				spinnerMonth.setSelection(Integer.valueOf(dose.getFrequency_value()) - 1);
			}

		}

	}

	/**
	 * Returns null for blank input; otherwise splits on commas without trimming the parts, so
	 * "Monday, Friday" gives "Monday" and " Friday".
	 */
	private String[] convertStringToArray(String str) {
		str = str.trim();
		if (TextUtils.isEmpty(str))
			return null;
		else {
			return str.split(",");
		}
	}

	private Dosage createDosage() {
		Dosage dosage = new Dosage();
		// A time is stored only while the time row is shown; after the remove icon hides it, the
		// time string is empty and setTime is not called.
		if (tvTimeOfDay.getVisibility() == View.VISIBLE) {
			dosage.setTimeString(tvTimeOfDay.getText().toString());
			// For example, 8:30 gives (8 × 60 + 30) × 60 × 1000 = 30,600,000 ms.
			dosage.setTime(((mHour * 60 + mMinute) * 60) * 1000);

		} else {
			dosage.setTimeString("");
		}
		// Weekly needs both the visible row and at least one checked day; otherwise the checks
		// fall through to monthly, then daily.
		if (weekLinear.getVisibility() == View.VISIBLE && !checkedDays.isEmpty()) {
			dosage.setFrequency(getString(R.string.database_radio_weekly));
			String frequency_value = "";
			ArrayList<String> days = new ArrayList<String>();
			// Walking daysOfWeek rather than checkedDays puts the days in Sunday-first order,
			// whatever order they were checked in.
			for (int i = 0; i < daysOfWeek.length; i++) {
				if (checkedDays.contains(daysOfWeek[i])) {
					days.add(daysOfWeek[i]);
					frequency_value = frequency_value + " " + daysOfWeek[i] + ",";
				}
			}

			dosage.setDaysOfWeek(days);
			// Remove Blank space & comma in head and rear
			dosage.setFrequency_value(frequency_value.substring(1, frequency_value.length() - 1));

		} else if (dayofMonthLayout.getVisibility() == View.VISIBLE) {
			dosage.setFrequency(getString(R.string.database_radio_monthly));
			// The selected item is the day string, "1" to "31".
			dosage.setFrequency_value(spinnerMonth.getSelectedItem().toString());

		} else {
			// In the daily case no frequency value is set.
			dosage.setFrequency(getString(R.string.database_radio_daily));
		}

		String text = dosageDisplay.getText().toString();
		dosage.setValue(text);
		return dosage;
	}

	// updates the time we display in the TextView
	private void updateDisplay() {
		ivRemove.setVisibility(View.VISIBLE);
		tvTimeOfDay.setVisibility(View.VISIBLE);
		Calendar date = Calendar.getInstance();
		date.set(0, 0, 0, mHour, mMinute, 0);
		date.set(Calendar.MILLISECOND, 0);
		// The visible text comes from GeneralUtils formatting of the two fields.
		tvTimeOfDay.setText(GeneralUtils.formatTimeToString(mHour, mMinute));
	}

	// the call back received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Storing the picked values means the next picker opens at them and createDosage saves
			// them.
			mHour = hourOfDay;
			mMinute = minute;
			updateDisplay();
		}
	};

	/**
	 * Show a dialog that lets the user pick the day of the month
	 */
	protected void showUnitDosageChangeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.day_of_month_label)).setItems(monthTypes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes monthTypes, and getPosition maps that string back to the same
				// spinner position.
				spinnerMonth.setSelection(monthAdapter.getPosition(monthTypes[which]));
			}
		});

		builder.show();
	}
}
