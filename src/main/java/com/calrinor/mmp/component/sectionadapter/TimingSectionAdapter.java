/*
 * Builds and drives the timing section of an accordion form, used either to enter a pain record or
 * to edit a search filter. getView inflates the layout once, caches it in viewHolder and wires the
 * date, time, operator, duration-unit and pain-type controls; later calls return the cached view.
 * The start fields feed updateDisplay, which writes the record time. The end fields and the
 * duration field are kept in step both ways: updateDisplayEndTime derives the duration from the
 * end, and durationTextWatcher derives the end from the duration. viewHolder must be set before
 * updateDisplayEndTime(true) runs, since that call looks the duration field up in it.
 */
package com.calrinor.mmp.component.sectionadapter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MySpinnerAdapter;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.util.GeneralUtils;
import com.calrinor.mmp.util.LangMap;
import com.calrinor.mmp.util.UIUtils;
import com.calrinor.mmp.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Section adapter for the timing of pain: start date and time, end time,
 * duration and type of pain.
 */
public class TimingSectionAdapter extends AbstractSectionAdapter {
	/**
	 * Start and end widgets. Which layout the start views come from depends on filter mode,
	 * decided in getView; the end date views always come from the end date-time picker.
	 */
	private TextView mStartDateDisplay;
	private ImageView mPickStartDate_iv;
	private TextView mStartTimeDisplay;
	private ImageView mPickStartTime_iv;
	private TextView mEndDateDisplay;
	private ImageView mPickEndDate_iv;
	private TextView mEndTimeDisplay;
	private ImageView mClearEndDateIv;
	private ImageView mPickEndTime_iv;

	/**
	 * Picked start and end parts, where -1 means not set; months are Calendar's zero-based months.
	 * An end hour or minute of -1 means there is no end at all. An end year of -1 with an end time
	 * set means the end falls on the start day.
	 */
	private int mStartYear = -1;
	private int mStartMonth = -1;
	private int mStartDay = -1;
	private int mEndYear = -1;
	private int mEndMonth = -1;
	private int mEndDay = -1;
	private int mHour = -1;
	private int mMinute = -1;
	private int mEndHour = -1;
	private int mEndMinute = -1;
	/**
	 * Last chosen positions of the time, date and unit spinners. mUnitSpinnerPosition picks the
	 * unit in saveLengthOfPainValue: 0 is seconds, 1 minutes and 2 hours, matching the order of
	 * array_spinner.
	 */
	private int mTimeOperatorPosition = 0;
	private int mDateOperatorPosition = 0;
	private int mUnitSpinnerPosition=0;
	/**
	 * Static, so every instance shares them: they hold the last start time picked in any timing
	 * section. A new record with no time of its own starts from them instead of the current time.
	 */
	private static int sHour = -1;
	private static int sMinute = -1;
	private static final int DATE_TYPE_START_DATE = 0;
	private static final int DATE_TYPE_END_DATE = 1;

	/**
	 * Stored pain type values, read once when the class loads through the application singleton. A
	 * loaded record's lengthOfPainType is compared with them to decide which radio button to
	 * check.
	 */
	private static final String DATA_TIMING_LABEL_INTERMITTENT = ManageMyPainHelper
			.getInstance()
			.getResources()
			.getString(R.string.database_timing_value_intermittent);
	private static final String DATA_TIMING_LABEL_CONSTANT = ManageMyPainHelper
			.getInstance()
			.getResources()
			.getString(R.string.database_timing_value_constant);
	private static final String DATA_TIMING_LABEL_BREAKTHROUGH = ManageMyPainHelper
			.getInstance()
			.getResources()
			.getString(R.string.database_timing_value_breakthrough);

	/**
	 * Kept so that showTypeChangeDialog can tell whether a unit dialog is already open.
	 */
	AlertDialog alertDialogType;
	private Spinner timeUnit_sp;

	/**
	 * Text of the last item chosen in each filter operator spinner, or null if none was chosen or
	 * restored. isHaveChanged treats any value other than the All label as a set filter.
	 */
	String selected_item_date_filter;
	String selected_item_time_filter;
	String selected_item_duration_filter;

	/**
	 * Start and end views of the in-between date range. In filter mode they show the record's
	 * create date and its update date minus one day as the range bounds.
	 */
	private TextView startDateDisplay;
	private ImageView startDateIv;

	private TextView endDateDisplay;
	private ImageView endDateIv;

	/**
	 * Pain type check boxes, looked up only for filter records; otherwise they stay null, and
	 * isHaveChanged checks for that.
	 */
	CheckBox length_pain_intermittent_cb;
	CheckBox length_pain_constant_cb;
	CheckBox length_pain_breakthrough_cb;
	/**
	 * Listener for a starting date change
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mStartYear = year;
			mStartMonth = monthOfYear;
			mStartDay = dayOfMonth;

			hasDate = true;
			// updateDisplay writes the new start into the record time. The end is then laid out
			// again against it, and in record mode an existing end also rewrites the duration
			// field.
			updateDisplay();
			// A filter's duration is a condition of its own, not derived from an end.
			updateDisplayEndTime(!isFilter());
			changeIndicationColor();
		}
	};

	/**
	 * Listener for a ending date change
	 */
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (view.isShown()) {
				mEndYear = year;
				mEndMonth = monthOfYear;
				mEndDay = dayOfMonth;

				// The start and end are compared only to show the message. The picked end date is
				// still kept, and updateDisplayEndTime then moves an end that lies before the
				// start onto the start day or the day after.
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();

				start.set(mStartYear, mStartMonth, mStartDay, mHour, mMinute);
				end.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute);
				if (end.before(start)) {
					Toast.makeText(getActivity(), R.string.error_start_end_time,
							Toast.LENGTH_SHORT).show();
				}
				hasDate = true;
				updateDisplayEndTime(true);
				changeIndicationColor();
			}
		}
	};
	/**
	 * Listener for a start time change
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (view.isShown()) {
				mHour = hourOfDay;
				mMinute = minute;
				// Also copied into the static pair, so that the next new record's section opens
				// with this time.
				sHour = hourOfDay;
				sMinute = minute;
				updateDisplay();
				updateDisplayEndTime(!isFilter());
				hasTime = true;
				
				changeIndicationColor();
			}
		}
	};

	/**
	 * Listener for a ending time change
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (view.isShown()) {
				mEndHour = hourOfDay;
				mEndMinute = minute;

				// With no end date yet, the end takes the start day. updateDisplayEndTime then
				// moves it on by one day if the end time is earlier; for example, a start of 22:30
				// and an end of 01:15 give an end at 01:15 the next day.
				if (mEndYear == -1) {
					mEndYear = mStartYear;
					mEndMonth = mStartMonth;
					mEndDay = mStartDay;
				}
				updateDisplayEndTime(true);
			}
		}
	};

	/**
	 * Override initial method to inflate layout and init GUI
	 * 
	 * In filter mode the operator spinners and the "in between" dates are set
	 * up; otherwise date and time pickers, duration and pain type listeners are
	 * initialised.
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		this.parent = parent;

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The layout and every listener are built once per adapter instance. Later calls hand back
		// the cached view without running any of the setup below.
		if (viewHolder != null)
			return viewHolder;

		LinearLayout ll = (LinearLayout) inflater.inflate(
				R.layout.section_layout_timing, parent, false);
		
		LinearLayout select_date_create_view_ll = (LinearLayout) ll.findViewById(R.id.select_date_create_view_ll);
		LinearLayout select_date_value_ll = (LinearLayout) ll.findViewById(R.id.select_date_value_ll);
		// Picker layouts are inflated on their own here and added to the section's containers
		// below, depending on filter mode.
		final FrameLayout date_picker_ll = (FrameLayout) inflater.inflate(R.layout.date_picker, parent, false);
		final LinearLayout lnBetweenDates= (LinearLayout) ll.findViewById(R.id.ln_between);
		FrameLayout frStartLayout=(FrameLayout)ll.findViewById(R.id.start_date);
		FrameLayout frEndLayout=(FrameLayout)ll.findViewById(R.id.end_date);
		
		LinearLayout select_time_create_view_ll = (LinearLayout) ll.findViewById(R.id.select_time_create_view_ll);
		LinearLayout select_time_ends_view_ll = (LinearLayout) ll.findViewById(R.id.select_time_ends_view_ll);
		LinearLayout select_time_value_ll = (LinearLayout) ll.findViewById(R.id.select_time_value_ll);
		
		LinearLayout date_time_picker_start_ll = (LinearLayout) inflater.inflate(R.layout.date_time_picker, parent, false);
		LinearLayout date_time_picker_end_ll = (LinearLayout) inflater.inflate(R.layout.date_time_picker, parent, false);
		final FrameLayout time_picker_start_ll = (FrameLayout) inflater.inflate(R.layout.time_picker, parent, false);
		FrameLayout time_picker_end_ll = (FrameLayout) inflater.inflate(R.layout.time_picker, parent, false);

		final RadioButton length_pain_intermittent_rb = (RadioButton) ll
				.findViewById(R.id.length_pain_intermittent_rb);
		final RadioButton length_pain_constant_rb = (RadioButton) ll
				.findViewById(R.id.length_pain_constant_rb);
		final RadioButton length_pain_breakthrough_rb = (RadioButton) ll
				.findViewById(R.id.length_pain_breakthrough_rb);

		final LinearLayout length_value_ll = (LinearLayout) ll
				.findViewById(R.id.length_value_ll);
		final EditText length_pain_intermittent_value_et = (EditText) ll
				.findViewById(R.id.record_pain_duration_value_et);
		timeUnit_sp = (Spinner) ll.findViewById(R.id.timeUnit_sp);
		Button length_pain_deselect_bt = (Button) ll
				.findViewById(R.id.length_pain_deselect_bt);
		final RadioGroup length_pain_type_rg = (RadioGroup) ll
				.findViewById(R.id.length_pain_type_rg);

		// Radio labels are the stored values passed through LangMap. The radio listeners map the
		// shown text back with getReverseMap before storing it in the record.
		length_pain_intermittent_rb
				.setText(LangMap
						.getMap(getAppHelper()
								.getString(
										R.string.database_timing_value_intermittent)));
		length_pain_constant_rb
				.setText(LangMap.getMap(getAppHelper().getString(
						R.string.database_timing_value_constant)));
		length_pain_breakthrough_rb
				.setText(LangMap.getMap(getAppHelper().getString(
						R.string.database_timing_value_breakthrough)));

		length_pain_deselect_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pain_length_deselect));
				// The record is marked as updated only when a pain type was actually set before
				// the clear.
				if (getNewRecord().lengthOfPainType != null)
					getNewRecord().isUpdate = true;
				
				length_pain_type_rg.clearCheck();
				getNewRecord().lengthOfPainType = null;
				hasTypeOfPain = 0;
				changeIndicationColor();
			}
		});
		final Spinner date_operator_sp = (Spinner) ll.findViewById(R.id.date_operator_sp);
		final Spinner time_operator_sp = (Spinner) ll.findViewById(R.id.time_operator_sp);
		final Spinner pain_length_operator_sp = (Spinner) ll.findViewById(R.id.pain_length_operator_sp);

		// Filter mode shows the operator rows and a plain date picker, and hides the create rows.
		// The pickers it hides are shown again when an operator other than All is chosen or
		// restored.
		if (isFilter()) {
			select_date_value_ll.addView(date_picker_ll);
			select_time_value_ll.addView(time_picker_start_ll);
			select_time_ends_view_ll.addView(date_time_picker_end_ll);
			
			UIUtils.hideViews(ll.findViewById(R.id.select_date_create_view_ll), 
							ll.findViewById(R.id.select_time_create_view_ll),
							ll.findViewById(R.id.select_time_ends_view_ll),
							ll.findViewById(R.id.pain_type_create_view_ll), 
							date_picker_ll, 
							time_picker_start_ll,
							time_picker_end_ll);
			
			UIUtils.showViews(ll.findViewById(R.id.select_date_filter_view_ll), 
							ll.findViewById(R.id.select_time_filter_view_ll),
							ll.findViewById(R.id.pain_type_filter_view_ll), 
							ll.findViewById(R.id.pain_length_operator_sp));
			// INVISIBLE rather than GONE, so the duration row keeps its space while no duration
			// operator is set.
			length_value_ll.setVisibility(View.INVISIBLE);
			
			mStartDateDisplay = (TextView) date_picker_ll
					.findViewById(R.id.dateDisplay);
			mPickStartDate_iv = (ImageView) date_picker_ll
					.findViewById(R.id.pickDate_iv);
		} else {
			// Record mode uses combined date-time pickers for the start and the end, stacked
			// vertically in their rows.
			UIUtils.hideViews(select_date_value_ll, select_date_create_view_ll);
			
			select_time_create_view_ll.addView(date_time_picker_start_ll);
			select_time_ends_view_ll.addView(date_time_picker_end_ll);
			
			select_time_create_view_ll.setOrientation(LinearLayout.VERTICAL);
			select_time_ends_view_ll.setOrientation(LinearLayout.VERTICAL);
			
			mStartDateDisplay = (TextView) date_time_picker_start_ll
					.findViewById(R.id.dateDisplay);
			mPickStartDate_iv = (ImageView) date_time_picker_start_ll
					.findViewById(R.id.pickDate_iv);
		}
		// The end views always come from the end date-time picker; in filter mode that picker sits
		// in a hidden row.
		mEndDateDisplay = (TextView) date_time_picker_end_ll
				.findViewById(R.id.dateDisplay);
		mPickEndDate_iv = (ImageView) date_time_picker_end_ll
				.findViewById(R.id.pickDate_iv);

		mClearEndDateIv = (ImageView) ll.findViewById(R.id.iv_clear_time);
		// Clearing the end resets all end fields to -1 and the duration to 0.
		// updateDisplayEndTime(true) then empties the end displays and the duration field without
		// firing the duration watcher.
		mClearEndDateIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEndYear = -1;
				mEndMonth = -1;
				mEndDay = -1;
				mEndHour = -1;
				mEndMinute = -1;
				getNewRecord().lengthOfPainValue = 0;
				updateDisplayEndTime(true);
			}
		});

		length_pain_intermittent_value_et
				.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		startDateDisplay=(TextView) frStartLayout.findViewById(R.id.dateDisplay);
		startDateIv=(ImageView) frStartLayout.findViewById(R.id.pickDate_iv);
		
		endDateDisplay=(TextView) frEndLayout.findViewById(R.id.dateDisplay);
		endDateIv=(ImageView) frEndLayout.findViewById(R.id.pickDate_iv);
		
		// init time display
		final Calendar c = Calendar.getInstance();
		// A loaded record's own time is used; a new record starts from the current time.
		if (getNewRecord().getRecordTime() != null)
			c.setTimeInMillis(getNewRecord().getRecordTime()
					.getTime());
		// take the date of the record, or the current date for a new one
		if (viewHolder == null) {
			setDate(c);
		}

		final Calendar c_time = Calendar.getInstance();
		if (getNewRecord().getRecordTime() != null) {
			c_time.setTimeInMillis(getNewRecord().getRecordTime()
					.getTime());
		} else {

			// For a new record, a start time left from an earlier pick (sHour, sMinute) is reused.
			// Only when there is none does setTime below fall back to the current time.
			if (mHour == -1 && mMinute == -1) {

				// if we already have sHour and sMinute from an older record,
				// we'll use them instead of the default now
				if (sHour != -1 && sMinute != -1) {
					mHour = sHour;
					mMinute = sMinute;
				}
			}
		}

		if (viewHolder == null) {
			if (mHour == -1 || mMinute == -1) {
				setTime(c_time);
			}
		}

		
		// operator spinners
		if (isFilter()) {
			// Only the date spinner gets the extended operator list, and only in filter mode; its
			// listener looks for the in-between label in that list.
			date_operator_sp.setAdapter(getExtendedOperatorAdapter());
		} else {
			date_operator_sp.setAdapter(getOperatorAdapter());
		}
		date_operator_sp.setSelection(0, true);

		time_operator_sp.setAdapter(getOperatorAdapter());
		time_operator_sp.setSelection(0, true);

		pain_length_operator_sp.setAdapter(getOperatorAdapter());
		pain_length_operator_sp.setSelection(0, true);

		// Restores a saved filter. For each stored criterion other than the pain type, the spinner
		// entry whose text equals getReverseOperator of the stored operator is selected and its
		// row is shown. A stored pain type is kept in painType, which the check boxes read further
		// down.
		if ((getNewRecord() != null)
				&& getNewRecord().searchCriteria != null) {
			// filter
			if (getNewRecord().searchCriteria.filterOperatorValues != null) {
				for (FilterOperatorValues filterOperatorValues : getNewRecord().searchCriteria.filterOperatorValues) {
					if (!filterOperatorValues.fieldName.equalsIgnoreCase("lengthOfPainType")) {
						for (int i = 0; i < array_operator_spinner_full.size(); i++) {
							if (array_operator_spinner_full.get(i).equalsIgnoreCase(getAppHelper().getReverseOperator(filterOperatorValues.filterOperator))) {

								if (filterOperatorValues.fieldName.equalsIgnoreCase("recordDate")) {
									date_operator_sp.setSelection(i, true);
									// The in-between operator, stored as "><", shows the two range
									// dates instead of the single date picker.
									if (!filterOperatorValues.filterOperator.equalsIgnoreCase("><"))
										UIUtils.showViews(date_picker_ll);
									else
										lnBetweenDates.setVisibility(View.VISIBLE);
									hasDate = true;
									if(selected_item_date_filter==null)
										selected_item_date_filter = (String) date_operator_sp.getSelectedItem();
									break;
								} else if (filterOperatorValues.fieldName
										.equalsIgnoreCase("recordTime")) {
									time_operator_sp.setSelection(i, true);
									UIUtils.showViews(time_picker_start_ll);
									hasTime = true;
									if(selected_item_time_filter==null)
										selected_item_time_filter = (String) time_operator_sp.getSelectedItem();
									break;
								} else if (filterOperatorValues.fieldName
										.equalsIgnoreCase("lengthOfPainValue")) {
									pain_length_operator_sp.setSelection(i,
											true);
									UIUtils.showViews(length_value_ll);
									hasDuration = true;
									if(selected_item_duration_filter==null)
										selected_item_duration_filter = (String) pain_length_operator_sp.getSelectedItem();
									break;
								}
							}

							// Runs for each index that did not match, since a match breaks out of
							// the loop before reaching this line.
							changeIndicationColor();
						}
					} else {
						painType = filterOperatorValues.operatorValue;
					}
				}
			}
		}
				
		date_operator_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View selectedView, int position, long id) {
				
				// The position is saved even outside filter mode, because the time listener reads
				// it to see whether the date is also set to All.
				mDateOperatorPosition = position;
								
				if (isFilter()) {
					
					// "All" operator is selected
					if (getExtendedOperatorAdapter().getItem(position).toString().equalsIgnoreCase(
							ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label))) {
						// All hides the date picker and unsets hasDate. If the time spinner also
						// shows All, the record time is set to null; choosing any other date
						// operator later writes it back through updateDisplay.
						UIUtils.hideViews(date_picker_ll);
						hasDate = false;
						
						// "All" operator chosen for the time field as well, then the record time is cleared
						if ((getExtendedOperatorAdapter().getItem(position)
								.toString().equalsIgnoreCase(
										ManageMyPainHelper.getAppContext().getString(
												R.string.all_spinner_label)))
								&& getOperatorAdapter().getItem(mTimeOperatorPosition)
										.toString().equalsIgnoreCase(
												ManageMyPainHelper.getAppContext().getString(
														R.string.all_spinner_label)))
							getNewRecord().setRecordTime(null);
					}
					else if(getExtendedOperatorAdapter().getItem(position).toString().equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(
								R.string.in_between_spinner_label))) {
						// In between hides the single date and shows the two range dates, whose
						// values live in the record's create and update dates.
						UIUtils.hideViews(date_picker_ll);
						lnBetweenDates.setVisibility(View.VISIBLE);
						hasDate = true;
					} else {
						UIUtils.showViews(date_picker_ll);
						lnBetweenDates.setVisibility(View.GONE);
						hasDate = true;
						// the shown date is the record time again ("All" with "All" cleared it)
						updateDisplay();

					}		
					
					// save the last selection
					selected_item_date_filter = getExtendedOperatorAdapter().getItem(position).toString();
				
					// update the section indicator color
					changeIndicationColor();	
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});
			
		
		time_operator_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View selectedView, int position, long id) {
				
				mTimeOperatorPosition = position;

				if (isFilter()) {
	
					// "All" operator is selected
					if (getOperatorAdapter().getItem(position)
							.toString().equalsIgnoreCase(
									ManageMyPainHelper.getAppContext().getString(
											R.string.all_spinner_label)) ) {
						// All hides the time picker and unsets hasTime. The record time is set to
						// null when the date spinner's saved position is 4, or when that position
						// shows All in the plain operator list.
						UIUtils.hideViews(time_picker_start_ll);
						hasTime = false;
						// "All" operator chosen for the DATE and TIME field as well, then the record time is cleared
						if ((mDateOperatorPosition == 4)||((getOperatorAdapter()
								.getItem(mDateOperatorPosition).toString()
								.equalsIgnoreCase(
										ManageMyPainHelper.getAppContext().getString(
												R.string.all_spinner_label)))
								&& (getOperatorAdapter().getItem(position)
										.toString().equalsIgnoreCase(
												ManageMyPainHelper.getAppContext().getString(
														R.string.all_spinner_label)))))
							getNewRecord().setRecordTime(null);
					} else {
						// Any other operator shows the picker again and rewrites the record time
						// from the start fields.
						UIUtils.showViews(time_picker_start_ll);
						hasTime = true;
						updateDisplay();
					}
					
					// save the last selection
					selected_item_time_filter = getOperatorAdapter()
							.getItem(position).toString();
					
					// update the section indicator color
					changeIndicationColor();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});

		if (isFilter()) {
			Calendar recordDate = Calendar.getInstance();

			// setFullDate means the range is taken from the stored records. It ends up false only
			// when an in-between criterion is found, and then that criterion's own bounds are used
			// instead.
			boolean setFullDate = false;
			if (getNewRecord().searchCriteria == null
					|| getNewRecord().searchCriteria.filterOperatorValues == null
					|| getNewRecord().searchCriteria.filterOperatorValues
							.isEmpty()) {
				setFullDate = true;
			}

			if (!setFullDate) {
				for (FilterOperatorValues values : getNewRecord().searchCriteria.filterOperatorValues) {
					
					// "in between" date filter case
					
					if (values.filterOperator.equalsIgnoreCase("><")) {
						setFullDate = false;
														
						String[] valuesArr = values.operatorValue.split(",");
						getNewRecord().setCreateDate(Long.parseLong(valuesArr[0]));
						getNewRecord().setUpdateDate(Long.parseLong(valuesArr[1]));
						break;
					}
					
					setFullDate = true;
					if (values.fieldName.equalsIgnoreCase("recordDate")) {
						// A stored date criterion moves the start fields to its day.
						recordDate.setTime(new Date(Long.parseLong(values.operatorValue)));
						mStartYear = recordDate.get(Calendar.YEAR);
						mStartMonth = recordDate.get(Calendar.MONTH);
						mStartDay = recordDate.get(Calendar.DAY_OF_MONTH);
					} else if (values.fieldName.equalsIgnoreCase("recordTime")) {
						// seconds since midnight
						long time = Util
								.getHoursMinutesInMillisFromMidnight(Long.parseLong(values.operatorValue)) / 1000;
						// The value is turned into seconds since midnight and then split. For
						// example, 52200 s gives hour 14 (50400 s) and minute 30 (the 1800 s
						// left).
						mHour = (int) (time / 3600);
						mMinute = (int) ((time % 3600) / 60);
					}
				}
			}

			if (setFullDate) {
				// Without a saved range, the range runs from the day of the earliest record to the
				// day of the latest. When there are no records, it runs from today to today.
				List<PainRecord> records = ManageMyPainHelper.getInstance().getRecordList();
				Calendar startDate = Calendar.getInstance();
				Calendar endDate = Calendar.getInstance();
				if (records == null || records.isEmpty()) {
					startDate.setTime(new Date(System.currentTimeMillis()));
					endDate.setTime(new Date(System.currentTimeMillis()));
				}
				else {
					// From the earliest to the latest record, whatever order the list is sorted in.
					startDate.setTime(records.get(0).getRecordTime());
					endDate.setTime(records.get(0).getRecordTime());
					for (PainRecord record : records) {
						if (record.getRecordTime().before(startDate.getTime()))
							startDate.setTime(record.getRecordTime());
						if (record.getRecordTime().after(endDate.getTime()))
							endDate.setTime(record.getRecordTime());
					}
				}
				// Both ends are moved to midnight. The end is stored one day later, at the next
				// midnight, so the last record's day falls inside the range.
				setInitialDayState(startDate);
				setInitialDayState(endDate);
				
				getNewRecord().setCreateDate(startDate.getTimeInMillis());
				getNewRecord().setUpdateDate(endDate.getTimeInMillis() + 86400000L);
			}

			Calendar startDate = Calendar.getInstance();
			startDate.setTime(new Date(getNewRecord().getCreateDate()));
			startDateDisplay.setText(GeneralUtils.formatDateLong(getContext(),
					startDate.getTime()));

			Calendar endDate = Calendar.getInstance();
			// The shown end is one day before the stored update date, which undoes the extra day
			// added when it was stored.
			endDate.setTime(new Date(getNewRecord().getUpdateDate() - 86400000L));
			endDateDisplay.setText(GeneralUtils.formatDateLong(getContext(),
					endDate.getTime()));

			View.OnClickListener inBetweenDateListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ManageMyPainHelper.getInstance().sendClick(getActivity(),
							getActivity().getString(R.string.ga_in_between_date));
					Calendar date = Calendar.getInstance();
					int type=DATE_TYPE_START_DATE;
					// One listener serves all four range views. The end display or its icon opens
					// the end date; any other view opens the start.
					if (view.equals(endDateDisplay)
							|| view.equals(endDateIv)) {
						type=DATE_TYPE_END_DATE;
					}
					date.setTime(new Date(type==DATE_TYPE_START_DATE ? getNewRecord()
							.getCreateDate() : getNewRecord()
							.getUpdateDate() - 86400000L));
					Dialog dateDialog = new DatePickerDialog(getActivity(),
							getBetweenDateSetListener(type), date
									.get(Calendar.YEAR), date
									.get(Calendar.MONTH), date
									.get(Calendar.DAY_OF_MONTH));
					dateDialog.show();
				}
			};

			startDateDisplay.setOnClickListener(inBetweenDateListener);
			startDateIv.setOnClickListener(inBetweenDateListener);
			endDateDisplay.setOnClickListener(inBetweenDateListener);
			endDateIv.setOnClickListener(inBetweenDateListener);
		}

		// All on duration hides the value row and clears both the typed value and the unit; any
		// other operator shows the row again.
		pain_length_operator_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,View selectedView, int position, long id) {
							
				if (isFilter()) {
					// "All" operator selected
					if (getOperatorAdapter().getItem(position).toString().equalsIgnoreCase(
									ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label))) {
						length_value_ll.setVisibility(View.INVISIBLE);
						hasDuration = false;
						length_pain_intermittent_value_et.setText("");
						getNewRecord().lengthOfPainUnit = null;
					} 
					else {
						UIUtils.showViews(length_value_ll);
						hasDuration = true;
					}
		
					// save the last selection
					selected_item_duration_filter = getOperatorAdapter()
							.getItem(position).toString();
					
					// update the section indicator color
					changeIndicationColor();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});


		// Pain type check boxes exist only for filter records. Each box whose value is found in
		// the saved painType text adds one to hasTypeOfPain, and toggling a box adds or removes
		// one, so the count follows the number of checked boxes.
		if (getNewRecord().type
				.equalsIgnoreCase(getAppHelper().getProperty(
						"record_type_filter"))) {

			length_pain_intermittent_cb = (CheckBox) ll
					.findViewById(R.id.length_pain_intermittent_cb);
			length_pain_constant_cb = (CheckBox) ll
					.findViewById(R.id.length_pain_constant_cb);
			length_pain_breakthrough_cb = (CheckBox) ll
					.findViewById(R.id.length_pain_breakthrough_cb);

			length_pain_intermittent_cb
					.setText(LangMap.getMap(getAppHelper().getString(
							R.string.database_timing_value_intermittent)));
			length_pain_constant_cb.setText(LangMap.getMap(getAppHelper()
					.getString(R.string.database_timing_value_constant)));
			length_pain_breakthrough_cb.setText(LangMap.getMap(getAppHelper()
					.getString(R.string.database_timing_value_breakthrough)));

			if (painType != null) {
				// painType is matched by substring, so a single stored value can check several
				// boxes.
				if (painType.indexOf(getAppHelper().getString(
						R.string.database_timing_value_intermittent)) > -1) {
					length_pain_intermittent_cb.setChecked(true);
					hasTypeOfPain++;
				}
				if (painType.indexOf(getAppHelper().getString(
						R.string.database_timing_value_breakthrough)) > -1) {
					length_pain_breakthrough_cb.setChecked(true);
					hasTypeOfPain++;
				}
				if (painType.indexOf(getAppHelper().getString(
						R.string.database_timing_value_constant)) > -1) {
					length_pain_constant_cb.setChecked(true);
					hasTypeOfPain++;
				}
			}

			length_pain_intermittent_cb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							getAppHelper().hideSoftKeyboard(getActivity(),
									parent);
							if (isChecked) {
								hasTypeOfPain++;
							} else {
								hasTypeOfPain--;
							}
							changeIndicationColor();
							notifyDataSetChanged();
							notifyDataSetInvalidated();
							accordion_panel_lv.invalidate();
						}
					});

			length_pain_constant_cb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							getAppHelper().hideSoftKeyboard(getActivity(),
									parent);
							if (isChecked) {
								hasTypeOfPain++;
							} else {
								hasTypeOfPain--;
							}
							changeIndicationColor();
							notifyDataSetChanged();
							notifyDataSetInvalidated();
							accordion_panel_lv.invalidate();
						}
					});

			length_pain_breakthrough_cb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							getAppHelper().hideSoftKeyboard(getActivity(),parent);
							if (isChecked) {
								hasTypeOfPain++;
							} else {
								hasTypeOfPain--;
							}
							changeIndicationColor();
							notifyDataSetChanged();
							notifyDataSetInvalidated();
							accordion_panel_lv.invalidate();
						}
					});
		}

		/* if a record is loaded for viewing or editing, check the radio button of its pain type */
		if (getNewRecord().lengthOfPainType != null) {
			// Only record-type entries set the radio buttons. A type that matches neither the
			// intermittent nor the constant label selects breakthrough.
			if (getNewRecord().type
					.equalsIgnoreCase(getAppHelper().getProperty(
							"record_type_record"))) {

				if (getNewRecord().lengthOfPainType
						.equalsIgnoreCase(DATA_TIMING_LABEL_INTERMITTENT))
					length_pain_intermittent_rb.setChecked(true);
				else if (getNewRecord().lengthOfPainType
						.equalsIgnoreCase(DATA_TIMING_LABEL_CONSTANT))
					length_pain_constant_rb.setChecked(true);
				else
					// breakthrough
					length_pain_breakthrough_rb.setChecked(true);

				hasTypeOfPain = 1;
			}

		} else {
			length_pain_type_rg.clearCheck();
		}

		// The unit order of seconds, minutes and hours fixes the positions 0, 1 and 2 used when
		// restoring the unit below and in updateDisplayEndTime.
		array_spinner = new String[3];
		array_spinner[0] = getAppHelper().getResources().getString(
				R.string.seconds_title_label);
		array_spinner[1] = getAppHelper().getResources().getString(
				R.string.minutes_title_label);
		array_spinner[2] = getAppHelper().getResources().getString(
				R.string.hours_title_label);

		ArrayAdapter adapter = new MySpinnerAdapter(getActivity(),
				android.R.layout.simple_spinner_item, array_spinner);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeUnit_sp.setAdapter(adapter);
				
		timeUnit_sp.setSelection(1);
		// The touch is consumed by returning true, so the spinner's own dropdown never opens.
		// Lifting the finger opens the unit dialog instead.
		timeUnit_sp.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showTypeChangeDialog();
				}
				
				return true;
			}
		});
		
		// A change of unit saves the typed number again in the new unit; for example, a typed 2
		// becomes two hours instead of two minutes.
		timeUnit_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View selectedView, int position, long id) {
			
				mUnitSpinnerPosition=position;				
				saveLengthOfPainValue(length_pain_intermittent_value_et
						.getText().toString());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Do nothing
			}
		});
		
		// if opening a recorded entry from "records" page, initialize the integer and duration UOM stored for it
		if (getNewRecord().lengthOfPainUnit != null) {

			// The stored unit chooses the spinner position. A unit that matches none of the three
			// leaves the minutes position set above.
			if (getNewRecord().lengthOfPainUnit
					.equalsIgnoreCase(getAppHelper().getResources().getString(
							R.string.database_duration_units_seconds))) {
				timeUnit_sp.setSelection(0);
			} else if (getNewRecord().lengthOfPainUnit
					.equalsIgnoreCase(getAppHelper().getResources().getString(
							R.string.database_duration_units_hours))) {
				timeUnit_sp.setSelection(2);
			} else if (getNewRecord().lengthOfPainUnit
					.equalsIgnoreCase(getAppHelper().getResources().getString(
							R.string.database_duration_units_minutes)))
				timeUnit_sp.setSelection(1);
			
		} else {
			// A record without a unit is given minutes, which matches the default spinner
			// position.
			getNewRecord().lengthOfPainUnit = getAppHelper()
					.getResources().getString(
							R.string.database_duration_units_minutes);
			timeUnit_sp.setSelection(1);
		}

		// For a loaded duration, the field shows the value in its stored unit, and the end is
		// rebuilt by adding the stored value as seconds to the start. For example, a start of
		// 10:00 and a value of 5400 give an end at 11:30 the same day.
		if (getNewRecord().lengthOfPainValue > 0) {

			length_pain_intermittent_value_et
					.setText(""
							+ Util.convertDurationReverse(
									getNewRecord().lengthOfPainValue,
									getNewRecord().lengthOfPainUnit));
			Calendar current = Calendar.getInstance();
			current.set(Calendar.HOUR_OF_DAY, mHour);
			current.set(Calendar.MINUTE, mMinute);
			current.set(Calendar.YEAR, mStartYear);
			current.set(Calendar.MONTH, mStartMonth);
			current.set(Calendar.DAY_OF_MONTH, mStartDay);

			current.add(Calendar.SECOND, getNewRecord().lengthOfPainValue);
			mEndHour = current.get(Calendar.HOUR_OF_DAY);
			mEndMinute = current.get(Calendar.MINUTE);
			mEndYear = current.get(Calendar.YEAR);
			mEndMonth = current.get(Calendar.MONTH);
			mEndDay = current.get(Calendar.DAY_OF_MONTH);
			
			hasDuration = true;
		}

		// SETUP LISTENERS
		mPickStartDate_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_start_date));
				// The picker opens on the current start date, and mStartDateSetListener stores the
				// choice.
				Dialog dateDialog = new DatePickerDialog(getActivity(),
						mStartDateSetListener, mStartYear, mStartMonth,
						mStartDay);
				dateDialog.show();
				getAppHelper().hideSoftKeyboard(getActivity(), parent);
			}
		});
		
		mStartDateDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_start_date));
				Dialog dateDialog = new DatePickerDialog(getActivity(),
						mStartDateSetListener, mStartYear, mStartMonth,
						mStartDay);
				dateDialog.show();
				getAppHelper().hideSoftKeyboard(getActivity(), parent);
			}
		});
		
		mPickEndDate_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_end_date));
				Dialog dateDialog;
				// Until an end time exists, the end date views open a time picker at the start
				// time first. After that they open a date picker on the end date, or on the start
				// date when only the end time was set.
				if (mEndHour == -1 || mEndMinute == -1) {
					dateDialog = new TimePickerDialog(getActivity(),
							mEndTimeSetListener, mHour, mMinute, false);
					dateDialog.show();
				} else {
					if (mEndYear == -1) {
						dateDialog = new DatePickerDialog(getActivity(),
								mEndDateSetListener, mStartYear, mStartMonth,
								mStartDay);
						dateDialog.show();
					} else {
						dateDialog = new DatePickerDialog(getActivity(),
								mEndDateSetListener, mEndYear, mEndMonth,
								mEndDay);
						dateDialog.show();
					}
				}
				getAppHelper().hideSoftKeyboard(getActivity(), parent);
			}
		});
		
		mEndDateDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_end_date));
				Dialog dateDialog;
				if (mEndHour == -1 || mEndMinute == -1) {
					dateDialog = new TimePickerDialog(getActivity(),
							mEndTimeSetListener, mHour, mMinute, false);
					dateDialog.show();
				} else {
					if (mEndYear == -1) {
						dateDialog = new DatePickerDialog(getActivity(),
								mEndDateSetListener, mStartYear, mStartMonth,
								mStartDay);
						dateDialog.show();
					} else {
						dateDialog = new DatePickerDialog(getActivity(),
								mEndDateSetListener, mEndYear, mEndMonth,
								mEndDay);
						dateDialog.show();
					}
				}
				getAppHelper().hideSoftKeyboard(getActivity(), parent);
			}
		});


		length_pain_intermittent_rb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						getAppHelper().hideSoftKeyboard(getActivity(), parent);
						if (isChecked) {
							getNewRecord().lengthOfPainType = LangMap
									.getReverseMap(length_pain_intermittent_rb
											.getText().toString());
							hasTypeOfPain = 1;
							changeIndicationColor();
						}
						notifyDataSetChanged();
						notifyDataSetInvalidated();
						accordion_panel_lv.invalidate();
					}
				});

		length_pain_constant_rb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,final boolean isChecked) {
						getAppHelper().hideSoftKeyboard(getActivity(), parent);
						if (isChecked) {
							length_pain_constant_rb.setChecked(true);
							getNewRecord().lengthOfPainType = LangMap
									.getReverseMap(length_pain_constant_rb.getText().toString());
							hasTypeOfPain = 1;
							changeIndicationColor();
						}
						notifyDataSetChanged();
						notifyDataSetInvalidated();
						accordion_panel_lv.invalidate();
					}
					});

		length_pain_breakthrough_rb.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
						getAppHelper().hideSoftKeyboard(getActivity(), parent);
						if (isChecked) {
							length_pain_breakthrough_rb.setChecked(true);
							getNewRecord().lengthOfPainType = LangMap
									.getReverseMap(length_pain_breakthrough_rb.getText().toString());
							hasTypeOfPain = 1;
							changeIndicationColor();
						}
							notifyDataSetChanged();
							notifyDataSetInvalidated();
							accordion_panel_lv.invalidate();				
					}
				});

		// The watcher is added after the stored duration was written into the field above, so
		// loading a record does not trigger it.
		length_pain_intermittent_value_et.addTextChangedListener(durationTextWatcher);

		mStartTimeDisplay = (TextView) select_time_create_view_ll.findViewById(R.id.timeDisplay);
		mPickStartTime_iv = (ImageView) select_time_create_view_ll.findViewById(R.id.pickTime_iv);
		
		mEndTimeDisplay = (TextView) select_time_ends_view_ll.findViewById(R.id.timeDisplay);
		mPickEndTime_iv = (ImageView) select_time_ends_view_ll.findViewById(R.id.pickTime_iv);
			
		// When the start time views are not in the create container, as in filter mode, the first
		// time views in the layout are used. The end keeps its own (hidden) views.
		if(mPickStartTime_iv==null) {
			mStartTimeDisplay = (TextView) ll.findViewById(R.id.timeDisplay);
			mPickStartTime_iv = (ImageView) ll.findViewById(R.id.pickTime_iv);
		}
		
		/* click on icon opens the start time picker */
		mPickStartTime_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_time));
				Dialog dateDialog = new TimePickerDialog(getActivity(),
						mStartTimeSetListener, mHour, mMinute, false);
				dateDialog.show();
			}
		});
		
		/* click on time display opens the start time picker */
		mStartTimeDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_time));
				Dialog dateDialog = new TimePickerDialog(getActivity(),
						mStartTimeSetListener, mHour, mMinute, false);
				dateDialog.show();
			}
		});

		// if end time hasn't been set, the picker starts at the start time
		mPickEndTime_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_time));
				Dialog dateDialog;
				if (mEndHour == -1) {
					dateDialog = new TimePickerDialog(getActivity(),
							mEndTimeSetListener, mHour, mMinute, false);
					dateDialog.show(); 
				} else {
					dateDialog = new TimePickerDialog(getActivity(),
							mEndTimeSetListener, mEndHour, mEndMinute, false);
					dateDialog.show();
				}
			}
		});
		
		mEndTimeDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageMyPainHelper.getInstance().sendClick(getActivity(),
						getActivity().getString(R.string.ga_pick_time));
				Dialog dateDialog;
				if (mEndHour == -1) {
					dateDialog = new TimePickerDialog(getActivity(),
							mEndTimeSetListener, mHour, mMinute, false);
					dateDialog.show();
				} else {
					dateDialog = new TimePickerDialog(getActivity(),
							mEndTimeSetListener, mEndHour, mEndMinute, false);
					dateDialog.show();
				}
			}
		});

		// The view is cached before the end is redrawn. Passing false to updateDisplayEndTime
		// leaves the duration field as loaded instead of deriving it from the end.
		changeIndicationColor();
		viewHolder = ll;

		updateDisplay();
		updateDisplayEndTime(false);

		return viewHolder;
	}
	
	/**
	 * Truncates a calendar to midnight of its own day, in place, so that range bounds compare by
	 * day.
	 */
	private void setInitialDayState(Calendar date) {
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
	
	TextWatcher durationTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// nothing to do
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing to do
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The typed text is saved first, and then the end follows it. An empty, zero or
			// unreadable value clears all end fields; otherwise the stored duration is added as
			// seconds to the start. updateDisplayEndTime(false) only redraws, so the field is not
			// rewritten while the user types.
			saveLengthOfPainValue(s.toString());
			if(getNewRecord().lengthOfPainValue == 0) {
				mEndHour = -1;
				mEndMinute = -1;
				mEndYear = -1;
				mEndMonth = -1;
				mEndDay = -1;
			} else {
				Calendar current = Calendar.getInstance();
				current.set(Calendar.HOUR_OF_DAY, mHour);
				current.set(Calendar.MINUTE, mMinute);
				current.set(Calendar.YEAR, mStartYear);
				current.set(Calendar.MONTH, mStartMonth);
				current.set(Calendar.DAY_OF_MONTH, mStartDay);

				current.add(Calendar.SECOND, getNewRecord().lengthOfPainValue);
				mEndHour = current.get(Calendar.HOUR_OF_DAY);
				mEndMinute = current.get(Calendar.MINUTE);
				mEndYear = current.get(Calendar.YEAR);
				mEndMonth = current.get(Calendar.MONTH);
				mEndDay = current.get(Calendar.DAY_OF_MONTH);
			}
			updateDisplayEndTime(false);
		}
	};
	
	
	/**
	 * Empty text, or text that fails to parse, stores 0. The unit is found by comparing the
	 * spinner item at mUnitSpinnerPosition with the three unit labels, and Util.convertDuration
	 * turns the number and the unit name into the record value. An item that matches no label
	 * leaves the old value in place.
	 */
	private void saveLengthOfPainValue(String value) {
		if (value.equals("")) {
			getNewRecord().lengthOfPainValue = 0;
		} else {
			try {

				if (timeUnit_sp.getItemAtPosition(mUnitSpinnerPosition).toString().equalsIgnoreCase(
								getAppHelper().getResources().getString(
										R.string.seconds_title_label)))
					getNewRecord().lengthOfPainValue = Util
							.convertDuration(Integer.parseInt(value),
									getAppHelper()
											.getResources()
											.getString(
													R.string.database_duration_units_seconds));
				else if (timeUnit_sp.getItemAtPosition(mUnitSpinnerPosition).toString().equalsIgnoreCase(getAppHelper().getResources().getString(R.string.minutes_title_label)))
					getNewRecord().lengthOfPainValue = Util
							.convertDuration(Integer.parseInt(value),
									getAppHelper()
											.getResources()
											.getString(
													R.string.database_duration_units_minutes));
				else if (timeUnit_sp.getItemAtPosition(mUnitSpinnerPosition).toString().equalsIgnoreCase(getAppHelper().getResources().getString(R.string.hours_title_label)))
					getNewRecord().lengthOfPainValue = Util
							.convertDuration(Integer.parseInt(value),
									getAppHelper()
											.getResources()
											.getString(
													R.string.database_duration_units_hours));
			} catch (Exception e) {
				getNewRecord().lengthOfPainValue = 0;
			}

		}
	}
	
	/**
	 * Each listener keeps its own dateType, so one factory serves both range ends. A picked day is
	 * truncated to midnight before any check.
	 */
	private DatePickerDialog.OnDateSetListener getBetweenDateSetListener(final int dateType) {
		return new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				setInitialDayState(calendar);

				hasDate = true;
				if (dateType == DATE_TYPE_START_DATE) {
					// A start is refused unless it lies before the stored update date, which is
					// the end day plus one day, so the start and end may fall on the same day. On
					// refusal, only hasDate has changed.
					if (getNewRecord().getUpdateDate() <= calendar.getTimeInMillis()) {
						Toast.makeText(
								getActivity(),
								getActivity().getResources().getString(
										R.string.error_start_end_time),
								Toast.LENGTH_LONG).show();
						return;
					}
					getNewRecord().setCreateDate(calendar.getTimeInMillis());
					startDateDisplay.setText(GeneralUtils.formatDate(
							getContext(), calendar.getTime()));
				} else {
					// An end earlier than the start day is refused, while an end on the start day
					// is allowed. The update date is stored as the next midnight, as in getView.
					if (getNewRecord().getCreateDate() > calendar.getTimeInMillis()) {
						Toast.makeText(
								getActivity(),
								getActivity().getResources().getString(
										R.string.error_start_end_time),
								Toast.LENGTH_LONG).show();
						return;
					}
					getNewRecord().setUpdateDate(calendar.getTimeInMillis() + 86400000L);
					endDateDisplay.setText(GeneralUtils.formatDate(
							getContext(), calendar.getTime()));
				}

				changeIndicationColor();
				
			}
		};
	}

	/**
	 * Update the date and time in the layout
	 */
	private void updateDisplay() {
		// Builds the start from the five start fields with seconds and milliseconds zeroed, and
		// writes it into the record time. Each call therefore overwrites whatever record time was
		// set, including a null set by the All operators.
		Calendar date = Calendar.getInstance();
		date.set(mStartYear, mStartMonth, mStartDay, mHour, mMinute, 0);
		date.set(Calendar.MILLISECOND, 0);

		mStartTimeDisplay.setText(GeneralUtils.formatTime(getContext(), date
				.getTime()));

		getNewRecord().setRecordTime(new Date(date.getTimeInMillis()));

		mStartDateDisplay.setText(GeneralUtils.formatDateLong(getContext(), date
				.getTime()));

		notifyDataSetChanged();
	}

	/**
	 * At the changing of either date or time from the pop-up dialogs, the total
	 * and shown in the UI date and time has to be updated
	 */
	private void updateDisplayEndTime(boolean updateDuration) {
		// With no end time, only the displays are cleared, plus the duration field when
		// updateDuration is true.
		if (mEndHour != -1 && mEndMinute != -1) {
			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();

			start.set(mStartYear, mStartMonth, mStartDay, mHour, mMinute);
			// An end without a date of its own is placed on the start day.
			if (mEndYear == -1) {
				end.set(mStartYear, mStartMonth, mStartDay, mEndHour, mEndMinute);
			} else {
				end.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute);
			}

			// Up to three steps bring the end past the start: move it one day on, then fall back
			// to the start day, then move one day on from there. For example, a start of D 10:00
			// with an end of D-3 09:00 becomes D-2 09:00, then D 09:00, then D+1 09:00; an end of
			// D-1 23:00 against a start of D 22:00 is settled by the first step at D 23:00.
			if (end.before(start)) {
				end.add(Calendar.DATE, 1);
				mEndYear = end.get(Calendar.YEAR);
				mEndMonth = end.get(Calendar.MONTH);
				mEndDay = end.get(Calendar.DAY_OF_MONTH);
			}

			if (end.before(start)) {
				mEndYear = mStartYear;
				mEndMonth = mStartMonth;
				mEndDay = mStartDay;

				end.set(mStartYear, mStartMonth, mStartDay, mEndHour, mEndMinute);
			}

			if (end.before(start)) {
				end.add(Calendar.DATE, 1);
				mEndYear = end.get(Calendar.YEAR);
				mEndMonth = end.get(Calendar.MONTH);
				mEndDay = end.get(Calendar.DAY_OF_MONTH);
			}

			// The watcher is removed while the field is rewritten, so that it does not rebuild the
			// end from the rounded duration; it is added back afterwards.
			if(updateDuration) {
				long durationMinutes = (end.getTimeInMillis() - start
						.getTimeInMillis()) / 1000 / 60;
				
				((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
						.removeTextChangedListener(durationTextWatcher);
				
				// Above 1440 minutes (one day) the duration is shown in hours, otherwise in
				// minutes. The unit position is set by hand so the save below uses the new unit
				// straight away, and the record takes that unit as the unit dialog reads it.
				if (durationMinutes > (60 * 24)) {
					mUnitSpinnerPosition = 2;
					timeUnit_sp.setSelection(2);
					getNewRecord().lengthOfPainUnit = getAppHelper().getResources().getString(
							R.string.database_duration_units_hours);

					// Hours are rounded to the nearest half and then cut to a whole number. 1530
					// minutes are 25.5 hours, stay 25.5 after rounding and show as 25; 1545
					// minutes are 25.75 hours, round to 26 and show as 26.
					float hours = ((float) durationMinutes) / 60;
					float hoursRounded = (float) (Math.round(hours * 2)) / 2;
					((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
							.setText("" + (int) hoursRounded);
				} else {
					mUnitSpinnerPosition = 1;
					timeUnit_sp.setSelection(1);
					getNewRecord().lengthOfPainUnit = getAppHelper().getResources().getString(
							R.string.database_duration_units_minutes);
					((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
							.setText("" + (int) durationMinutes);
				}
	
				// The shown number is saved under the unit just set, so the record's duration
				// comes from the shown, possibly rounded, number rather than from the exact span.
				saveLengthOfPainValue(((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
						.getText().toString());
				
				((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
						.addTextChangedListener(durationTextWatcher);
			}

			Calendar date = Calendar.getInstance();
			// The end is drawn from the end fields, which the steps above may have moved forward.
			date.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, 0);
			date.set(Calendar.MILLISECOND, 0);

			mEndTimeDisplay.setText(GeneralUtils.formatTime(getContext(), date
					.getTime()));

			mClearEndDateIv.setVisibility(View.VISIBLE);

			// mEndYear stays -1 when the end has no date of its own and was not moved, meaning it
			// lies on the start day; the end date display is then left blank.
			if (mEndYear == -1) {
				mEndDateDisplay.setText("");
			} else {
				mEndDateDisplay.setText(GeneralUtils.formatDateLong(
						getContext(), date.getTime()));
			}
		} else {
			mEndDateDisplay.setText("");
			mEndTimeDisplay.setText("");
			if(updateDuration) {
				((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
						.removeTextChangedListener(durationTextWatcher);
				((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et)).setText("");
				((EditText) viewHolder.findViewById(R.id.record_pain_duration_value_et))
						.addTextChangedListener(durationTextWatcher);
			}
			mClearEndDateIv.setVisibility(View.GONE);

		}
	}

	/**
	 * set to c the date of the record
	 * @param c the date
	 */
	private void setDate(Calendar c) {
		mStartYear = c.get(Calendar.YEAR);
		mStartMonth = c.get(Calendar.MONTH);
		mStartDay = c.get(Calendar.DAY_OF_MONTH);
	}
	/**
	 * set to c the time of the record
	 * @param c the time
	 */
	private void setTime(Calendar c) {
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
	}

	/**
	 * Pops up a dialog for selection of the Unit of measurement for duration
	 * (seconds, minutes or hours)
	 */
	private void showTypeChangeDialog() {

		// Only one unit dialog is shown at a time.
		if (alertDialogType == null || !alertDialogType.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final String[] items = {
					getAppHelper()
							.getResources()
							.getString(R.string.seconds_title_label),
					getAppHelper().getResources().getString(
							R.string.minutes_title_label),
					getAppHelper()
							.getResources()
							.getString(R.string.hours_title_label) };
			builder.setTitle(getAppHelper().getString(R.string.input_duration_header))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
														
							// value is the current duration expressed in the current unit. After
							// the unit is swapped, it is saved again, and the spinner is moved to
							// the chosen unit, whose listener saves the field's number in that
							// unit. The typed number stays while its meaning changes; for example,
							// 90 minutes becomes 90 hours.
							int value = Util
									.convertDurationReverse(
											getNewRecord().lengthOfPainValue,
											getNewRecord().lengthOfPainUnit);
							String lengthOfPainUnit = null;
							
							if (items[which]
									.equalsIgnoreCase(getAppHelper()
											.getResources()
											.getString(
													R.string.seconds_title_label)))
								lengthOfPainUnit = getAppHelper()
										.getResources()
										.getString(
												R.string.database_duration_units_seconds);
							else if (items[which]
									.equalsIgnoreCase(getAppHelper().getResources().getString(R.string.minutes_title_label)))
								lengthOfPainUnit = getAppHelper()
										.getResources()
										.getString(
												R.string.database_duration_units_minutes);
							else if (items[which]
									.equalsIgnoreCase(getAppHelper()
											.getResources()
											.getString(
													R.string.hours_title_label)))
								lengthOfPainUnit = getAppHelper()
										.getResources()
										.getString(
												R.string.database_duration_units_hours);

							
							getNewRecord().lengthOfPainUnit = lengthOfPainUnit;
							saveLengthOfPainValue("" + value);

							if (viewHolder != null) {
								// The spinner entry equal to the chosen label is selected; the
								// dialog items and the spinner share the same three labels in the
								// same order.
								for (int i = 0; i < 3; i++) {
									if (((Spinner) viewHolder
											.findViewById(R.id.timeUnit_sp))
											.getItemAtPosition(i)
											.equals(items[which])) {
										((Spinner) viewHolder
												.findViewById(R.id.timeUnit_sp))
												.setSelection(i);
										break;
									}
								}
							}

							notifyDataSetChanged();
						}
					});

			alertDialogType = builder.create();
			alertDialogType.show();
		}
	}

	@Override
	protected ComponentType getComponentType() {
		return ComponentType.Timing;
	}

	@Override
	public boolean isHaveChanged() {
		boolean isChanged;

		// In filter mode, any checked pain type box counts as a change. When there are no boxes, a
		// stored pain type that contains one of the three values counts instead.
		if (isFilter()) {

			if (length_pain_intermittent_cb != null
					&& length_pain_constant_cb != null
					&& length_pain_breakthrough_cb != null) {

				if (length_pain_breakthrough_cb.isChecked()
						|| length_pain_constant_cb.isChecked()
						|| length_pain_intermittent_cb.isChecked()) {
					return true;
				}

			} else if ((getNewRecord() != null)
					&& getNewRecord().searchCriteria != null) {
				if (getNewRecord().searchCriteria.filterOperatorValues != null) {
					for (FilterOperatorValues filterOperatorValues : getNewRecord().searchCriteria.filterOperatorValues) {

						if (filterOperatorValues.fieldName.equalsIgnoreCase("lengthOfPainType")) {
							
							String painType = filterOperatorValues.operatorValue;

							if (painType != null
									&& (painType
											.indexOf(getAppHelper()
													.getString(
															R.string.database_timing_value_intermittent)) > -1
											|| painType
													.indexOf(getAppHelper()
															.getString(
																	R.string.database_timing_value_breakthrough)) > -1 || painType
											.indexOf(getAppHelper().getString(
													R.string.database_timing_value_constant)) > -1)) {
								return true;
							}
						}

					}
				}
			}
			
			// Once any operator selection is known, the answer rests on the selections alone: it
			// is true if any of them is not All. When none is known, a stored date, time or
			// duration criterion counts; otherwise the record check below decides.
			if ((selected_item_date_filter != null ) || (selected_item_duration_filter) != null || (selected_item_time_filter!= null)) {
				 if (((selected_item_date_filter != null) && (!selected_item_date_filter.equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))) ||
					 ((selected_item_time_filter != null) && (!selected_item_time_filter.equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))) ||
					 ((selected_item_duration_filter != null)&& (!selected_item_duration_filter.equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label))))) {
						isChanged = true;
				 } else isChanged = false;
				 return isChanged;
			} else {
				if ((getNewRecord() != null)
						&& getNewRecord().searchCriteria != null) {
					if (getNewRecord().searchCriteria.filterOperatorValues != null) {
						for (FilterOperatorValues filterOperatorValues : getNewRecord().searchCriteria.filterOperatorValues) {
							if (filterOperatorValues.fieldName.equalsIgnoreCase("recordDate")
								|| filterOperatorValues.fieldName.equalsIgnoreCase("recordTime")
								|| filterOperatorValues.fieldName.equalsIgnoreCase("lengthOfPainValue"))
								return true;
						}
					}
				}
			}
		}

		// For a record, and for a filter with nothing else set, a pain type or a positive duration
		// counts as a change.
		isChanged = (getNewRecord().lengthOfPainType != null)
				|| (getNewRecord().lengthOfPainValue > 0);

		return isChanged;
	}
}
