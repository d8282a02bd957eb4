/*
 * Builds the timing section of a record form and keeps it in step with the shared new record.
 * Three operator spinners choose how the record date, the time of day and the pain duration are
 * matched, and the date, time and duration rows are shown only for choices other than the "all"
 * label. In filter mode there are also pain-type checkboxes. On first inflation getView seeds the
 * start date, start time, date range and duration from the record and its saved search criteria,
 * then wires listeners that write each pick back into that record. The start fields, the derived
 * end fields and the duration text are shared state: updateDisplay pushes the start moment to the
 * views and the record, updateEndTime adds the duration to derive an end moment, and
 * updateDisplayEndTime keeps that end after the start and can rewrite the duration from it.
 * isHaveChanged reports whether any timing criterion is active.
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
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.Constants;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.component.adapter.MySpinnerAdapter;
import com.calrinor.mmp.component.sectionadapter.base.SectionType;
import com.calrinor.mmp.db.RecordsCache;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.util.GATracker;
import com.calrinor.mmp.util.GeneralUtils;
import com.calrinor.mmp.util.LangMap;
import com.calrinor.mmp.util.MMPLog;
import com.calrinor.mmp.util.UIUtils;
import com.calrinor.mmp.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Section adapter that shows a single timing view; all of its state lives in the fields below and
 * in the record returned by getNewRecord.
 */
public class TimingFilterSectionAdapter extends AbstractSectionAdapter
{
  /**
   * Log tag for the MMPLog calls in this adapter.
   */
  private static final String       TAG                              = TimingFilterSectionAdapter.class.getSimpleName();

  /**
   * Selector for getBetweenDateSetListener, so one listener factory can update either end of the
   * between-dates range: 0 edits the create date (range start) and 1 edits the update date (range
   * end).
   */
  private static final int          DATE_TYPE_START_DATE             = 0;
  private static final int          DATE_TYPE_END_DATE               = 1;

  /**
   * These pain-type labels are resolved once, from the application singleton's resources, when the
   * class is first loaded.
   */
  private static final String       DATA_TIMING_LABEL_INTERMITTENT   = ManageMyPainHelper.getInstance().getResources()
                                                                         .getString(R.string.database_timing_value_intermittent);
  private static final String       DATA_TIMING_LABEL_CONSTANT       = ManageMyPainHelper.getInstance().getResources()
                                                                         .getString(R.string.database_timing_value_constant);
  private static final String       DATA_TIMING_LABEL_BREAKTHROUGH   = ManageMyPainHelper.getInstance().getResources()
                                                                         .getString(R.string.database_timing_value_breakthrough);

  /**
   * Start date and time-of-day fields in Calendar terms (MONTH is zero-based). They stay -1 until
   * getView seeds them from the record or a saved criterion.
   */
  private int                       mStartYear                       = -1;
  private int                       mStartMonth                      = -1;
  private int                       mStartDay                        = -1;
  /**
   * End moment derived from the start plus the duration. -1 means no end: updateDisplayEndTime
   * skips its range work while mEndHour or mEndMinute is -1, and updateEndTime resets all five
   * fields to -1 when the duration is zero.
   */
  private int                       mEndYear                         = -1;
  private int                       mEndMonth                        = -1;
  private int                       mEndDay                          = -1;
  private int                       mHour                            = -1;
  private int                       mMinute                          = -1;
  private int                       mEndHour                         = -1;
  private int                       mEndMinute                       = -1;
  /**
   * Last indices picked on the time and date operator spinners. The time listener reads
   * mDateOperatorPosition to decide whether to clear the record time.
   */
  private int                       mTimeOperatorPosition            = 0;
  private int                       mDateOperatorPosition            = 0;
  /**
   * Index into array_spinner (0 seconds, 1 minutes, 2 hours). saveLengthOfPainValue reads the unit
   * spinner label at this index, so this field, not the spinner's visible selection, decides which
   * unit the duration text is converted from.
   */
  private int                       mUnitSpinnerPosition             = 1;                                                                   // Default
                                                                                                                                             // minutes

  private TextView                  mStartDateDisplay;
  private TextView                  mStartTimeDisplay;
  private ImageView                 mPickStartDate_iv;
  private ImageView                 mPickStartTime_iv;
  private Spinner                   timeUnit_sp;
  /**
   * Pain-type checkboxes. They are looked up only when the record is of Filter type and stay null
   * otherwise, and isHaveChanged uses that null to choose where it reads pain types from.
   */
  CheckBox                          length_pain_intermittent_cb;
  CheckBox                          length_pain_breakthrough_cb;
  CheckBox                          length_pain_constant_cb;
  /**
   * Views of the between-dates range: a start row and an end row, each with a text display and a
   * picker icon.
   */
  private ImageView                 startDateIv;
  private ImageView                 endDateIv;
  private TextView                  startDateDisplay;
  private TextView                  endDateDisplay;
  /**
   * Duration input. durationTextWatcher recomputes the end moment on every edit, so code that
   * writes to it and must not trigger that step detaches the watcher first.
   */
  EditText                          length_pain_intermittent_value_et;
  /**
   * Kept so showTypeChangeDialog does not open a second unit dialog while one is already showing.
   */
  AlertDialog                       alertDialogType;

  /**
   * Label currently chosen on each operator spinner. Each is null until a saved criterion or a
   * user pick sets it. isHaveChanged treats null as untouched and the "all" label as inactive.
   */
  String                            selected_item_date_filter;
  String                            selected_item_time_filter;
  String                            selected_item_duration_filter;
  
  /**
   * Builds and wires the section only when convertView is null. A recycled view is returned as it
   * is, so every field and listener is set up once, on the first inflation. The order of the steps
   * matters: the start fields are seeded, saved criteria restore the spinners, the date range and
   * duration are filled in, and the duration text watcher is attached last.
   */
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) 
  {
    // Kept for the hideSoftKeyboard calls in the listeners below.
    this.parent = parent;
    LayoutInflater inflater = getActivity().getLayoutInflater();
    if (convertView == null)
    {
      convertView = (LinearLayout) inflater.inflate(R.layout.section_layout_timing_filter, parent, false);
      LinearLayout selectDateValueLl = (LinearLayout) convertView.findViewById(R.id.select_date_value_ll);
      LinearLayout date_picker_ll = (LinearLayout) convertView.findViewById(R.id.date_picker);
      LinearLayout lnBetweenDates = (LinearLayout) convertView.findViewById(R.id.ln_between);
      LinearLayout frStartLayout = (LinearLayout) convertView.findViewById(R.id.start_date);
      LinearLayout frEndLayout = (LinearLayout) convertView.findViewById(R.id.end_date);
      
      LinearLayout selectTimeValueLl = (LinearLayout) convertView.findViewById(R.id.select_time_value_ll);
      LinearLayout time_picker_start_ll = (LinearLayout) convertView.findViewById(R.id.time_picker);
      LinearLayout length_value_ll = (LinearLayout) convertView.findViewById(R.id.length_value_ll);
      length_pain_intermittent_value_et = (EditText) convertView.findViewById(R.id.record_pain_duration_value_et);
      timeUnit_sp = (Spinner) convertView.findViewById(R.id.timeUnit_sp);
      Spinner date_operator_sp = (Spinner) convertView.findViewById(R.id.date_operator_sp);
      Spinner time_operator_sp = (Spinner) convertView.findViewById(R.id.time_operator_sp);
      Spinner pain_length_operator_sp = (Spinner) convertView.findViewById(R.id.pain_length_operator_sp);

      // The picker rows start hidden. They are shown only when a restored criterion or a spinner
      // pick uses an operator other than "all".
      length_value_ll.setVisibility(View.GONE);
      date_picker_ll.setVisibility(View.GONE);
      time_picker_start_ll.setVisibility(View.GONE);

      // The single date row and the two range rows hold the same child ids, so each id is looked
      // up inside its own container. findViewById on convertView would return only the first
      // match.
      mStartDateDisplay = (TextView) date_picker_ll.findViewById(R.id.dateDisplay);
      mPickStartDate_iv = (ImageView) date_picker_ll.findViewById(R.id.pickDate_iv);
      // The keyboard offers digits only, but unit conversion can still put decimal text into the
      // field through setText, and parseDouble accepts that text.
      length_pain_intermittent_value_et.setInputType(InputType.TYPE_CLASS_NUMBER);

      startDateDisplay = (TextView) frStartLayout.findViewById(R.id.dateDisplay);
      startDateIv = (ImageView) frStartLayout.findViewById(R.id.pickDate_iv);
      endDateDisplay = (TextView) frEndLayout.findViewById(R.id.dateDisplay);
      endDateIv = (ImageView) frEndLayout.findViewById(R.id.pickDate_iv);

      // Start date: if the record has a time, its instant plus the stored offset is read in UTC,
      // which gives the wall-clock fields of that offset. For example, 10:00 UTC with an offset of
      // 7,200,000 ms reads as 12:00. Without a record time, the current time in the device zone is
      // used.
      Calendar c = Calendar.getInstance();
      if (getNewRecord().getRecordTime() != null)
      {
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(getNewRecord().getRecordTime().getTime() + getNewRecord().getTimeOffset());
      }
      setDate(c);
      Calendar c_time = Calendar.getInstance();
      if (getNewRecord().getRecordTime() != null)
      {
        c_time.setTimeZone(TimeZone.getTimeZone("UTC"));
        c_time.setTimeInMillis(getNewRecord().getRecordTime().getTime() + getNewRecord().getTimeOffset());
      }
      // The time fields are seeded only while they are still -1, so a time that is already set is
      // kept.
      if ((mHour == -1) || (mMinute == -1))
      {
        setTime(c_time);
      }

      // All three spinners are set to index 0 before their listeners are attached further down.
      date_operator_sp.setAdapter(getExtendedOperatorAdapter());
      date_operator_sp.setSelection(0, true);
      time_operator_sp.setAdapter(getOperatorAdapter());
      time_operator_sp.setSelection(0, true);
      pain_length_operator_sp.setAdapter(getOperatorAdapter());
      pain_length_operator_sp.setSelection(0, true);
      // Restores saved criteria. The lengthOfPainType entry is kept in painType for the checkbox
      // pass later on. Every other entry selects its spinner by operator label and reveals the
      // matching picker row.
      if ((getNewRecord() != null) && (getNewRecord().searchCriteria != null)
          && (getNewRecord().searchCriteria.filterOperatorValues != null))
      {
        for (FilterOperatorValues filterOperatorValues : getNewRecord().searchCriteria.filterOperatorValues)
        {
          if (filterOperatorValues.fieldName.equalsIgnoreCase("lengthOfPainType"))
          {
            painType = (filterOperatorValues.operatorValue);
            continue;
          }
          // The index i found in array_operator_spinner_full is applied directly to the date, time
          // or length spinner. Those adapters must therefore list their operators in the same
          // order as that list.
          for (int i = 0; i < array_operator_spinner_full.size(); i++)
          {
            if (array_operator_spinner_full.get(i).equalsIgnoreCase(
                getAppHelper().getReverseOperator(filterOperatorValues.filterOperator)))
            {
              if (filterOperatorValues.fieldName.equalsIgnoreCase("recordDate"))
              {
                date_operator_sp.setSelection(i, true);
                // "><" marks a between-dates criterion. It shows the two range rows instead of the
                // single date picker.
                if (filterOperatorValues.filterOperator.equalsIgnoreCase("><"))
                {
                  lnBetweenDates.setVisibility(TextView.VISIBLE);
                }
                else
                {
                  UIUtils.showViews(date_picker_ll);
                }
                hasDate = true;
                // Only the first restored label is kept, so a later entry for the same field does
                // not overwrite it.
                if (selected_item_date_filter == null)
                {
                  selected_item_date_filter = (String) date_operator_sp.getSelectedItem();
                }
                break;
              }
              else if (filterOperatorValues.fieldName.equalsIgnoreCase("recordTime"))
              {
                time_operator_sp.setSelection(i, true);
                UIUtils.showViews(time_picker_start_ll);
                hasTime = true;
                if (selected_item_time_filter == null)
                {
                  selected_item_time_filter = (String) time_operator_sp.getSelectedItem();
                }
                break;
              }
              else if (filterOperatorValues.fieldName
                  .equalsIgnoreCase("lengthOfPainValue"))
              {
                pain_length_operator_sp.setSelection(i, true);
                UIUtils.showViews(length_value_ll);
                hasDuration = true;
                if (selected_item_duration_filter == null)
                {
                  selected_item_duration_filter = (String) pain_length_operator_sp.getSelectedItem();
                }
                break;
              }
            }
            // Runs once for each operator index whose label does not match, until a match breaks
            // out of the loop.
            changeIndicationColor();
          }
        }
      }

      // The date operator has three modes, chosen by label. "All" hides both date rows and clears
      // hasDate. The in-between label shows the range rows. Any other operator shows the single
      // date picker.
      date_operator_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
          mDateOperatorPosition = position;
          if (getExtendedOperatorAdapter().getItem(position).toString()
              .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))
          {
            date_picker_ll.setVisibility(LinearLayout.GONE);
            lnBetweenDates.setVisibility(LinearLayout.GONE);
            hasDate = false;
            // When the date is "all" and the time operator is also on "all", the record time is
            // set to null.
            if ((getExtendedOperatorAdapter().getItem(position).toString()
                .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))
                && (getOperatorAdapter().getItem(mTimeOperatorPosition).toString()
                    .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label))))
            {
              getNewRecord().setRecordTime(null);
            }
          }
          else if (getExtendedOperatorAdapter().getItem(position).toString()
              .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.in_between_spinner_label)))
          {
            date_picker_ll.setVisibility(LinearLayout.GONE);
            lnBetweenDates.setVisibility(LinearLayout.VISIBLE);
            hasDate = true;
          }
          else
          {
            date_picker_ll.setVisibility(LinearLayout.VISIBLE);
            lnBetweenDates.setVisibility(LinearLayout.GONE);
            hasDate = true;
          }
          // Stored so that isHaveChanged can tell whether the date criterion is active.
          selected_item_date_filter = getExtendedOperatorAdapter().getItem(position).toString();
          changeIndicationColor();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {}
      });
      // The time operator works the same way: "all" hides the time picker and clears hasTime, and
      // any other choice shows it.
      time_operator_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
          mTimeOperatorPosition = position;
          if (getOperatorAdapter().getItem(position).toString()
              .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))
          {
            time_picker_start_ll.setVisibility(LinearLayout.GONE);
            hasTime = false;
            
            // The record time is cleared here only when the shown condition on the date operator
            // position also holds.
            if(mDateOperatorPosition == 4 ||(getOperatorAdapter().getItem(mDateOperatorPosition).toString()
                .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)) &&
                getOperatorAdapter().getItem(position).toString()
                .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))
                )
            {
              getNewRecord().setRecordTime(null);
            }
          }
          else
          {
            UIUtils.showViews(time_picker_start_ll);
            hasTime = true;
          }
          selected_item_time_filter = getOperatorAdapter().getItem(position).toString();
          changeIndicationColor();
          // Refreshes the start displays and writes the record time again from the current start
          // fields.
          updateDisplay();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {}
      });

      // Get start date
      Calendar recordDate = Calendar.getInstance();
      // shouldFill means "derive the default date range". It starts true when there are no saved
      // criteria at all.
      boolean shouldFill = false;
      if ((getNewRecord().searchCriteria == null) || (getNewRecord().searchCriteria.filterOperatorValues == null)
          || (getNewRecord().searchCriteria.filterOperatorValues.isEmpty()))
      {
        shouldFill = true;
      }
      if (!shouldFill)
      {
        // A "><" entry holds "start,end" in milliseconds and sets the create and update dates
        // directly; shouldFill ends false and the loop stops, so entries after it are not read.
        // Any other entry sets shouldFill to true, and recordDate and recordTime entries also seed
        // the start date and time fields.
        for (FilterOperatorValues values : getNewRecord().searchCriteria.filterOperatorValues)
        {
          if (values.filterOperator.equalsIgnoreCase("><"))
          {
            shouldFill = false;
            String[] valuesArr = values.operatorValue.split(",");
            getNewRecord().setCreateDate(Long.parseLong(valuesArr[0]));
            getNewRecord().setUpdateDate(Long.parseLong(valuesArr[1]));
            break;
          }
          shouldFill = true;
          if (values.fieldName.equalsIgnoreCase("recordDate"))
          {
            recordDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Uses the same reading as above: offset added, fields taken in UTC.
            recordDate.setTime(new Date(Long.parseLong(values.operatorValue) + getNewRecord().getTimeOffset()));
            mStartYear = recordDate.get(Calendar.YEAR);
            mStartMonth = recordDate.get(Calendar.MONTH);
            mStartDay = recordDate.get(Calendar.DAY_OF_MONTH);
          }
          else if (values.fieldName.equalsIgnoreCase("recordTime"))
          {
            // The helper's result divided by 1000 is split into hours and minutes. For example,
            // 52,200 gives 52,200 / 3600 = 14 hours and (52,200 % 3600) / 60 = 30 minutes.
            long time = Util.getHoursMinutesInMillisFromMidnight(Long.parseLong(values.operatorValue)) / 1000;
            mHour = (int) (time / 3600);
            mMinute = (int) ((time % 3600) / 60);
          }
        }
      }
      if (shouldFill)
      {
        // The default range runs from the last cached record to the first. This relies on the
        // cache list being ordered newest first. With no records, both ends are today.
        List<PainRecord> records = RecordsCache.get().getRecordList();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        if ((records == null) || (records.isEmpty()))
        {
          // Not records. Populate current date
          startDate.setTime(new Date(System.currentTimeMillis()));
          endDate.setTime(new Date(System.currentTimeMillis()));
        }
        else
        {
          // Initial state:
          // Start date: older recordTime date-only in records
          // End date: newer recordTime date-only in records
          startDate.setTime(new Date(records.get(records.size() - 1).getRecordTime().getTime()));
          endDate.setTime(new Date(records.get(0).getRecordTime().getTime()));
        }
        // Both ends are cut to midnight so that the range covers whole days.
        setInitialDayState(startDate);
        setInitialDayState(endDate);
        getNewRecord().setCreateDate(startDate.getTimeInMillis()); 
        // The end is set to the last second of its day: midnight + 86,400,000 − 1,000 ms gives
        // 23:59:59. The int product, 86,399,000, fits well inside the int range.
        getNewRecord().setUpdateDate(endDate.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1000); 
      }
      
      // Display start date
      Calendar startDate = Calendar.getInstance();
      // Like every date and time display here, this adds the device zone offset at that instant to
      // the date before passing it to the formatter.
      startDate.setTime(new Date(getNewRecord().getCreateDate()));
      startDateDisplay.setText(GeneralUtils.formatDateLong(this.getContext(), new Date(startDate.getTime().getTime()
          + startDate.getTimeZone().getOffset(startDate.getTimeInMillis()))));

      // Display end date
      Calendar endDate = Calendar.getInstance();
      endDate.setTime(new Date(getNewRecord().getUpdateDate()));
      endDateDisplay.setText(GeneralUtils.formatDateLong(this.getContext(), new Date(endDate.getTime().getTime()
          + endDate.getTimeZone().getOffset(endDate.getTimeInMillis()))));

      // One listener serves all four range views. The view that was tapped picks which end is
      // edited, and the picker opens on that end's stored date.
      View.OnClickListener inBetweenDateListener = new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          GATracker.sendClick(getActivity(), TimingFilterSectionAdapter.class.getSimpleName(),
              getActivity().getString(R.string.ga_in_between_date));

          Calendar date = Calendar.getInstance();
          int dateType = DATE_TYPE_START_DATE;
          if (v.equals(endDateDisplay) || v.equals(endDateIv))
          {
            dateType = DATE_TYPE_END_DATE;
          }
          date.setTime(new Date(dateType == DATE_TYPE_START_DATE ? getNewRecord().getCreateDate() : getNewRecord()
              .getUpdateDate()));
          DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog,
              getBetweenDateSetListener(dateType), date.get(Calendar.YEAR), date.get(Calendar.MONTH),
              date.get(Calendar.DAY_OF_MONTH));
          datePickerDialog.show();

        }
      };
      startDateDisplay.setOnClickListener(inBetweenDateListener);
      startDateIv.setOnClickListener(inBetweenDateListener);
      endDateDisplay.setOnClickListener(inBetweenDateListener);
      endDateIv.setOnClickListener(inBetweenDateListener);

      // The length operator on "all" hides the value row, empties the duration text and clears the
      // record's unit. Any other choice shows the row.
      pain_length_operator_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
          if (getOperatorAdapter().getItem(position).toString()
              .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)) )
          {
            length_value_ll.setVisibility(LinearLayout.GONE);
            hasDuration = false;
            MMPLog.VERBOSE(TAG, "Set duration empty");
            // This setText fires durationTextWatcher. updateEndTime then saves a duration of 0 and
            // clears the end fields.
            length_pain_intermittent_value_et.setText("");
            getNewRecord().lengthOfPainUnit = null;
          }
          else
          {
            UIUtils.showViews(length_value_ll);
            hasDuration  = true;
          }
          selected_item_duration_filter = getOperatorAdapter().getItem(position).toString();
          changeIndicationColor();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {}
      });

      // Pain-type checkboxes exist only for Filter records. Each label found in painType checks
      // its box and adds one to hasTypeOfPain, so a painType holding all three labels gives 3. The
      // boxes are checked before their listeners are attached, so this restore is not counted
      // twice.
      if (getNewRecord().getType() == Constants.RecordType.Filter)
      {
        // checkboxes for length of pain
        length_pain_intermittent_cb = (CheckBox) convertView.findViewById(R.id.length_pain_intermittent_cb);
        length_pain_constant_cb = (CheckBox) convertView.findViewById(R.id.length_pain_constant_cb);
        length_pain_breakthrough_cb = (CheckBox) convertView.findViewById(R.id.length_pain_breakthrough_cb);
        length_pain_intermittent_cb.setText(LangMap.getMap(getAppHelper().getString(
            R.string.database_timing_value_intermittent)));
        length_pain_constant_cb.setText(LangMap
            .getMap(getAppHelper().getString(R.string.database_timing_value_constant)));
        length_pain_breakthrough_cb.setText(LangMap.getMap(getAppHelper().getString(
            R.string.database_timing_value_breakthrough)));

        if (painType != null)
        {
          if (painType.indexOf(getAppHelper().getString(R.string.database_timing_value_intermittent)) > -1)
          {
            length_pain_intermittent_cb.setChecked(true);
            hasTypeOfPain++;
          }
          if (painType.indexOf(getAppHelper().getString(R.string.database_timing_value_breakthrough)) > -1)
          {
            length_pain_breakthrough_cb.setChecked(true);
            hasTypeOfPain++;
          }
          if (painType.indexOf(getAppHelper().getString(R.string.database_timing_value_constant)) > -1)
          {
            length_pain_constant_cb.setChecked(true);
            hasTypeOfPain++;
          }
        }
        // Each checkbox listener keeps hasTypeOfPain equal to the number of checked boxes, then
        // refreshes the indicator and the list.
        length_pain_intermittent_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            getAppHelper().hideSoftKeyboard(getActivity(), parent);
            if (isChecked)
              hasTypeOfPain++;
            else
              hasTypeOfPain--;

            changeIndicationColor();
            notifyDataSetChanged();
            notifyDataSetInvalidated();
            accordion_panel_lv.invalidate();
          }
        });

        length_pain_constant_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            getAppHelper().hideSoftKeyboard(getActivity(), parent);
            if (isChecked)
              hasTypeOfPain++;
            else
              hasTypeOfPain--;

            changeIndicationColor();
            notifyDataSetChanged();
            notifyDataSetInvalidated();
            accordion_panel_lv.invalidate();
          }
        });

        length_pain_breakthrough_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
          {
            getAppHelper().hideSoftKeyboard(getActivity(), parent);
            if (isChecked)
              hasTypeOfPain++;
            else
              hasTypeOfPain--;

            changeIndicationColor();
            notifyDataSetChanged();
            notifyDataSetInvalidated();
            accordion_panel_lv.invalidate();
          }
        });

      }

      // Unit labels, in index order seconds, minutes, hours. mUnitSpinnerPosition and the
      // setSelection(0/1/2) calls elsewhere depend on this order.
      array_spinner = new String[3];
      array_spinner[0] = getAppHelper().getResources().getString(R.string.seconds_title_label);
      array_spinner[1] = getAppHelper().getResources().getString(R.string.minutes_title_label);
      array_spinner[2] = getAppHelper().getResources().getString(R.string.hours_title_label);
      ArrayAdapter adapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
          array_spinner);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      timeUnit_sp.setAdapter(adapter);
      timeUnit_sp.setSelection(1);

      // The touch listener returns true for every event, so the spinner's own dropdown never
      // opens. Lifting the finger opens showTypeChangeDialog instead.
      timeUnit_sp.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_UP)
          {
          	showTypeChangeDialog();
          }
          return true;
        }

      });

      // When the unit index changes, the text is converted from the old unit to the new one so
      // that it shows the same length. The final save then reads the label at the new
      // mUnitSpinnerPosition.
      timeUnit_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View v, final int newPosition, long id)
        {
          if (mUnitSpinnerPosition != newPosition)
          {
            int oldSpinnerPosition = mUnitSpinnerPosition;
            mUnitSpinnerPosition = newPosition;
            String length = length_pain_intermittent_value_et.getText().toString();            
            // The field may hold a decimal value after a previous unit conversion
            if (length.length() > 0 && Double.parseDouble(length)>0)
            {
              double toSeconds = Util.convertDuration(Double.parseDouble(length), array_spinner[oldSpinnerPosition]);
              double fromSeconds = Util.convertDurationReverse(toSeconds, array_spinner[newPosition]);
              // Save new value
              MMPLog.VERBOSE(TAG, "Set duration " + fromSeconds + " OldPos " + oldSpinnerPosition + " NewPos "
                  + newPosition);
              // This setText fires the watcher, which recomputes the end moment from the converted
              // text.
              length_pain_intermittent_value_et.setText(String.valueOf(fromSeconds));
              
            }
          }
          saveLengthOfPainValue(length_pain_intermittent_value_et.getText().toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {}
      });

      
      // Restores the unit from the record's database unit name. mUnitSpinnerPosition is updated
      // before setSelection, so the item listener sees no change and does not convert the text.
      if (getNewRecord().lengthOfPainUnit != null)
      {        
      		if(getNewRecord().lengthOfPainUnit.equalsIgnoreCase(getAppHelper().getResources().getString(R.string.database_duration_units_seconds)))
      		{
      			mUnitSpinnerPosition  = 0;
      			timeUnit_sp.setSelection(0);
      		}
      		else if(getNewRecord().lengthOfPainUnit.equalsIgnoreCase(getAppHelper().getResources().getString(R.string.database_duration_units_hours)))
      		{
      			mUnitSpinnerPosition  = 2;
      			timeUnit_sp.setSelection(2);
      		}
      		else if(getNewRecord().lengthOfPainUnit.equalsIgnoreCase(getAppHelper().getResources().getString(R.string.database_duration_units_minutes)))
      		{
      			mUnitSpinnerPosition  = 1;
      			timeUnit_sp.setSelection(1);
      		}
      }
      else
      {
      	// With no stored unit, minutes becomes the default and is written into the record.
      	mUnitSpinnerPosition  = 1;
      	getNewRecord().lengthOfPainUnit = getAppHelper().getResources().getString(R.string.database_duration_units_minutes);
      	timeUnit_sp.setSelection(1);
      }
      // A stored duration is converted back into the record's unit for display. The end moment is
      // the start plus that many seconds; for example, 14:30 plus 5,400 gives 16:00 on the same
      // day. The watcher is not attached yet, so this setText does not call updateEndTime.
      if (getNewRecord().lengthOfPainValue > 0)
      {
        MMPLog.VERBOSE(TAG, "Set duration " + Util.convertDurationReverse(getNewRecord().lengthOfPainValue, getNewRecord().lengthOfPainUnit));
        length_pain_intermittent_value_et.setText(""+Util.convertDurationReverse(getNewRecord().lengthOfPainValue, getNewRecord().lengthOfPainUnit));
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

      // The icon and the text both open a date picker on the current start fields; the result goes
      // to mStartDateSetListener.
      mPickStartDate_iv.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View v)
        {
          GATracker.sendClick(getActivity(), TimingFilterSectionAdapter.class.getSimpleName(),
              getActivity().getString(R.string.ga_pick_start_date));
          Dialog dateDialog = new DatePickerDialog(getActivity(),
                  android.R.style.Theme_DeviceDefault_Light_Dialog,
                  mStartDateSetListener,
                  mStartYear,
                  mStartMonth,
                  mStartDay);
          dateDialog.show();
          getAppHelper().hideSoftKeyboard(getActivity(), parent);
        }
      });
      mStartDateDisplay.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View v)
        {
          GATracker.sendClick(getActivity(), TimingFilterSectionAdapter.class.getSimpleName(),
              getActivity().getString(R.string.ga_pick_start_date));
          Dialog dateDialog = new DatePickerDialog(getActivity(),
                  android.R.style.Theme_DeviceDefault_Light_Dialog,
                  mStartDateSetListener,
                  mStartYear,
                  mStartMonth,
                  mStartDay);
          dateDialog.show();
          getAppHelper().hideSoftKeyboard(getActivity(), parent);
        }
      });
      // Attached only after the seeding above, so filling in the initial text did not trigger
      // updateEndTime.
      length_pain_intermittent_value_et.addTextChangedListener(durationTextWatcher);

      mStartTimeDisplay = (TextView) time_picker_start_ll.findViewById(R.id.timeDisplay);
      mPickStartTime_iv = (ImageView) time_picker_start_ll.findViewById(R.id.pickTime_iv);

      // The time picker follows the device's 24-hour setting and opens on the current start time.
      mPickStartTime_iv.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          GATracker.sendClick(getActivity(), TimingFilterSectionAdapter.class.getSimpleName(),
              getActivity().getString(R.string.ga_pick_time));

          Dialog dateDialog = new TimePickerDialog(getActivity(), mStartTimeSetListener, mHour, mMinute,
              DateFormat.is24HourFormat(getActivity()));
          dateDialog.show();
        }
      });
      mStartTimeDisplay.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          GATracker.sendClick(getActivity(), TimingFilterSectionAdapter.class.getSimpleName(),
              getActivity().getString(R.string.ga_pick_time));

          Dialog dateDialog = new TimePickerDialog(getActivity(), mStartTimeSetListener, mHour, mMinute,
              DateFormat.is24HourFormat(getActivity()));
          dateDialog.show();
        }
      });
      // Final refresh: updateDisplay writes the record time from the start fields, and
      // updateDisplayEndTime(false) keeps the end after the start without touching the duration
      // text.
      changeIndicationColor();
      updateDisplay();
      updateDisplayEndTime(false);
    }

    return convertView;
  }

  /**
   * Cuts a calendar to midnight in its own time zone.
   */
  private void setInitialDayState(Calendar date)
  {
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
  }
  
  /**
   * Stores the duration text into lengthOfPainValue. Empty text stores 0. Otherwise the unit label
   * at mUnitSpinnerPosition picks the database unit name passed to Util.convertDuration, and the
   * result is cut to an int. Any exception, such as text that parseDouble rejects, stores 0. If no
   * label matches, the value is left as it was.
   */
  private void saveLengthOfPainValue(String value)
  {
    if (value.equals(""))
    {
      getNewRecord().lengthOfPainValue = 0;
    }
    else
    {
      try
      {
        if (timeUnit_sp.getItemAtPosition(mUnitSpinnerPosition).toString()
            .equalsIgnoreCase(getAppHelper().getResources().getString(R.string.seconds_title_label)))
        {
          getNewRecord().lengthOfPainValue = (int) Util.convertDuration(Double.parseDouble(value),
              getAppHelper().getResources().getString(R.string.database_duration_units_seconds));
        }
        else if (timeUnit_sp.getItemAtPosition(mUnitSpinnerPosition).toString()
            .equalsIgnoreCase(getAppHelper().getResources().getString(R.string.minutes_title_label)))
        {
          getNewRecord().lengthOfPainValue = (int) Util.convertDuration(Double.parseDouble(value),
              getAppHelper().getResources().getString(R.string.database_duration_units_minutes));
        }
        else if (timeUnit_sp.getItemAtPosition(mUnitSpinnerPosition).toString()
            .equalsIgnoreCase(getAppHelper().getResources().getString(R.string.hours_title_label)))
        {
          getNewRecord().lengthOfPainValue = (int) Util.convertDuration(Double.parseDouble(value),
              getAppHelper().getResources().getString(R.string.database_duration_units_hours));
        }
      }
      catch (Exception e)
      {
        getNewRecord().lengthOfPainValue= 0;
      }
    }
  }

  /**
   * Returns a picker listener bound to one end of the range. The chosen day is cut to midnight. A
   * pick that would put the start after the end, or the end before the start, shows a toast and
   * leaves the record unchanged. For example, with a start of 1 March, choosing 28 February as the
   * end is rejected.
   */
  private DatePickerDialog.OnDateSetListener getBetweenDateSetListener(final int dateType)
  {
    return new DatePickerDialog.OnDateSetListener()
    {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        setInitialDayState(calendar);
        hasDate = true;
        if (dateType == DATE_TYPE_START_DATE)
        {
          if (getNewRecord().getUpdateDate() < calendar.getTimeInMillis())
          {
            Toast.makeText(getActivity(),
                getActivity().getResources().getString(R.string.error_start_end_time),
                Toast.LENGTH_LONG).show();
            return;
          }
          getNewRecord().setCreateDate(calendar.getTimeInMillis()); 
          startDateDisplay.setText(GeneralUtils.formatDate(
              getContext(),
              new Date(calendar.getTime().getTime() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()))));
        }
        else
        {
          if (getNewRecord().getCreateDate() > calendar.getTimeInMillis())
          {
            Toast.makeText(getActivity(),
                getActivity().getResources().getString(R.string.error_start_end_time),
                Toast.LENGTH_LONG).show();
            return;
          }
          // The end is stored as the last second of the chosen day, as in getView.
          getNewRecord().setUpdateDate(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1000); 
          endDateDisplay.setText(GeneralUtils.formatDate(
              getContext(),
              new Date(calendar.getTime().getTime() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis()))));
        }
        changeIndicationColor();
      }
    };
  }

  /**
   * The new start date is stored, the displays and the record time are refreshed, and the end
   * moment is recomputed from the current duration text.
   */
  private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener()
  {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
      mStartYear = year;
      mStartMonth = monthOfYear;
      mStartDay = dayOfMonth;
      hasDate = true;
      updateDisplay();
      updateEndTime(length_pain_intermittent_value_et.getText().toString());      
      changeIndicationColor();
    }
  };
  /**
   * Works only while the picker view is shown. An end before the start gets a short toast, but the
   * end is stored anyway and the duration is recomputed from it.
   */
  private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener()
  {
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
      if (view.isShown())
      {
        mEndYear = year;
        mEndMonth = monthOfYear;
        mEndDay = dayOfMonth;
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.set(mStartYear, mStartMonth, mStartDay, mHour, mMinute);
        end.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute);
        if (end.before(start))
          Toast.makeText(getActivity(), R.string.error_start_end_time, Toast.LENGTH_SHORT).show();
        hasDate = true;
        updateDisplayEndTime(true);
        changeIndicationColor();
      }
    }
  };

  /**
   * Builds the start moment from the start fields with seconds and milliseconds set to zero, shows
   * it in both displays, and writes it as the record time. It needs mStartTimeDisplay, so it may
   * run only after getView has looked that view up.
   */
  private void updateDisplay()
  {
    Calendar date = Calendar.getInstance();
    date.set(mStartYear, mStartMonth, mStartDay, mHour, mMinute, 0);
    date.set(Calendar.MILLISECOND, 0);
    mStartTimeDisplay.setText(GeneralUtils.formatTime(
        this.getContext(),
        new Date(date.getTime().getTime() + date.getTimeZone().getOffset(date.getTimeInMillis()))));
    getNewRecord().setRecordTime(new Date(date.getTimeInMillis())); 

    mStartDateDisplay.setText(GeneralUtils.formatDateLong(
        this.getContext(),
        new Date(date.getTime().getTime() + date.getTimeZone().getOffset(date.getTimeInMillis()))));

    notifyDataSetChanged();
  }

  /**
   * Keeps the end after the start and, when updateDuration is true, rewrites the duration text and
   * unit from the gap. For example, a start of 22:00 on day D with an end of 01:30 on day D is
   * before the start, so the end moves to 01:30 on D+1, which gives 210 minutes.
   */
  private void updateDisplayEndTime(boolean updateDuration)
  {
    if (mEndHour != -1 && mEndMinute != -1)
    {
      Calendar start = Calendar.getInstance();
      Calendar end = Calendar.getInstance();
      start.set(mStartYear, mStartMonth, mStartDay, mHour, mMinute);
      // An end year of -1 means no end date is known, so the start date is used with the end clock
      // time.
      if (mEndYear == -1)
        end.set(mStartYear, mStartMonth, mStartDay, mEndHour, mEndMinute);
      else
        end.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute);
      // In case that the end_time goes to the next day
      if (end.before(start))
      {
        end.add(Calendar.DAY_OF_MONTH, 1);
        mEndYear = end.get(Calendar.YEAR);
        mEndMonth = end.get(Calendar.MONTH);
        mEndDay = end.get(Calendar.DAY_OF_MONTH);
      }
      // If the end is still before the start after adding a day, the end date is reset to the
      // start date and, if needed, moved one more day. For example, start 10 March 09:00, end 5
      // March 08:00 becomes 6 March, then 10 March 08:00, and finally 11 March 08:00.
      if (end.before(start))
      {
        mEndYear = mStartYear;
        mEndMonth = mStartMonth;
        mEndDay = mStartDay;
        end.set(mStartYear, mStartMonth, mStartDay, mEndHour, mEndMinute);
      }
      if (end.before(start))
      {
        end.add(Calendar.DAY_OF_MONTH, 1);
        mEndYear = end.get(Calendar.YEAR);
        mEndMonth = end.get(Calendar.MONTH);
        mEndDay = end.get(Calendar.DAY_OF_MONTH);
      }

      if (updateDuration)
      {
        // Calculate duration
        // This is a crude conversion that does not take into account time zone nor
        // Daylight Savings Time.
        long durationMinutes = (end.getTimeInMillis() - start.getTimeInMillis()) / (1000) / 60;
        if (length_pain_intermittent_value_et != null)
        {
          // Detached so that the setText below does not run updateEndTime, which would recompute
          // the end fields from the rounded value.
          length_pain_intermittent_value_et.removeTextChangedListener(durationTextWatcher);
        }
        // More than 1440 minutes (one day) switches to hours, rounded to the nearest half. For
        // example, 1,545 minutes is 25.75 hours, round(51.5) = 52, which gives 26.0. Exactly 1440
        // stays in minutes.
        if (durationMinutes > 1440)
        {
          // Set to hours (hours_title_label) if fill greather than 24 hours
          mUnitSpinnerPosition = 2;
          timeUnit_sp.setSelection(2);
          getNewRecord().lengthOfPainUnit = getAppHelper().getResources().getString(R.string.database_duration_units_hours);
          float hours = ((float) durationMinutes) / 60;
          // Round to nearest 1/2
          float hoursRounded = (float) Math.round(2 * hours) / 2;
          if (length_pain_intermittent_value_et != null)
          {
            MMPLog.VERBOSE(TAG, "Set duration hours " + hoursRounded);
            length_pain_intermittent_value_et.setText("" + hoursRounded);
          }
        }
        else
        {
          mUnitSpinnerPosition = 1;
          timeUnit_sp.setSelection(1);
          getNewRecord().lengthOfPainUnit = getAppHelper().getResources().getString(R.string.database_duration_units_minutes);
          if (length_pain_intermittent_value_et != null)
          {
            MMPLog.VERBOSE(TAG, "Set duration minutes " + durationMinutes);
            length_pain_intermittent_value_et.setText("" + (int) durationMinutes);
          }
        }
        // The text just written is saved using the new mUnitSpinnerPosition, and the watcher is
        // then attached again.
        if (length_pain_intermittent_value_et != null)
        {
          saveLengthOfPainValue(length_pain_intermittent_value_et.getText().toString());
          length_pain_intermittent_value_et.addTextChangedListener(durationTextWatcher);
        }
      }

    }
    else if (updateDuration && length_pain_intermittent_value_et != null)
    {
      length_pain_intermittent_value_et.removeTextChangedListener(durationTextWatcher);
      MMPLog.VERBOSE(TAG, "Set duration empty 2");
      length_pain_intermittent_value_et.setText("");
      length_pain_intermittent_value_et.addTextChangedListener(durationTextWatcher);
    }
  }

  /**
   * Works only while the picker view is shown. The order is: updateDisplay writes the record time,
   * updateEndTime derives the end from the duration, and updateDisplayEndTime(true) then rewrites
   * the duration from that end.
   */
  private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener()
  {

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
      if (view.isShown())
      {
        mHour = hourOfDay;
        mMinute = minute;
        updateDisplay();
        updateEndTime(length_pain_intermittent_value_et.getText().toString());
        updateDisplayEndTime(true);
        hasTime = true;
        changeIndicationColor();
      }
    }
  };
  /**
   * Stores the end clock time. If no end date is set yet it takes the start date, and the end is
   * then kept after the start and the duration is recomputed.
   */
  private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener()
  {

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
      if (view.isShown())
      {
        mEndHour = hourOfDay;
        mEndMinute = minute;
        if (mEndYear == -1)
        {
          mEndYear = mStartYear;
          mEndMonth = mStartMonth;
          mEndDay = mStartDay;
        }
        updateDisplayEndTime(true);

      }
    }
  };

  /**
   * Copies the calendar's fields in its own zone; for the seeded UTC calendars that is the wall
   * clock of the record's offset.
   */
  private void setDate(Calendar c)
  {
    mStartYear = c.get(Calendar.YEAR);
    mStartMonth = c.get(Calendar.MONTH);
    mStartDay = c.get(Calendar.DAY_OF_MONTH);
  }

  private void setTime(Calendar c)
  {
    mHour = c.get(Calendar.HOUR_OF_DAY);
    mMinute = c.get(Calendar.MINUTE);
  }

  /**
   * Opens at most one unit dialog at a time. The chosen label sets the record's database unit, the
   * value is saved again, and the unit spinner is moved to the matching index.
   */
  private void showTypeChangeDialog()
  {
  	if (alertDialogType == null || !alertDialogType.isShowing())
  	{
    	
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
	     final String [] items = new String [3];
	     items[0] = getAppHelper().getResources().getString(R.string.seconds_title_label);
	     items[1] = getAppHelper().getResources().getString(R.string.minutes_title_label);
	     items[2] = getAppHelper().getResources().getString(R.string.hours_title_label);
	
	    builder.setTitle(getAppHelper().getString(R.string.input_duration_header))
	           .setItems(items, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
		               // Reads the stored length back in the record's current unit, before that
		               // unit is replaced below.
		               double value = Util.convertDurationReverse(getNewRecord().lengthOfPainValue, getNewRecord().lengthOfPainUnit);		
		               String lengthOfPainUnit = null;
	                   if (items[which].equalsIgnoreCase(getAppHelper().getResources().getString(R.string.seconds_title_label)))
	                   {
	                   	lengthOfPainUnit = getAppHelper().getResources().getString(R.string.database_duration_units_seconds);
	                   }
	                   else if (items[which].equalsIgnoreCase(getAppHelper().getResources().getString(R.string.minutes_title_label)))
	                   {
	                   	lengthOfPainUnit = getAppHelper().getResources().getString(R.string.database_duration_units_minutes);
	                   }
	                   else if (items[which].equalsIgnoreCase(getAppHelper().getResources().getString(R.string.hours_title_label)))
	                   {
	                   	lengthOfPainUnit = getAppHelper().getResources().getString(R.string.database_duration_units_hours);
	                   }
			               // saveLengthOfPainValue reads the label at mUnitSpinnerPosition, which
			               // still holds the old index at this point. The setSelection that
			               // follows reaches the unit spinner's item listener, which converts the
			               // text field to the new unit and saves again.
			               getNewRecord().lengthOfPainUnit = lengthOfPainUnit;
			               saveLengthOfPainValue(""+value);
			               if(timeUnit_sp != null){
											    	// The loop bound of 3 matches the three entries of
											    	// array_spinner; the first label equal to the chosen
											    	// item is selected.
											    	for(int i=0; i< 3;i++){
											    		if(timeUnit_sp.getItemAtPosition(i).equals(items[which])){
											    			timeUnit_sp.setSelection(i);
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

  /**
   * Identifies this adapter as the timing section.
   */
  @Override
  protected SectionType getComponentType()
  {
    return SectionType.Timing;
  }

  /**
   * Checks in order. Any checked pain-type box, or, when the boxes are absent, any known pain-type
   * label in a saved lengthOfPainType criterion, returns true. After that, the operator labels
   * decide.
   */
  @Override
  public boolean isHaveChanged()
  {
    if ((length_pain_intermittent_cb != null) && (length_pain_constant_cb != null)
        && (length_pain_breakthrough_cb != null))
    {
      if (length_pain_intermittent_cb.isChecked() || length_pain_constant_cb.isChecked()
          || length_pain_breakthrough_cb.isChecked())
        return true;
    }
    else
    {
      // Load data from filter mode
      if ((getNewRecord() != null) && (getNewRecord().searchCriteria != null)
          && (getNewRecord().searchCriteria.filterOperatorValues != null))
      {
        for (FilterOperatorValues filterOperatorValues : getNewRecord().searchCriteria.filterOperatorValues)
        {
          if (filterOperatorValues.fieldName.equalsIgnoreCase("lengthOfPainType"))
          {
            String painType = filterOperatorValues.operatorValue;
            if (painType != null)
            {
              if ((painType.indexOf(getAppHelper().getString(R.string.database_timing_value_intermittent)) > -1)
                  || (painType.indexOf(getAppHelper().getString(R.string.database_timing_value_breakthrough)) > -1)
                  || (painType.indexOf(getAppHelper().getString(R.string.database_timing_value_constant)) > -1))
              {
                return true;
              }
            }
          }
        }
      }
    }
    // No spinner label has been recorded yet, so the saved criteria are checked for a date, time
    // or length entry. Failing that, the record's own lengthOfPainType or a positive duration
    // counts as a change.
    if ((selected_item_date_filter == null) && (selected_item_duration_filter == null)
        && (selected_item_time_filter == null))
    {
      if ((getNewRecord() != null) && (getNewRecord().searchCriteria != null)
          && (getNewRecord().searchCriteria.filterOperatorValues != null))
      {
        for (FilterOperatorValues filterOperatorValues : getNewRecord().searchCriteria.filterOperatorValues)
        {
          if ((filterOperatorValues.fieldName.equalsIgnoreCase("recordDate"))
              || (filterOperatorValues.fieldName.equalsIgnoreCase("recordTime"))
              || (filterOperatorValues.fieldName.equalsIgnoreCase("lengthOfPainValue")))
          {
            return true;
          }
        }
      }
      return ((getNewRecord().lengthOfPainType != null) || (getNewRecord().lengthOfPainValue > 0)) ? true : false;
    }
    else
    {
      // At least one label is recorded: the section is unchanged only when every recorded label is
      // "all".
      if (((selected_item_date_filter == null) || (selected_item_date_filter
          .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label))))
          && ((selected_item_time_filter == null) || (selected_item_time_filter
              .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label))))
          && ((selected_item_duration_filter == null) || (selected_item_duration_filter
              .equalsIgnoreCase(ManageMyPainHelper.getAppContext().getString(R.string.all_spinner_label)))))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
  }  

  /**
   * Saves the text as the duration. Zero clears all end fields; otherwise the end is the start
   * fields plus that many seconds. The normalization that follows passes false, so it does not
   * rewrite the text and the watcher is not triggered again.
   */
  private void updateEndTime(String s)
  {
    saveLengthOfPainValue(s);
    if (getNewRecord().lengthOfPainValue == 0)
    {
      mEndHour = -1;
      mEndMinute = -1;
      mEndYear = -1;
      mEndMonth = -1;
      mEndDay = -1;
    }
    else
    {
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
  /**
   * Runs updateEndTime after every edit to the duration text, including setText calls made while
   * the watcher is attached.
   */
  TextWatcher durationTextWatcher = new TextWatcher()
  {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
      updateEndTime(s.toString());
    }
  };

  
}
