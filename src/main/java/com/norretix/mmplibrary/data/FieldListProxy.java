/*
 * Holds two unrelated pieces of shared state for editing field lists: a lazily created single
 * instance that keeps a copy of the list currently being modified, and static helpers mapping
 * field entity classes to the type strings used by the server. The class-to-string mapping is used
 * when building server field objects, and the integer flags are distinct bits.
 */
package com.norretix.mmplibrary.data;

import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.Environment;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.MeaningfulActivities;
import com.norretix.mmplibrary.data.dao.Symptom;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;

import java.util.ArrayList;
import java.util.List;

public class FieldListProxy {

	private static FieldListProxy INSTANCE = null;

	public static FieldListProxy get() {
		// The instance is created on the first get call and reused for the life of the process.
		if (INSTANCE == null) {
			INSTANCE = new FieldListProxy();
		}
		return INSTANCE;
	}


	/**
	 * Stays null until setCurrentList is called.
	 */
	private List<? extends IBaseDataAware> currentModifyList;

	public List<IBaseDataAware> getModifyList() {
		// Returns the held copy itself, so edits made through it are seen by every caller of
		// getModifyList.
		return (List<IBaseDataAware>)currentModifyList;
	}

	public void setCurrentList(List<IBaseDataAware> currentList){
		// Copies the given list, so later changes to the caller's list do not reach the held one;
		// a null argument throws.
		currentModifyList = new ArrayList<IBaseDataAware>(currentList);
	}



	public static final String SERVER_STRING_AGGRAVATING_FACTOR = "aggravating_factor";
	public static final String SERVER_STRING_ALLEVIATING_FACTOR = "alleviating_factor";
	public static final String SERVER_STRING_CHARACTER = "character";
	public static final String SERVER_STRING_ENVIRONMENT = "environment";
	public static final String SERVER_STRING_INEFFECTIVE_FACTOR = "ineffective_factor";
	public static final String SERVER_STRING_LOCATION = "location";
	public static final String SERVER_STRING_MEANINGFUL_ACTIVITIES = "meaningful_activities";
	public static final String SERVER_STRING_SYMPTOM = "symptom";

	public static String getServerTypeFromClass(Class type){
		if(type.equals(Location.class)){
			return SERVER_STRING_LOCATION;
		}else if(type.equals(com.norretix.mmplibrary.data.dao.Character.class)){
			return SERVER_STRING_CHARACTER;
		}else if(type.equals(Symptom.class)){
			return SERVER_STRING_SYMPTOM;
		}else if(type.equals(Environment.class)){
			return SERVER_STRING_ENVIRONMENT;
		}else if(type.equals(AlleviatingFactor.class)){
			return SERVER_STRING_ALLEVIATING_FACTOR;
		}else if(type.equals(IneffectiveFactor.class)){
			return SERVER_STRING_INEFFECTIVE_FACTOR;
		}else if(type.equals(MeaningfulActivities.class)){
			return SERVER_STRING_MEANINGFUL_ACTIVITIES;
		}

		// Any class not matched above, AggravatingFactor included, maps to the aggravating factor
		// string.
		return SERVER_STRING_AGGRAVATING_FACTOR;
	}

	/**
	 * Each flag is its own bit, so they can be combined; e.g. CREATE with UPDATE_SHOW gives 1 | 8
	 * = 9.
	 */
	public final static int FIELD_FLAG_CREATE = 1;
	public final static int FIELD_FLAG_EDIT = 2;
	public final static int FIELD_FLAG_DELETE = 4;
	public final static int FIELD_FLAG_UPDATE_SHOW = 8;

}
