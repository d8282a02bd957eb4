/*
 * Holds a user's choice lists per category, each entry an ApiFieldObject with its id, position,
 * value, visibility flag and, where relevant, attached medications.
 */
package com.norretix.mmplibrary.data.apiobject;

import java.util.ArrayList;
import java.util.List;

public class ApiContentUserPreferencesRecord {
    public String pref_type;
    public List<ApiFieldObject> location = new ArrayList<>();
    public List<ApiFieldObject> symptom = new ArrayList<>();
    public List<ApiFieldObject> character = new ArrayList<>();
    public List<ApiFieldObject> alleviating_factor = new ArrayList<>();
    public List<ApiFieldObject> aggravating_factor = new ArrayList<>();
    public List<ApiFieldObject> environment = new ArrayList<>();
    public List<ApiFieldObject> meaningful_activities = new ArrayList<>();


    public static class ApiFieldObject {
        public List<ApiFieldMedicationObject> medications;
        public Integer fid;
        public Integer position;

        public String type;
        public String value;
        public String value_type;
        public Integer isShow;


        /**
         * Returns only the bare value, so wherever an entry is turned into text just its value
         * shows; a null value gives null.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Summarises a medication attached to a field entry: names, strength, units, dosages, id and
     * end date.
     */
    public static class ApiFieldMedicationObject {
        public String medication;
        public String brand;
        public String strength;
        public String units;
        public List<String> dosages;
        public Integer nid;
        public String end_date;
    }
}
