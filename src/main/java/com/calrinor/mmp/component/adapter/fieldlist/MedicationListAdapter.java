package com.calrinor.mmp.component.adapter.fieldlist;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.MedicationFactor;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.entity.Dosage;
import com.calrinor.mmp.util.DosageTypes;

import java.util.ArrayList;

public class MedicationListAdapter extends FieldListAdapter
{
	/** Marker dosage used for the 'other' spinner item. */
	private Dosage dosageOther = new Dosage();
	
	@Override
	protected int getLayoutResource()
	{
		return R.layout.section_layout_alleviating_list_row;
	}
	
	/**
	 * If checked or unchecked, we want to make sure to enable the item
	 * and ensure the state is held in memory.
	 * 
	 * @param row
	 * @param isChecked
	 * @param position
	 */
	@Override
	protected void onCheckedChanged(final View row, final boolean isChecked, final int position) {
		
		super.onCheckedChanged(row, isChecked, position);
		
		final CheckBox is_effective_cb = (CheckBox) row.findViewById(R.id.is_effective_cb);

		/*
		 * 	If this is an alleviating factor, then we need to allow an is effective toggle
		 * 	based on the on checked change and update state.
		 */
		if(isAlleviatingFactor && is_effective_cb != null) {
			((CheckBox) row.findViewById(R.id.is_effective_cb)).setEnabled(isChecked);
			((CheckBox) row.findViewById(R.id.is_effective_cb)).setChecked(isChecked);
		}
		
		/*
		 * 	If we have a medication field, we would enable the dosage spinner
		 * 	for a click event.
		 */
		if (((MedicationFactor) dataSource.get(position)).isMedication)
		{
			if (((MedicationFactor) dataSource.get(position)).getDosagesList().size() >= 0) 
			{
				if(row.findViewById(R.id.layout_medication) != null)
				{
					// toggle the dosage spinner
					final Spinner dosageSpinner = (Spinner)row.findViewById(R.id.layout_medication).findViewById(R.id.medication_dosage_spinner);	
					dosageSpinner.setEnabled(isChecked);
					
					final EditText dosageOtherEt = (EditText)row.findViewById(R.id.layout_medication).findViewById(R.id.medication_dosage_other_et);
					dosageOtherEt.setEnabled(isChecked);
					
					if(((MedicationFactor) dataSource.get(position)).dosageCurrentChecked != null)
					{
						// re-select the previous existing values if possible
						for (int i=0; i<dosageSpinner.getCount(); i++) 
						{							
							if( dosageSpinner.getItemAtPosition(i) instanceof Dosage)
							{
								if(dataSource.get(position) instanceof MedicationFactor) {
									// Identity match, so only the same Dosage instance shown in
									// the spinner is found; the 'other' marker never matches
									// because that item is a String.
									if(dosageSpinner.getItemAtPosition(i) == ((MedicationFactor) dataSource.get(position)).dosageCurrentChecked)
									{
										dosageSpinner.setSelection(i);
										break;
									}
								}
							}
						}
					
						// Falls back to the last item, the 'other' entry, only when the spinner
						// reports no selection at all.
						if(dosageSpinner.getSelectedItem() == null)
						{
							dosageSpinner.setSelection(dosageSpinner.getCount() - 1);
						}
					} 
					else
					{
						// reset text quantity view to normal !important
						row.findViewById(R.id.medication_dosage_other_et).setVisibility(View.GONE); 				
						row.findViewById(R.id.medication_dosage_other_tv).setVisibility(View.GONE);
						row.findViewById(R.id.dosage_tv).setVisibility(View.VISIBLE);
						row.invalidate();
						
						dosageSpinner.setSelection(0);
						dosageSpinner.setSelection(0);
					}
				}				
			}
		}
	}
	
	@Override
	protected void onCheckedFound(final int position, final View row) 
	{
		super.onCheckedFound(position, row);
			
		/*
		 * 	If we have a medication field, we would enable the dosage spinner
		 * 	for a click event and make sure we check the state and tracking of that.
		 */
		if (((MedicationFactor) dataSource.get(position)).isMedication)
		{
			if (((MedicationFactor) dataSource.get(position)).getDosagesList().size() >= 0) 
			{
				if(row.findViewById(R.id.layout_medication) != null)
				{
					// enable the dosage spinner
					final Spinner dosageSpinner = 
						(Spinner)row.findViewById(R.id.layout_medication).findViewById(R.id.medication_dosage_spinner);	
					dosageSpinner.setEnabled(true);
					
					final EditText dosageOtherEt =
						(EditText)row.findViewById(R.id.layout_medication).findViewById(R.id.medication_dosage_other_et);
					dosageOtherEt.setEnabled(true);
					
					final MedicationFactor fact = (MedicationFactor) dataSource.get(position);								
					
					// find the stored dose among the known dosages, otherwise use 'other'
					if(fact.dosageCurrentChecked == null)
					{
						if(fact.medicationDoseValue != null)
						{
							for(Dosage dosage : fact.getDosagesList()) 
							{
								if(dosage.getValue().equals(fact.medicationDoseValue)) 
								{
									fact.dosageCurrentChecked = dosage;
									break;
								}
							}
							
							if(fact.dosageCurrentChecked == null) {
								fact.dosageCurrentChecked = dosageOther;
							}
						} 
						else 
						{
							fact.dosageCurrentChecked = dosageOther;
						}
					}
				}	
			}
		}		
		
		/*
		 * 	Map the stored mode of the alleviating factor to the position
		 * 	in the effectiveness spinner.
		 */
		if(isAlleviatingFactor) 
		{
			final Spinner spinnerAlleviating = 
				(Spinner) row.findViewById(R.id.alleviating_effective_spinner);
			
			int i = 0;
			
			// Expects a stored entry for this item's id; without one, reading its mode fails.
			final AlleviatingFactor existingAlleviatingFactor = (AlleviatingFactor)getDataList((IBaseDataAware)dataSource.get(position)).get(((IBaseDataAware)dataSource.get(position)).getId());

			final int existingMode = existingAlleviatingFactor.mode;
			
			if (isFilter)
			{
		        // set the spinner drop down item based on what was selected before.
		        switch(existingMode) {
		        case 0:
		        	i = 2;
		        	break;
		        case 1:
		        	i = 1;		        	
		        	break;
		        case 3:
		        	i = 0;
		        	break;
		        default:
		        	break;
		    	}		        
			} 
			else if(isOverlay) 
			{
				// set the spinner drop down item based on what was selected before.
		        switch(existingMode) {
		        case 0:
		        	i = 3;
		        	break;
		        case 1:
		        	i = 2;		        	
		        	break;
		        case 2:
		        	i = 0;
		        	break;
		        case 4:
		        	i = 1;
		        	break;
		        default:
		        	break;
		    	}
			}
			
			// Outside filter and overlay this always selects 0; in that mode the spinner is hidden
			// and the checkbox is used.
			spinnerAlleviating.setSelection(i);
		}
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) 
	{
		final View row = super.getView(position, convertView, parent);
		
		// Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayList<String> strings = new ArrayList<String>();
        // The spinner starts with a blank item and the 'other' item; the blank one is removed when
        // the dosages are filled in below.
        strings.add("");
        strings.add(activity.getString(R.string.other_spinner_item));
   
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
        		android.R.layout.simple_spinner_item, strings);		
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        
        ((Spinner)row.findViewById(R.id.medication_dosage_spinner)).setAdapter(adapter);
        
        // The spinner's parent holds the 'other' text field and units label that the listeners
        // look up.
        final View spinnerParentView = (View)row.findViewById(R.id.medication_dosage_spinner).getParent();
        
        EditText dosageOtherEt = ((EditText)row.findViewById(R.id.medication_dosage_other_et));
        dosageOtherEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// The typed dose is only stored while the spinner sits on the 'other' slot, its last
			// item (dosages with the same text are listed once).
			@Override
			public void afterTextChanged(Editable s) {
				
				/*
                 *  The medication dosage specific dose must have the value set
                 *  so we can get the correct value later from the dosage instance
                 */		                    
                if(!(dataSource.get(position) instanceof MedicationFactor) || 
                		((MedicationFactor)dataSource.get(position)).isMedication) 
                {
    				// only when 'other' is selected in the dosage spinner
                	if(dataSource.get(position) instanceof MedicationFactor && 
                			((Spinner)row.findViewById(R.id.medication_dosage_spinner)).getSelectedItemPosition() == 
                				((Spinner)row.findViewById(R.id.medication_dosage_spinner)).getCount() - 1) 
                	{
    					String value = ((EditText)spinnerParentView.findViewById(R.id.medication_dosage_other_et)).getText().toString();
    					
    					// store the typed dose and mark 'other' as the current dosage
    					((MedicationFactor)dataSource.get(position)).medicationDoseValue = value;
    					((MedicationFactor)dataSource.get(position)).dosageCurrentChecked = dosageOther;
    				}
                }
			}
		});
        
        ((Spinner)row.findViewById(R.id.medication_dosage_spinner)).
			setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(final AdapterView<?> parent, View selectedView,
						final int pos, final long id) 
				{
						if(!(dataSource.get(position) instanceof MedicationFactor) || 
		                		((MedicationFactor)dataSource.get(position)).isMedication) 
		                {
							final CheckBox field_name_cb = (CheckBox) row.findViewById(R.id.field_name_cb);

							// if checked, enable the other dosage field
							if(field_name_cb.isChecked())
							{
								((EditText)row.findViewById(R.id.medication_dosage_other_et)).setEnabled(true);
							}
	
							// show the other dosage fields only when 'other' is selected
							if(spinnerParentView != null && spinnerParentView.findViewById(R.id.medication_dosage_other_et) != null ) 
							{
								// 'Other' is always the last spinner item, so the typed dose and
								// its units show only there and the plain dosage label shows
								// otherwise.
								spinnerParentView.findViewById(R.id.medication_dosage_other_et).
									setVisibility(pos == parent.getCount() - 1 ? View.VISIBLE : View.GONE);
								
								spinnerParentView.findViewById(R.id.medication_dosage_other_tv).
									setVisibility(pos == parent.getCount() - 1 ? View.VISIBLE : View.GONE);
								
								spinnerParentView.findViewById(R.id.dosage_tv).
									setVisibility(pos != parent.getCount() - 1 ? View.VISIBLE : View.GONE);
								
								// redraw after the visibility changes
								spinnerParentView.invalidate();

								// setup the 'other' option text view to be plural on change
								if(pos == parent.getCount() - 1)
								{
									final TextView otherTypes = ((TextView)spinnerParentView.findViewById(R.id.medication_dosage_other_tv));
									
									// Out-of-range units are reset to 0; negative units leave the
									// units label untouched.
									if(((MedicationFactor)dataSource.get(position)).medicationUnits >= DosageTypes.values().length) 
									{
										((MedicationFactor)dataSource.get(position)).medicationUnits = 0;
									}
									
									if(dataSource.get(position) instanceof MedicationFactor) 
									{
										if(((MedicationFactor)dataSource.get(position)).medicationUnits >= 0)
										{
											int resource = DosageTypes.values()[((MedicationFactor)dataSource.get(position)).medicationUnits].pluralResource;
									    	
											// A quantity of 2 picks the plural form of the units
											// text.
											otherTypes.setText(activity.getResources().getQuantityString(resource, 2));
										}
									}
								}
							}
							
							/*
		                     *  The medication dosage specific dose must have the value set
		                     *  so we can get the correct value later from the dosage instance
		                     */
		                    if(dataSource.get(position) instanceof MedicationFactor && 
		                    		parent.getItemAtPosition(pos) instanceof Dosage) 
		                    {	
		                    	if(parent.getItemAtPosition(pos) instanceof Dosage) 
				                { 
		                    			                    		
				                    // The value is written and a change reported only when it
				                    // differs, so the setSelection calls made while binding the
				                    // row do not mark the data as changed when the stored dose
				                    // already matches.
				                    if((((MedicationFactor)dataSource.get(position)).medicationDoseValue == null
				                    		|| !((MedicationFactor)dataSource.get(position)).medicationDoseValue.equals(((Dosage)parent.getItemAtPosition(pos)).getValue())) )
				                    {	
				                    	((MedicationFactor)dataSource.get(position)).medicationDoseValue = ((Dosage)parent.getItemAtPosition(pos)).getValue();
	                    			                    	
				                    	// notify of change to overridden instance.
				                    	setDataChanged();
				                    	
				                    	// reset the values
				                    	((IBaseDataAware)dataSource.get(position)).setData(newRecord, dataSource.get(position));
				                    	((IBaseDataAware)dataSource.get(position)).setData(newRecord, dataSource.get(position));
				                    }
				                } 
				                else 
				                {			                    	
				                	if((((MedicationFactor)dataSource.get(position)).medicationDoseValue == null 
				                    		|| !((MedicationFactor)dataSource.get(position)).medicationDoseValue.equals(parent.getItemAtPosition(pos).toString())) )
				                    {		                	
				                		((MedicationFactor)dataSource.get(position)).medicationDoseValue = parent.getItemAtPosition(pos).toString();
			                    			                    	
				                    	// notify of change to overridden instance.
				                    	setDataChanged();
				                    	
				                    	// reset the values
				                    	((IBaseDataAware)dataSource.get(position)).setData(newRecord, dataSource.get(position));
				                    	((IBaseDataAware)dataSource.get(position)).setData(newRecord, dataSource.get(position));
				                    }
				                } 
		                    	
		                    	// update the selected to be accessible outside for saving
		                    	((MedicationFactor)dataSource.get(position)).dosageCurrentChecked = 
		                    			(Dosage)parent.getItemAtPosition(pos);
		                    } 
		                    else if(dataSource.get(position) instanceof MedicationFactor) 
		                    {				                    	
		                    	/*
		                         *  The medication specific dose details must have the value set
		                         *  so we can get the correct value later from the dosage instance
		                         */		                    
		        				String value = 
		        						((EditText)spinnerParentView.findViewById(R.id.medication_dosage_other_et)).getText().toString();

		        				((MedicationFactor)dataSource.get(position)).medicationDoseValue = value;
		        				
		        				// mark 'other' as the current dosage
		    					((MedicationFactor)dataSource.get(position)).dosageCurrentChecked = dosageOther;
		    					
		    					// notify of change to overridden instance.
		                    	setDataChanged();
		                    	
		                    	// reset the values
		                    	((IBaseDataAware)dataSource.get(position)).setData(newRecord, dataSource.get(position));
		                    	((IBaseDataAware)dataSource.get(position)).setData(newRecord, dataSource.get(position));
		                    }	
		                }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{
					
				}
			});
        
        if(isAlleviatingFactor)
		{
	        // Outside filter and overlay the effectiveness is shown as a checkbox instead of the
	        // spinner.
	        if(!isOverlay && !isFilter) 
	        {
	        	// hide the effectiveness spinner and use the checkbox instead
	        	((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).setVisibility(View.GONE);
				row.findViewById(R.id.is_effective_cb).setVisibility(View.VISIBLE);
	        }
	        else
	        {			        	
	        	((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).measure(0, 0);
	        	((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).setVisibility(View.VISIBLE);

	        	// The items come only now and a new adapter selects the first one, so the stored mode
	        	// onCheckedFound selected (none on an unchecked row) is selected again after them.
	        	int storedMode = ((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).getSelectedItemPosition();
	        	if (isFilter)
	        	{
	        		((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).setAdapter(
	    		        new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, 
	    		        		activity.getResources().getStringArray(R.array.alleviating_effective_spinner_filter)));        							   
	        	}
	        	else if(isOverlay)
	        	{
	        		((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).setAdapter(
	    		        new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, 
	    		        		activity.getResources().getStringArray(R.array.alleviating_effective_spinner)));
	        	}
	        	((Spinner)row.findViewById(R.id.alleviating_effective_spinner)).setSelection(Math.max(storedMode, 0));
	        	
	        	// set the checkbox selection to hidden.
	        	row.findViewById(R.id.is_effective_cb).setVisibility(View.GONE);
	        } 
		} 
        
		
		
		final CheckBox field_name_cb = (CheckBox) row.findViewById(R.id.field_name_cb);
		final CheckBox is_effective_cb = (CheckBox) row.findViewById(R.id.is_effective_cb);
		
		// Rows that are not alleviating factors never show the effectiveness checkbox.
		if(!isAlleviatingFactor && is_effective_cb != null) 
		{
			((CheckBox) row.findViewById(R.id.is_effective_cb)).setVisibility(View.GONE);
		}
		
		// setup the layout state as well
		if (((MedicationFactor) dataSource.get(position)).isMedication)
		{			
			if(!isOverlay) 
			{
				final View medicationLayout = row.findViewById(R.id.layout_medication);
				medicationLayout.
					setVisibility(((MedicationFactor) dataSource.get(position)).getDosagesList().size() > 0 ? 
							View.VISIBLE : View.VISIBLE);
				final Spinner dosageSpinner = (Spinner)row.findViewById(R.id.layout_medication).findViewById(R.id.medication_dosage_spinner);

				// Default state is disabled with the 'other' fields hidden; the code below
				// re-enables parts according to the stored dosage and checkbox.
				dosageSpinner.setEnabled(false);
				
				dosageOtherEt = (EditText)row.findViewById(R.id.medication_dosage_other_et);				
				dosageOtherEt.setEnabled(false);
				
				row.findViewById(R.id.medication_dosage_other_et).setVisibility(View.GONE); 				
				row.findViewById(R.id.medication_dosage_other_tv).setVisibility(View.GONE);
				row.findViewById(R.id.dosage_tv).setVisibility(View.VISIBLE);
				
				// set the 0 index as default
				dosageSpinner.setSelection(0);
			}
			else
			{
				// don't set it at all from view 
				row.findViewById(R.id.layout_medication).setVisibility(View.GONE);				
			}
		} 
		else
		{
			// don't set it at all from view 
			row.findViewById(R.id.layout_medication).setVisibility(View.GONE);
		}
		
		// show the sub title before the first medication that follows a non medication item
		if (position > 0) 
		{
			// The sub title shows only on a medication row whose predecessor is not a medication;
			// for [plain, plain, med, med] it shows at index 2 only. Row 0 keeps its layout
			// default.
			row.findViewById(R.id.accordion_sub_title).setVisibility(((MedicationFactor)dataSource.get(position)).isMedication && 
					!((MedicationFactor)dataSource.get(position - 1)).isMedication ? View.VISIBLE : View.GONE);				
		}
			
		if (((MedicationFactor) dataSource.get(position)).isMedication)
		{
			
			if (((MedicationFactor) dataSource.get(position)).getDosagesList().size() >= 0) 
			{
				// dosage implementation
				ArrayAdapter adapt = 
					(ArrayAdapter) ((Spinner)row.findViewById(R.id.medication_dosage_spinner)).getAdapter();
				
				// keep only the 'other' item
				while (adapt.getCount() > 1) 
				{
					// Item 0 is removed until only the last item remains, dropping the blank entry
					// and any earlier dosages while keeping the 'other' string.
					adapt.remove(adapter.getItem(0));
				}
				
				for(Dosage dose : ((MedicationFactor) dataSource.get(position)).getDosagesList()) 
				{
					boolean found = false;
					
					// Only items before the last are compared, so the 'other' string is never
					// matched against a dosage; a dosage whose text matches one already listed is
					// not added again.
					for (int i=0; i<adapt.getCount()-1; i++) 
					{
						if(    
								adapt != null && 
								dose != null &&
								adapt.getItem(i) != null && 
								dose.toString() != null &&
								adapt.getItem(i).toString().equals(dose.toString()) )
						{
							found = true;
							break;
						}
					}
					
					// update the units of measure to proper measure based on value
					dose.setUnits(activity, ((MedicationFactor)dataSource.get(position)).medicationUnits);
					
					// add to the behavior as a list.
					if(!found)
					{					
						// Each dosage is inserted at index 0, so the list ends up reversed and the
						// 'other' string always stays last; for dosages [A, B, C] the items become
						// [C, B, A, other].
						adapt.insert(dose, 0);
					}					
				}
				
				// Selection rule: no current dosage selects index 0, the marker selects the last
				// index ('other'), and an unmatched dosage also falls back to 'other'.
				int currentId = -1;
				
				if(((MedicationFactor)dataSource.get(position)).dosageCurrentChecked == null)
				{
					currentId = 0;
				}
				else if(((MedicationFactor)dataSource.get(position)).dosageCurrentChecked == dosageOther)
				{
					currentId = adapt.getCount() - 1;
				} 
				else 
				{
					// The loop does not break, so if several items are equal the last matching
					// index wins.
					for(int k=0; k<adapt.getCount(); k++) 
					{
						if(adapt.getItem(k) instanceof Dosage && 
								((Dosage)adapt.getItem(k)).equals(((MedicationFactor)dataSource.get(position)).dosageCurrentChecked))
						{
							currentId = k;
						}
					}
				}
				
				if(currentId < 0) 
				{
					currentId = adapt.getCount()-1;
				}

		        ((Spinner)row.findViewById(R.id.medication_dosage_spinner)).setTag(dataSource.get(position));
		        ((Spinner)row.findViewById(R.id.medication_dosage_spinner)).setSelection(currentId);
				
		        // The typed dose is refilled only when 'other' ends up selected, so it survives
		        // the row being rebuilt.
		        if(currentId == adapt.getCount() - 1)
		        {
					((EditText)row.findViewById(R.id.medication_dosage_other_et)).
						setText(((MedicationFactor)dataSource.get(position)).medicationDoseValue);
					
					dosageOtherEt = (EditText)row.findViewById(R.id.medication_dosage_other_et);
					dosageOtherEt.setEnabled(true);		
				}	
				
				// the spinner is only usable when the field is checked
				Spinner dosageSpinner = (Spinner)row.findViewById(R.id.medication_dosage_spinner);
				// This overrides the disabled default set above, so the spinner only accepts input
				// while the field checkbox is ticked.
				dosageSpinner.setEnabled(field_name_cb.isChecked());

				// refresh the spinner items
				adapt.notifyDataSetChanged();
			}
		}
		
		// setup a delay to ensure we have the UI state applied properly
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// lay out and redraw the units text view
				if(spinnerParentView != null) 
				{
					spinnerParentView.findViewById(R.id.medication_dosage_other_tv).requestLayout();
					spinnerParentView.findViewById(R.id.medication_dosage_other_tv).invalidate();
				}
			}
		};
		
		// delay of one second
		handler.postDelayed(runnable, 1000);
		
		return row;
	}
}
