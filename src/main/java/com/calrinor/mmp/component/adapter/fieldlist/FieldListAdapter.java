/*
 * Backs a ListView of selectable pain-record fields, one checkbox row per item, and writes the
 * selections into the PainRecord given to setRecord. Instances come from getFieldAdapter and need
 * init before use. They also need setRecord before setDataSource or getView, since both reach
 * newRecord. Toggling a row goes through onCheckedChanged: it applies the optional item limit via
 * isLimitPassed, updates the record with setData, raises the dataChanged flag and recolours the
 * section indicator circle_iv through changeIndicationColor. hasDataChanged later consumes that
 * flag or falls back to the application-wide updatedFieldDataSource list. Alleviating rows add an
 * effectiveness checkbox and a mode spinner that also write into the record.
 */
package com.calrinor.mmp.component.adapter.fieldlist;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Character;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.AddMedicationalInformationActivity;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.util.AlleviatingMode;
import com.calrinor.mmp.util.DosageTypes;
import com.calrinor.mmp.util.GeneralUtils;
import com.calrinor.mmp.util.LangMap;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class FieldListAdapter extends BaseAdapter {
	protected static String TAG = FieldListAdapter.class.getSimpleName();
	protected Activity activity;
	@SuppressWarnings("unchecked")
	protected List dataSource = new ArrayList();
	@SuppressWarnings("unchecked")
	protected List customFieldDataSource = new ArrayList();
	/**
	 * Record that selections are written into. Row building, limit counting and getDataList all
	 * read it, so it must be set first.
	 */
	protected PainRecord newRecord;
	/**
	 * Screen width in pixels, taken in init and used to size each row's name column.
	 */
	protected int widthScreen;
	/**
	 * Section indicator recoloured by changeIndicationColor, hasDataChanged and clear. When it is
	 * null, those methods only update their flags.
	 */
	public ImageView circle_iv;
	public LinearLayout accordion_panel_ll;
	public boolean isFilter = false;
	public boolean isOverlay = false;
	/**
	 * Localized plural labels, index-aligned with unitDosageEnum.
	 */
	String[] unitDosageTypes;
    DosageTypes[] unitDosageEnum;
	protected ManageMyPainHelper appHelper;
	public PainManagementProxy proxy;
	/**
	 * Maximum number of selected entries across the whole record. Zero or a negative value turns
	 * the check in isLimitPassed off.
	 */
	protected int limit = -1;

	/**
	 * Creates the adapter reflectively through its no-argument constructor. It returns null when
	 * that constructor is inaccessible or instantiation fails, and the result still needs init.
	 */
	public static FieldListAdapter getFieldAdapter(Class< ? extends FieldListAdapter> cls) {
		FieldListAdapter adapter;
		try {
			adapter = cls.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			adapter = null;
		}
		return adapter;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setRecord(PainRecord record) {
		newRecord = record;
	}

	public ListView accordion_panel_lv;
	// Check to tell whether or not the indicator of this section should be
	// green or red.
	public boolean hasData = false;
	LinearLayout linearLayout;
	private boolean dataChanged = false;

    /**
     * @param isAlleviatingFactor the isAlleviatingFactor to set
     */
    public void setAlleviatingFactor(boolean isAlleviatingFactor) {
        this.isAlleviatingFactor = isAlleviatingFactor;
    }
    /**
     * Chooses the row layout and turns on the effectiveness checkbox and mode spinner handling in
     * getView.
     */
    protected boolean isAlleviatingFactor = false;

	protected int getLayoutResource() {
		if(isAlleviatingFactor) {
			return R.layout.section_layout_alleviating_list_row;
		} else {
			return R.layout.section_layout_regular_list_row;
		}
	}
	
	/**
	 * Takes the helper from the activity's Application, which must therefore be a
	 * ManageMyPainHelper. It also records the screen width and builds one label per DosageTypes
	 * value, using the plural form for a quantity of 2.
	 */
	protected void init(Activity activity) {
		this.appHelper = ManageMyPainHelper.getInstance();
        this.activity = activity;
        Point size = GeneralUtils.getScreenSize(activity);
        widthScreen = size.x;
        this.appHelper = ((ManageMyPainHelper) activity.getApplication());
        // This list lives on the application object and is shared by every adapter. It is created
        // here only if no earlier adapter has done so.
        if (this.appHelper.updatedFieldDataSource == null)
            this.appHelper.updatedFieldDataSource = new ArrayList<Object>();
        unitDosageEnum = DosageTypes.values();
        unitDosageTypes = new String[unitDosageEnum.length];
        for (int index = 0; index < unitDosageEnum.length; index++) {
           unitDosageTypes[index] = activity.getResources().getQuantityString(unitDosageEnum[index].pluralResource, 2);
        }
	}

	protected FieldListAdapter() {}
	
	public void updateDataSource() {
		// Replaces the shared list with a new empty one rather than clearing it, so hasDataChanged
		// then sees no entries.
		appHelper.updatedFieldDataSource = new ArrayList<Object>();
	}

	@SuppressWarnings("unchecked")
	public List getDatasource() {
		return dataSource;
	}

	/**
	 * @param linearLayout
	 *            layout shown only while the data source is not empty
	 */
	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}

	@SuppressWarnings("unchecked")
	public void setDataSource(List dataSource) {
		setDataSource(dataSource, false);
	}

	/**
	 * method to set data set into the adapter
	 * 
	 * @param dataSource
	 *            items to add
	 * @param includeHidden
	 *            whether items that are not shown are added too
	 */
	@SuppressWarnings("unchecked")
	public void setDataSource(List dataSource, boolean includeHidden) {

		// Visibility follows the incoming list only, because items are appended to this.dataSource
		// rather than replacing it.
		if (dataSource.isEmpty() == false) {
			if (linearLayout != null)
				linearLayout.setVisibility(View.VISIBLE);
		} else {
			if (linearLayout != null)
				linearLayout.setVisibility(View.GONE);
		}
        // Without includeHidden, items whose getShow() is false are skipped, and each kept item
        // updates the indicator as it is added. Each call overwrites hasData, so the result
        // follows the last item added.
        for (int i = 0; i < dataSource.size(); i++) {
            if (includeHidden) {
                this.dataSource.add(dataSource.get(i));
            } else if (((IBaseDataAware) dataSource.get(i)).getShow()) {
                this.dataSource.add(dataSource.get(i));
                changeIndicationColor(this.dataSource.size() - 1);
            }
        }
		final Collator collator = Collator.getInstance(Locale.getDefault());
		// Sorts the whole accumulated list. Among alleviating or aggravating factors,
		// non-medication entries come first; otherwise mapped display names are compared with the
		// default locale's collator. Example: a non-medication item against a medication item
		// returns -1, so it sorts first whatever the names. rhs is cast to the class of lhs, so
		// the list must hold one kind of item.
		Collections.sort(this.dataSource, new Comparator<IBaseDataAware>() {
			@Override
			public int compare(IBaseDataAware lhs, IBaseDataAware rhs) {
				if (lhs instanceof AlleviatingFactor) {
					if (((AlleviatingFactor) lhs).isMedication != ((AlleviatingFactor) rhs).isMedication)
						return ((AlleviatingFactor) lhs).isMedication ? 1 : -1;
				} else if (lhs instanceof AggravatingFactor) {
					if (((AggravatingFactor) lhs).isMedication != ((AggravatingFactor) rhs).isMedication)
						return ((AggravatingFactor) lhs).isMedication ? 1 : -1;
				}
				return collator.getCollationKey(LangMap.getMap(lhs.getName())).compareTo(
						collator.getCollationKey(LangMap.getMap(rhs.getName())));
			}

		});

	}

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids change when items are appended and re-sorted.
		return (long) position;
	}

	/**
	 * Hook called from getView when a row starts out checked; the base version does nothing.
	 */
	protected void onCheckedFound(int position, View row) {}
	
	protected void onCheckedChanged(View row, boolean isChecked, int position) {
		CheckBox field_name_cb = (CheckBox) row.findViewById(R.id.field_name_cb);
		// Unchecking is always allowed, while checking is allowed only while the limit is not
		// reached. setData receives the item itself as its value.
		if (!isChecked || !isLimitPassed(dataSource.get(position))) {
			((IBaseDataAware) dataSource.get(position)).setData(newRecord, dataSource.get(position));
			setDataChanged();
			changeIndicationColor(position);
		} else {
			// The configured maximum serves both as the plural quantity and as the format
			// argument.
			String toastText = activity.getResources().getQuantityString(
					R.plurals.overlay_limit_passed,
					activity.getResources().getInteger(R.integer.max_number_overlays),
					activity.getResources().getInteger(R.integer.max_number_overlays));
			Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
			// Unchecking fires the checkbox listener again with isChecked false, which takes the
			// first branch for this row.
			field_name_cb.setChecked(false);
			if (isAlleviatingFactor) {
				Spinner spinnerAlleviating = (Spinner) row.findViewById(R.id.alleviating_effective_spinner);
				// Resets the mode spinner to its first entry.
				spinnerAlleviating.setSelection(0);
			}
		}
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// A fresh row is inflated on every call; convertView is not reused.
		final View row = inflater.inflate(getLayoutResource(), parent, false);
		float spinner_width = 0;
		// Measuring with unspecified size gives the checkbox a measured width before layout.
		// Example: a width of 1080 with paddings of 16 and 16 and a checkbox 96 wide leaves 952
		// for the name.
		row.measure(0, 0);
		int rest_width = widthScreen
				- row.findViewById(R.id.field_main_row_ll).getPaddingLeft()
				- row.findViewById(R.id.field_main_row_ll).getPaddingRight()
				- ((CheckBox) row.findViewById(R.id.field_name_cb)).getMeasuredWidth()
				- (int) spinner_width;

		TextView fieldName = (TextView) row.findViewById(R.id.field_name_tv);
		final CheckBox field_name_cb = (CheckBox) row.findViewById(R.id.field_name_cb);
		final CheckBox is_effective_cb = (CheckBox) row.findViewById(R.id.is_effective_cb);

		LinearLayout.LayoutParams fLp;
		fLp = (LinearLayout.LayoutParams) fieldName.getLayoutParams();
		fLp.width = rest_width;
		fieldName.setLayoutParams(fLp);

		// Mark the row checked if the record already holds this item
   		Hashtable<?, ?> dataList = getDataList((IBaseDataAware) dataSource.get(position));
   		// The checkbox is set before its listener is attached below, so this initial state does
   		// not run onCheckedChanged.
   		if(dataList.containsKey(((IBaseDataAware) dataSource.get(position)).getId())) {
   			field_name_cb.setChecked(true);
   			onCheckedFound(position, row);
   		}
		field_name_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FieldListAdapter.this.onCheckedChanged(row, isChecked, position);
			}
		});

		// Sets the special spinners for alleviating items here.
		if (isAlleviatingFactor) {
			final Spinner spinnerAlleviating = (Spinner) row.findViewById(R.id.alleviating_effective_spinner);
			// The effectiveness checkbox and mode spinner are editable only while the row is
			// selected.
			is_effective_cb.setEnabled(field_name_cb.isChecked());
			spinnerAlleviating.setEnabled(field_name_cb.isChecked());
			Enumeration<AlleviatingFactor> enumeration = newRecord.alleviatingFactorList.elements();
			boolean isEf = false;
			// Finds this item's effectiveness by id among the record's alleviating factors. With
			// no match it stays false, and with several matches the last one wins.
			while (enumeration.hasMoreElements()) {
				AlleviatingFactor alleviatingFactor = enumeration.nextElement();
				if (alleviatingFactor.id == ((AlleviatingFactor) dataSource.get(position)).getId())
					isEf = alleviatingFactor.isEffective;
			}
			// Set before attaching its listener, for the same reason as the main checkbox.
			is_effective_cb.setChecked(isEf);
			is_effective_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					((AlleviatingFactor) dataSource.get(position)).isEffective = isChecked;
					((IBaseDataAware) dataSource.get(position)).setData(newRecord, dataSource.get(position));
					((IBaseDataAware) dataSource.get(position)).setData(newRecord, dataSource.get(position));
					// The mode spinner is enabled only while the item is marked effective.
					spinnerAlleviating.setEnabled(isChecked);
					setDataChanged();
				}
			});
			
			// Selecting a mode stores it on the item and in the record, then checks the limit
			// again, since mode 4 counts as two entries in isLimitPassed.
			spinnerAlleviating.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					((AlleviatingFactor) dataSource.get(position)).mode = AlleviatingMode.getMode(spinnerAlleviating.getSelectedItem().toString());
					((IBaseDataAware) dataSource.get(position)).setData(newRecord, dataSource.get(position));
					((IBaseDataAware) dataSource.get(position)).setData(newRecord, dataSource.get(position));
					setDataChanged();
					// Toggling off and then on re-runs onCheckedChanged for both states, so the
					// limit check and its rollback apply under the new mode.
					if(field_name_cb.isChecked() && isLimitPassed(dataSource.get(position))) {
						field_name_cb.setChecked(false);
						field_name_cb.setChecked(true);
					}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		// Names go through LangMap before display.
		fieldName.setText(LangMap.getMap(((IBaseDataAware) dataSource.get(position)).getName()));
		fieldName.setTextColor(Color.BLACK);
		return row;
	}
	
	
	/**
	 * With a positive limit, counts every entry already in the record, where each mode-4
	 * alleviating factor counts as two. It adds one more when the candidate itself is a mode-4
	 * alleviating factor, and reports the limit reached when the count is at least limit. Example:
	 * with limit 5 and four existing entries, a plain item gives 4 and passes, while a mode-4
	 * alleviating factor gives 5 and is blocked.
	 */
	private boolean isLimitPassed(Object current) {
		boolean limitPassed = false;
		if (limit > 0) {
			int count = 0;
			if (newRecord.locationList != null)
				count += newRecord.locationList.size();
			if (newRecord.characterList != null)
				count += newRecord.characterList.size();
			if (newRecord.alleviatingFactorList != null) {
				Enumeration<AlleviatingFactor> alleviatingFactorList = newRecord.alleviatingFactorList.elements();
				while (alleviatingFactorList.hasMoreElements()) {
					AlleviatingFactor alleviatingFactor = alleviatingFactorList.nextElement();
					System.out.println("alleviatingFactor.mode " + alleviatingFactor.mode);
					if (alleviatingFactor.mode == 4)
						count += 2;
					else
						count += 1;
				}
			}
			if (newRecord.aggravatingFactorList != null)
				count += newRecord.aggravatingFactorList.size();
			if (newRecord.environmentList != null)
				count += newRecord.environmentList.size();
			if (newRecord.symptomList != null)
				count += newRecord.symptomList.size();
			if (AlleviatingFactor.class.isInstance(current)) {
				if (((AlleviatingFactor) current).mode == 4) {
					count += 1;
				}
			}
			if (count >= limit) {
				limitPassed = true;
			}

		}
		return limitPassed;
	}
	
	/**
	 * Sets hasData and the indicator for one row. It shows green when that item reports data for
	 * the record, or, in the medication activity, when any of the medication's pain conditions
	 * reports data; otherwise it shows red. The indicator's tag is set from application properties
	 * alongside the drawable.
	 */
	protected void changeIndicationColor(int position) {
		boolean isMedicationHasData = false;
		if (activity instanceof AddMedicationalInformationActivity) {
        	AddMedicationalInformationActivity medActivity = (AddMedicationalInformationActivity) activity;
			for (PainCondition condition : medActivity.getMedication().getPainConditions()) {
				if (condition.getData(newRecord) > 0) {
					isMedicationHasData = true;
					break;
				}
			}
		}
		// call to change color of indicator to green if it has selected data or
		// red if it hasn't.
        if (((IBaseDataAware) this.dataSource.get(position)).getData(this.newRecord) > 0 || isMedicationHasData) {
            hasData = true;
            if (circle_iv != null) {
                // change color
                circle_iv.setBackgroundResource(R.drawable.pain_record_indicator_selected_expanded);
                circle_iv.setTag(appHelper.getProperty("populated_section_tag"));
            }
        } else {
            hasData = false;
            if (circle_iv != null) {
                // change color
                circle_iv.setBackgroundResource(R.drawable.pain_record_indicator_unselected_expanded);
                circle_iv.setTag(appHelper.getProperty("unpopulated_section_tag"));
            }
        }
	}

    /**
     * Read-and-clear: a raised flag is reported once and then reset. Without the flag, the
     * medication activity reports a change when any pain condition has data and leaves the
     * indicator as it is. Other activities report a change when the shared updatedFieldDataSource
     * list is non-empty, and repaint the indicator to match.
     */
    public boolean hasDataChanged() {
    	boolean hasChanged;
        if (this.dataChanged) {
            clearDataChanged();
            hasChanged = true;
        } else {
            hasChanged = false;
            if (activity instanceof AddMedicationalInformationActivity) {
            	AddMedicationalInformationActivity medActivity = (AddMedicationalInformationActivity) activity;
    			for (PainCondition condition : medActivity.getMedication().getPainConditions()) {
    				if (condition.getData(newRecord) > 0)
    					hasChanged = true;
    			}
    		} else {
                if (this.appHelper.updatedFieldDataSource.size() > 0) {
                    hasChanged = true;
                    if (this.circle_iv != null) {
                        this.circle_iv.setBackgroundResource(R.drawable.pain_record_indicator_selected_expanded);
                        this.circle_iv.setTag(appHelper.getProperty("populated_section_tag"));
                    }
                } else {
                    hasChanged = false;
                    if (this.circle_iv != null) {
                        this.circle_iv.setBackgroundResource(R.drawable.pain_record_indicator_unselected_expanded);
                        this.circle_iv.setTag(appHelper.getProperty("unpopulated_section_tag"));
                    }
                }
            }
        }
        return hasChanged;
    }

    public void setDataChanged() {
    	dataChanged = true;
    }

    public void clearDataChanged() {
    	dataChanged = false;
    }
    
	/**
	 * Picks the record table for the item's kind by comparing simple class names without regard to
	 * case. Any other kind gets a new table of the profile's shown pain conditions that have data,
	 * keyed by the condition string's hashCode. getView therefore matches such an item only when
	 * its id equals that hash. That branch casts the activity, so it must be an
	 * AddMedicationalInformationActivity.
	 */
	protected Hashtable<?, ?> getDataList(IBaseDataAware obj) {
        Hashtable<?, ?> cond;
        if (obj.getClass().getSimpleName().equalsIgnoreCase(Location.class.getSimpleName())) {
            cond = newRecord.locationList;
        } else if (obj.getClass().getSimpleName().equalsIgnoreCase(Symptom.class.getSimpleName())) {
            cond = newRecord.symptomList;
        } else if (obj.getClass().getSimpleName().equalsIgnoreCase(Environment.class.getSimpleName())) {
            cond = newRecord.environmentList;
        } else if (obj.getClass().getSimpleName().equalsIgnoreCase(Character.class.getSimpleName())) {
            cond = newRecord.characterList;
		} else if (obj.getClass().getSimpleName().equalsIgnoreCase(AlleviatingFactor.class.getSimpleName())) {
			cond = newRecord.alleviatingFactorList;
		} else if (obj.getClass().getSimpleName().equalsIgnoreCase(AggravatingFactor.class.getSimpleName())) {
			cond = newRecord.aggravatingFactorList;
        } else {
            AddMedicationalInformationActivity activity = (AddMedicationalInformationActivity) this.activity;

            cond = new Hashtable<Integer, String>();
            for (PainCondition condition : ProfileOptionsProxy.tempProfile.getPainConditions()) {
                if (condition.getData(newRecord) > 0 && condition.getShow()) {
                    ((Hashtable<Integer, String>)cond).put(condition.getCondition().hashCode(), condition.getCondition());
                }
            }
        }
        return cond;
    }

	/**
	 * Empties the rows and forces hasData and the indicator to the unselected state.
	 */
	public void clear() {
		dataSource.clear();
		hasData = false;
		// Change the indicator to red if this section is unpopulated
		if (circle_iv != null) {
			circle_iv.setBackgroundResource(R.drawable.pain_record_indicator_unselected_expanded);
			circle_iv.setTag(appHelper.getProperty("unpopulated_section_tag"));
		}
	}
}
