/*
 * Holds one pain entry: its timing, type, duration and severity, descriptive tag lists, helping
 * and worsening factors, notes, a deleted marker and free-form custom keys.
 */
package com.norretix.mmplibrary.data.apiobject;

import com.norretix.mmplibrary.data.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApiContentPainRecord {
    /**
     * Starts at the not-set constant rather than null, and every list and the custom key map start
     * empty, so a fresh record has no null collections.
     */
    public Integer time_offset = Constants.OFFSET_NOT_SET;
    public Long timing;
    public String device_id;

    public String pain_type;
    public String pain_record_type;
    public Integer pain_duration;
    public String pain_duration_unit;
    public Integer severity;

    public List<String> location = new ArrayList<>();
    public List<String> symptom = new ArrayList<>();
    public List<String> character = new ArrayList<>();
    public List<ApiFactor> alleviating_factor = new ArrayList<>();
    public List<ApiFactor> aggravating_factor = new ArrayList<>();
    public List<String> environment = new ArrayList<>();
    public List<String> meaningful_activities = new ArrayList<>();

    public Integer deleted;
    public String notes;

    public HashMap<String, String> custom_keys = new HashMap<>();

    /**
     * Pairs a factor's value with an effectiveness rating and optional dosage text and units.
     */
    public static class ApiFactor {
        public String value;
        public Integer effectiveness;
        public String dosage_units;
        public String dosage;

    }

}
