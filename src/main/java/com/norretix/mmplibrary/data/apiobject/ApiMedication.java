/*
 * Holds one medication: names, dates, strength, units, notes and instructions, dosages with
 * schedules, and purpose as the fid values of pain conditions.
 */
package com.norretix.mmplibrary.data.apiobject;

import java.util.List;

public class ApiMedication {
    public Integer nid;
    public String med_notes;
    public String start_date;
    public String end_date;
    public String strength;
    public String strength_units;
    public String dosage_units;
    public List<ApiDosage> dosage;
    public String take_as_value;
    public String special_instructions;
    public List<Integer> purpose;
    public String brand_name;
    public String common_name;

    public static class ApiDosage {
        public String value;
        public FrequencyInfo frequency_info;
    }

    /**
     * Which fields apply depends on frequency: time for daily, weekly and monthly, plus
     * day_of_month or days_of_week, and time_start with time_end for hourly.
     */
    public static class FrequencyInfo {
        public String frequency;
        public Integer repeat_every;
        public Integer day_of_month;
        public String time;
        public List<String> days_of_week;
        public String time_start;
        public String time_end;
    }
}
