/*
 * Builds and drives the medication-instructions section of the add-medication form, editing the
 * activity's shared Medication: its instructions text, optional start and end dates, take-as
 * choice, dosage unit form and dosage list. setActivity must run before getView, because it binds
 * or creates the Medication, registers the dosage receiver and builds the unit labels. getView
 * inflates the section once, caches it, and wires listeners that write straight into the
 * Medication and then call changeIndicationColor. Dosages are created or edited in
 * AddDosageActivity, and the results come back as ACTION_DOSAGE broadcasts. The date fields are
 * static, so every instance of this class shares them.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MySpinnerAdapter;
import com.calrinor.mmp.main.AddDosageActivity;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.entity.Dosage;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.util.DosageTypes;
import com.calrinor.mmp.util.GeneralUtils;
import com.norretix.mmplibrary.data.entity.PlainDate;
import com.calrinor.mmp.util.TakeAsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class MedicationInstructionsSectionAdapter extends
	AbstractSectionAdapter {

    /**
     * The same object as the activity's Medication, so each edit made here lands in what the
     * activity holds.
     */
    Medication currentMedication;
    LinearLayout dosageListLayout;
    LinearLayout dosageSpLayout;
    ListView lvDosage;
    Spinner spinnerDosage;
    AddMedicationalInformationActivity myActivity;
    /**
     * Checks the picked end date against the current start date. When the start has been cleared,
     * its fields hold the calendar's minimum values, so any end date passes.
     */
    private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    if (!isValidPeriod(mYearStart, mMonthStart, mDayStart, year, monthOfYear, dayOfMonth)) {
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_start_end_time), Toast.LENGTH_LONG).show();
	    } else {
		mYearEnd = year;
		mMonthEnd = monthOfYear;
		mDayEnd = dayOfMonth;
		updateDisplayDate(false);
	    }
	}
    };

    /**
     * Checks the picked start date against the current end date. With no end date set, the end
     * fields hold the calendar's maximum values, so any start date passes.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    if (!isValidPeriod(year, monthOfYear, dayOfMonth, mYearEnd, mMonthEnd, mDayEnd)) {
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_start_end_time), Toast.LENGTH_LONG).show();
	    } else {
		mYearStart = year;
		mMonthStart = monthOfYear;
		mDayStart = dayOfMonth;
		updateDisplayDate(true);
	    }
	}
    };

    DosageAdapter adapter;
    public static final String TAG = "MedicationInstructionsSectionAdapter.java";
    public final static String ACTION_DOSAGE = "action_dosage";
    public final static String DOSAGE_STRING = "dosage";
    /**
     * Takes results from AddDosageActivity. The "edited" extra carries the row index for an edit,
     * and its absence (default -1) means a new dosage. The adapter and the Medication's list are
     * updated in step, so their indices stay aligned. Any exception thrown during handling is
     * caught and ignored.
     */
    BroadcastReceiver dosageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    try {
		if (intent.getAction().equals(ACTION_DOSAGE)) {
		    int position = intent.getIntExtra("edited", -1);

		    // New dosage
		    if (position == -1) {
			Toast.makeText(getActivity(), R.string.dosage_added, Toast.LENGTH_SHORT).show();
			dosageListLayout.setVisibility(View.VISIBLE);
			Dosage dosage = (Dosage) intent.getSerializableExtra(DOSAGE_STRING);
			// The dosage text uses the medication's current form, so getForm must be non-null
			// here. setActivity ensures this.
			Log.d(TAG, "dosage = " + dosage.createDosageString(context, currentMedication.getForm().pluralResource));
			// The dosage is added to both the Medication's list and the adapter, at the same end,
			// so a row's position also indexes getDosages.
			myActivity.getMedication().getDosages().add(dosage);
			adapter.add(dosage);
			adapter.notifyDataSetChanged();
			// Resize list view
			lvDosage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (lvDosage.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_pain_condition_height))));
			hasDosage = adapter.getCount();
		    }
		    // Edited dosage
		    else {
			Dosage dosage = (Dosage) intent.getSerializableExtra(DOSAGE_STRING);
			// The adapter's Dosage object is updated in place with replace. The Medication's list
			// gets the received object at the same position.
			adapter.getItem(position).replace(dosage);
			adapter.notifyDataSetChanged();
			myActivity.getMedication().getDosages().set(position, dosage);
			hasDosage = adapter.getCount();

		    }
		    dosageListLayout.requestFocus();
		}
	    } catch (Exception e) {

	    }
	}
    };
    private ImageView mPickDate_iv;
    private ImageView mPickDate_iv_end;
    private TextView mDateDisplay;
    private TextView mDateDisplayEnd;
    private Button addDosage;
    /**
     * Static, so these dates survive across instances and are shared by all of them. getView seeds
     * them, and the pickers and updateDisplayDate rewrite them.
     */
    static PlainDate mStartDate;
    static int mYearStart;
    static int mDayStart;
    static int mMonthStart;
    static PlainDate mEndDate;
    static int mYearEnd;
    static int mDayEnd;
    static int mMonthEnd;
    private TextView dosageLabel;
    ImageView ivStartDate;
    ImageView ivEnd;
    ArrayAdapter unitDosageAdapter;
    DosageTypes[] unitDosageEnum;
    String[] unitDosageTypes;

    @Override
    protected ComponentType getComponentType() {
	return ComponentType.MedicationInstructions;
    }

    /**
     * Package-private, so only code in this package can create the section.
     */
    MedicationInstructionsSectionAdapter() {
    }

    @Override
    protected void setActivity(Activity activity) {
	super.setActivity(activity);
	// The cast requires the host to be an AddMedicationalInformationActivity. Any other activity
	// throws ClassCastException.
	myActivity = (AddMedicationalInformationActivity) getActivity();
	myActivity.addReceiver(dosageReceiver);
	if (myActivity.getMedication() != null) {
	    if (myActivity.getMedication().getDosages() == null) {
		myActivity.getMedication().setDosages(new ArrayList<Dosage>());
	    }
	    this.currentMedication = myActivity.getMedication();
	} else {
	    currentMedication = new Medication();
	    currentMedication.setDosages(new ArrayList<Dosage>());
	    myActivity.setMedication(currentMedication);
	}
	
	// A default form is set here so that dosage strings and the spinner always have a plural
	// resource to use.
	if (currentMedication.getForm() == null){
	    currentMedication.setForm(DosageTypes.UNITS);
	}
	
	if (Build.VERSION.SDK_INT >= 33) // the dosage screen's broadcasts only, as Android 14 asks
	    getActivity().registerReceiver(dosageReceiver, new IntentFilter(ACTION_DOSAGE), Context.RECEIVER_NOT_EXPORTED);
	else
	    getActivity().registerReceiver(dosageReceiver, new IntentFilter(ACTION_DOSAGE));
	// Index i of unitDosageTypes labels unitDosageEnum[i]. The spinner and the unit dialog rely on
	// this order to map a position back to a DosageTypes value.
	unitDosageEnum = DosageTypes.values();

	unitDosageTypes = new String[unitDosageEnum.length];
	for (int i = 0; i < unitDosageEnum.length; i++) {
	    // The quantity 2 selects the plural wording of each unit name.
	    unitDosageTypes[i] = getActivity().getResources().getQuantityString(unitDosageEnum[i].pluralResource, 2);
	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// Once inflated, the section view is cached in viewHolder and returned for every later call,
	// so the setup below runs only once per instance.
	if (viewHolder != null) {
	    return viewHolder;
	}

	if (convertView == null) {
	    convertView = getActivity().getLayoutInflater().inflate(R.layout.section_layout_medication_instruction, parent, false);
	    dosageListLayout = (LinearLayout) convertView.findViewById(R.id.dosage_list_layout);
	    dosageSpLayout = (LinearLayout) convertView.findViewById(R.id.medication_form_sp_layout);
	    adapter = new DosageAdapter(getActivity());
	    lvDosage = (ListView) convertView.findViewById(R.id.lv_dosage);
	    lvDosage.setAdapter(adapter);
	    // The ListView's height is fixed at rows × row height, so it shows every row inside the
	    // outer scroll instead of scrolling on its own. For example, 3 dosages give three row
	    // heights. The same formula is reapplied after each add or remove.
	    lvDosage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (lvDosage.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_pain_condition_height))));
	    EditText notes_et = (EditText) convertView.findViewById(R.id.notes_et);
	    // Fixing issue on scrolling edit text on ScrollView
	    notes_et.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

		    // This stops the parent from taking the gesture while the notes field scrolls.
		    // Returning false lets the field handle the touch as usual.
		    v.getParent().requestDisallowInterceptTouchEvent(true);
		    return false;
		}
	    });
	    notes_et.addTextChangedListener(new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		    // Both branches store the text, including an empty string. Only hasText differs.
		    if (!TextUtils.isEmpty(editable.toString())) {
			hasText = true;
			changeIndicationColor();
			currentMedication.setInstructions(editable.toString());
		    } else {
			hasText = false;
			changeIndicationColor();
			currentMedication.setInstructions(editable.toString());
		    }
		}
	    });
	    // This runs after the watcher is attached, so setText also fires afterTextChanged, which
	    // writes the same text back.
	    if (!TextUtils.isEmpty(currentMedication.getInstructions())) {
		notes_et.setText(currentMedication.getInstructions());
		hasText = true;
	    }

	    // start end date
	    addDosage = (Button) convertView.findViewById(R.id.btn_add_dosage);

	    dosageLabel = (TextView) convertView.findViewById(R.id.dosage_label);

	    mPickDate_iv = (ImageView) convertView.findViewById(R.id.pickDate_iv);
	    mDateDisplay = (TextView) convertView.findViewById(R.id.dateDisplay);
	    mPickDate_iv_end = (ImageView) convertView.findViewById(R.id.pickDate_iv_end);
	    mDateDisplayEnd = (TextView) convertView.findViewById(R.id.dateDisplay_end);

	    // c and cEnd are captured once here. The pickers' "today" defaults and the sentinel checks
	    // below use these same instances.
	    final Calendar c = Calendar.getInstance();
	    final Calendar cEnd = Calendar.getInstance();
	    // A new medication with no start date defaults to today. In edit mode a missing start date
	    // stays null and is shown as empty.
	    if(currentMedication.getStartDate()==null && myActivity.isEdit == false){
		mStartDate = new PlainDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		currentMedication.setStartDate(new PlainDate(mStartDate.getYear(), mStartDate.getMonth(), mStartDate.getDay()));
	    }else{
	    	mStartDate = currentMedication.getStartDate();
		// hasStartDate is set only when the stored start date differs from today's date.
		if(mStartDate != null && !mStartDate.equals(new PlainDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)))){
		    hasStartDate = true;
		}
	    }
	    if( currentMedication.getEndDate()==null){
		// With no end date, the calendar's maximum year, month and day act as a "no end" marker.
		// The end picker and updateDisplayDate test for this maximum year.
		mEndDate = new PlainDate(cEnd.getMaximum(Calendar.YEAR), cEnd.getMaximum(Calendar.MONTH), cEnd.getMaximum(Calendar.DAY_OF_MONTH));
	    }else{
	    	mEndDate = currentMedication.getEndDate();
		hasEndDate = true;
	    }
	   
	    
	    if(mStartDate!=null){
		mYearStart = mStartDate.getYear();
		mMonthStart = mStartDate.getMonth();
		mDayStart = mStartDate.getDay();
		mDateDisplay.setText(GeneralUtils.getEngFormatDate(mYearStart, mMonthStart, mDayStart));
	    }else{
		mYearStart = c.getMinimum(Calendar.YEAR); // no start: the picker opens at today
		mDateDisplay.setText("");
	    }
	    mYearEnd = mEndDate.getYear();
	    mMonthEnd = mEndDate.getMonth();
	    mDayEnd = mEndDate.getDay();
	    
	    if(currentMedication.getEndDate()==null){
		mDateDisplayEnd.setText("");
	    }else{
		mDateDisplayEnd.setText(GeneralUtils.getEngFormatDate(mYearEnd, mMonthEnd, mDayEnd));		
	    }
	    mPickDate_iv.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_pick_date));
		    // A start year at the calendar minimum means no start date is set. The picker then
		    // opens at the date held by c.
		    if (mYearStart == c.getMinimum(Calendar.YEAR)) {
			mYearStart = c.get(Calendar.YEAR);
			mMonthStart = c.get(Calendar.MONTH);
			mDayStart = c.get(Calendar.DAY_OF_MONTH);
		    }
		    Dialog dateDialog = new DatePickerDialog(getActivity(), mDateSetListener, mYearStart, mMonthStart, mDayStart);
		    dateDialog.show();

		}
	    });

	    mPickDate_iv_end.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_pick_date));
		    // An end year at the calendar maximum means no end date is set. The picker then opens
		    // at cEnd's date.
		    if (mYearEnd == cEnd.getMaximum(Calendar.YEAR)) {
			mYearEnd = cEnd.get(Calendar.YEAR);
			mMonthEnd = cEnd.get(Calendar.MONTH);
			mDayEnd = cEnd.get(Calendar.DAY_OF_MONTH);
		    }
		    Dialog dateDialog = new DatePickerDialog(getActivity(), mEndDateSetListener, mYearEnd, mMonthEnd, mDayEnd);
		    dateDialog.show();
		}
	    });
	    ivStartDate = (ImageView) convertView.findViewById(R.id.remove_start_date);
	    if (currentMedication.getStartDate() == null) {
		ivStartDate.setVisibility(View.GONE);
	    }
	    ivStartDate.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_start_date));
		    mDateDisplay.setVisibility(View.GONE);
		    mDateDisplay.setText("");
		    ivStartDate.setVisibility(View.GONE);
		    // This resets to the minimum-value marker that the start picker and
		    // mEndDateSetListener's period check recognise.
		    mYearStart = c.getMinimum(Calendar.YEAR);
		    mMonthStart = c.getMinimum(Calendar.MONTH);
		    mDayStart = c.getMinimum(Calendar.DAY_OF_MONTH);
		    hasStartDate = false;
		    currentMedication.setStartDate(null);
		    changeIndicationColor();
		}
	    });
	    ivEnd = (ImageView) convertView.findViewById(R.id.remove_end_date);
	    if (currentMedication.getEndDate() == null) {
		ivEnd.setVisibility(View.GONE);
	    }
	    ivEnd.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_end_date));
		    mDateDisplayEnd.setVisibility(View.GONE);
		    mDateDisplayEnd.setText("");
		    ivEnd.setVisibility(View.GONE);
		    // This restores the maximum-value marker, so any start date validates and the end
		    // picker opens at today.
		    mYearEnd = cEnd.getMaximum(Calendar.YEAR);
		    mMonthEnd = cEnd.getMaximum(Calendar.MONTH);
		    mDayEnd = cEnd.getMaximum(Calendar.DAY_OF_MONTH);
		    hasEndDate = false;
		    currentMedication.setEndDate(null);
		    changeIndicationColor();
		}
	    });

	    final RadioGroup takeAsRadioGroup = (RadioGroup) convertView.findViewById(R.id.take_as_type);
	    final RadioButton neededRadioButton = (RadioButton) convertView.findViewById(R.id.take_as_needed);
	    final RadioButton scheduledRadioButton = (RadioButton) convertView.findViewById(R.id.take_as_scheduled);
	    final RadioButton scheduledNeededRadioButton = (RadioButton) convertView.findViewById(R.id.take_as_scheduled_needed);
	    Button deselect = (Button) convertView.findViewById(R.id.take_as_deselect_bt);
	    deselect.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_deselect));
		    // The dosage label stays visible while dosages exist, even after the take-as choice is
		    // cleared.
		    if (currentMedication.getDosages().isEmpty()) {
			dosageLabel.setVisibility(View.GONE);
		    }

		    addDosage.setVisibility(View.GONE);
		    currentMedication.setTakeAsType(null);
		    takeAsRadioGroup.clearCheck();
		    radioSelected = false;
		    changeIndicationColor();
		}
	    });
	    neededRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    // Only the newly checked button acts. The unchecked call that fires on the other
		    // button in the group is ignored.
		    if (isChecked) {
			// "As needed" hides the add-dosage button but keeps the label visible while dosages
			// remain.
			addDosage.setVisibility(View.GONE);
			if (currentMedication.getDosages().isEmpty()) {
			    dosageLabel.setVisibility(View.GONE);
			} else {
			    dosageLabel.setVisibility(View.VISIBLE);
			}
			currentMedication.setTakeAsType(TakeAsType.NEEDED);
			radioSelected = true;
			changeIndicationColor();
		    }
		}
	    });
	    scheduledRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if (isChecked) {
			addDosage.setVisibility(View.VISIBLE);
			dosageLabel.setVisibility(View.VISIBLE);
			radioSelected = true;
			currentMedication.setTakeAsType(TakeAsType.SCHEDULED);
			changeIndicationColor();
		    }
		}
	    });
	    scheduledNeededRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if (isChecked) {
			addDosage.setVisibility(View.VISIBLE);
			dosageLabel.setVisibility(View.VISIBLE);
			radioSelected = true;
			currentMedication.setTakeAsType(TakeAsType.SCHEDULED_NEEDED);
			changeIndicationColor();
		    }
		}
	    });
	    // Restoring the checked button fires the listeners above, which set the button visibility
	    // and the indicator for the saved take-as type.
	    if (currentMedication.getTakeAsType() != null) {
		if (currentMedication.getTakeAsType().equals(TakeAsType.NEEDED)) {
		    neededRadioButton.setChecked(true);
		} else if (currentMedication.getTakeAsType().equals(TakeAsType.SCHEDULED)) {
		    scheduledRadioButton.setChecked(true);
		} else if (currentMedication.getTakeAsType().equals(TakeAsType.SCHEDULED_NEEDED)) {
		    scheduledNeededRadioButton.setChecked(true);
		}

	    }
	    spinnerDosage = (Spinner) convertView.findViewById(R.id.spinner_medication_form);
	    unitDosageAdapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, unitDosageTypes);
	    spinnerDosage.setAdapter(unitDosageAdapter);
	    if (currentMedication.getForm() != null) {
		// The matching enum index is also the spinner position, because both arrays share the same
		// order.
		for (int i = 0; i < unitDosageEnum.length; i++) {
		    if (currentMedication.getForm().equals(unitDosageEnum[i])) {
			spinnerDosage.setSelection(i);
			break;
		    }
		}
	    } else {
		// The default entry is found by its label text, so this depends on that label being
		// present in unitDosageTypes.
		spinnerDosage.setSelection(unitDosageAdapter.getPosition(getActivity().getResources().getQuantityString(R.plurals.dosage_units, 2)));
		currentMedication.setForm(DosageTypes.UNITS);
	    }

	    spinnerDosage.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
		    // Consuming every touch stops the Spinner from opening its own dropdown. A finger lift
		    // opens the unit dialog instead.
		    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			showUnitDosageChangeDialog();
		    }
		    return true;
		}
	    });

	    if (currentMedication.getDosages().isEmpty()) {
		dosageListLayout.setVisibility(View.GONE);
	    } else {
		// The adapter is refilled from the Medication, so the list and getDosages start out with
		// the same order.
		adapter.clear();
		for (Dosage s : currentMedication.getDosages()) {
		    adapter.add(s);
		}
		adapter.notifyDataSetChanged();
		dosageListLayout.setVisibility(View.VISIBLE);
		// Resize list view
		lvDosage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (lvDosage.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_pain_condition_height))));

		hasDosage = adapter.getCount();
	    }
	    addDosage.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getActivity().getString(R.string.ga_add_dosage));
		    Intent intent = new Intent(getActivity(), AddDosageActivity.class);
		    // Here the DOSAGE_STRING key carries the selected unit index as an int. The reply
		    // broadcast uses the same key for the Dosage object.
		    intent.putExtra(DOSAGE_STRING, spinnerDosage.getSelectedItemPosition());
		    getActivity().startActivity(intent);
		}
	    });
	    changeIndicationColor();
	}
	viewHolder = convertView;
	return convertView;
    }

    /**
     * The dialog lists the same labels as the spinner. Picking entry which sets both the spinner
     * position and the Medication's form. The dosage list is then redrawn so its text uses the new
     * unit plural.
     */
    protected void showUnitDosageChangeDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setTitle(getActivity().getString(R.string.units_dose_label)).setItems(unitDosageTypes, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		spinnerDosage.setSelection(unitDosageAdapter.getPosition(unitDosageTypes[which]));
		currentMedication.setForm(unitDosageEnum[which]);

		adapter.notifyDataSetChanged();
	    }
	});
	builder.show();
    }

    /**
     * Each date is packed into one int as year×1000 + month×50 + day. Month times 50 plus day is
     * at most 11×50+31 = 581, which stays below 1000, so comparing the ints compares the dates.
     * For example, 2024-Jan-31 gives 2024031 and 2024-Feb-1 gives 2024051, so that period is
     * valid. Equal dates are also valid.
     */
    private boolean isValidPeriod(int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
	int start = yearStart * 1000 + monthStart * 50 + dayStart;
	int end = yearEnd * 1000 + monthEnd * 50 + dayEnd;
	return start <= end;
    }

    private void updateDisplayDate(boolean setTimes) {

	    // Both dates are rebuilt from the static fields, even though only one side changed.
	    mStartDate = new PlainDate(mYearStart, mMonthStart, mDayStart);
	    mEndDate = new PlainDate(mYearEnd, mMonthEnd, mDayEnd);

	final Calendar c = Calendar.getInstance();
	// true updates the start side and false updates the end side.
	if (setTimes) {
	    mDateDisplay.setVisibility(View.VISIBLE);
	    ivStartDate.setVisibility(View.VISIBLE);
	    mYearStart = mStartDate.getYear();
	    mMonthStart = mStartDate.getMonth();
	    mDayStart = mStartDate.getDay();
	    mDateDisplay.setText(GeneralUtils.getEngFormatDate(mYearStart, mMonthStart, mDayStart));
	    // hasStartDate is true only when the start is not today's date. The start date is stored
	    // in both branches.
	    if (mStartDate.getYear() != c.getMaximum(Calendar.YEAR)
		    && !(mYearStart == c.get(Calendar.YEAR) && mMonthStart == c.get(Calendar.MONTH) && mDayStart == c.get(Calendar.DAY_OF_MONTH))) {
		hasStartDate = true;
		currentMedication.setStartDate(mStartDate);
		changeIndicationColor();
	    } else {
		hasStartDate = false;
		currentMedication.setStartDate(mStartDate);
		changeIndicationColor();
	    }
	} else {
	    mDateDisplayEnd.setVisibility(View.VISIBLE);
	    ivEnd.setVisibility(View.VISIBLE);
	    mYearEnd = mEndDate.getYear();
	    mMonthEnd = mEndDate.getMonth();
	    mDayEnd = mEndDate.getDay();
	    mDateDisplayEnd.setText(GeneralUtils.getEngFormatDate(mYearEnd, mMonthEnd, mDayEnd));
	    // An end date equal to the maximum-year marker is stored as null, which means "no end".
	    if (mEndDate.getYear() != c.getMaximum(Calendar.YEAR)) {
		hasEndDate = true;
		currentMedication.setEndDate(mEndDate);
		changeIndicationColor();
	    } else {
		hasEndDate = false;
		currentMedication.setEndDate(null);
		changeIndicationColor();
	    }
	}
    }

    /**
     * Holds one row's views and is kept as the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolderDosage {
	TextView dosageText;
	ImageView remove;
    }

    // Dosage Adapter
    class DosageAdapter extends ArrayAdapter<Dosage> {
	public DosageAdapter(Context c) {
	    // Resource 0 is passed because getView below inflates its own row layout.
	    super(c, 0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    LayoutInflater vi;
	    final ViewHolderDosage viewHolderDosage;
	    if (convertView == null) {
		viewHolderDosage = new ViewHolderDosage();
		vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = vi.inflate(R.layout.medication_instructions_add_dosage_list, null);
		viewHolderDosage.dosageText = (TextView) convertView.findViewById(R.id.textView);
		viewHolderDosage.remove = (ImageView) convertView.findViewById(R.id.imageView);
		convertView.setTag(viewHolderDosage);
	    } else {
		viewHolderDosage = (ViewHolderDosage) convertView.getTag();
	    }

	    final Dosage dosage = getItem(position);
	    // Each row is rendered with the medication's current form, so changing the unit relabels
	    // every row on redraw.
	    viewHolderDosage.dosageText.setText(dosage.createDosageString(getContext(), currentMedication.getForm().pluralResource));
	    viewHolderDosage.dosageText.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getContext().getString(R.string.ga_dosage_edit));
		    Intent intent = new Intent(getActivity(), AddDosageActivity.class);
		    // The row position sent here comes back as "edited", which tells the receiver to
		    // replace this index rather than add.
		    intent.putExtra("edited", position);
		    intent.putExtra("dosage_extra", (Serializable)myActivity.getMedication().getDosages().get(position));
		    intent.putExtra(DOSAGE_STRING, spinnerDosage.getSelectedItemPosition());
		    getActivity().startActivity(intent);
		}
	    });
	    viewHolderDosage.remove.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    ManageMyPainHelper.getInstance().sendClick(getActivity(), getContext().getString(R.string.ga_remove));
		    // The adapter drops the item by identity and the Medication drops it by the position
		    // captured for this row. Both lists must be in the same order for these to match.
		    DosageAdapter.this.remove(dosage);
		    myActivity.getMedication().getDosages().remove(position);
		    hasDosage = DosageAdapter.this.getCount();
		    lvDosage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (lvDosage.getCount() * getActivity().getResources().getDimension(R.dimen.field_row_pain_condition_height))));
		    // When the last dosage is removed, the list hides and the unit-form layout is shown.
		    if (DosageAdapter.this.getCount() == 0) {
			dosageSpLayout.setVisibility(View.VISIBLE);
			dosageListLayout.setVisibility(View.GONE);
		    }
		    DosageAdapter.this.notifyDataSetChanged();
		}
	    });
	    return convertView;
	}
    }
}
