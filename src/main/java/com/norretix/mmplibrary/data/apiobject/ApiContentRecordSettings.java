/*
 * Holds filter and display settings for pain records: duration, severity, types, timing, record
 * types and per-category value lists; ApiReportGenerateObj uses it both as the report filter and
 * for each calendar overlay.
 */
package com.norretix.mmplibrary.data.apiobject;

import java.util.ArrayList;
import java.util.List;

public class ApiContentRecordSettings {
    public String pain_duration_unit;
    public String severity;
    public String pain_duration;
    public String filter_mode;
    public List<String> pain_type;
    public String timing_h_m_s;
    /**
     * Typed as Object, so timing accepts any shape it is given.
     */
    public Object timing;
    public Integer time_offset;
    public String record_types;
    public String reflection_score;
    public String pref_type;


    public List<String> location = new ArrayList<>();
    public List<String> symptom = new ArrayList<>();
    public List<String> character = new ArrayList<>();
    public List<String> alleviating_factor = new ArrayList<>();
    public List<String> ineffective_factor = new ArrayList<>();
    public List<String> aggravating_factor = new ArrayList<>();
    public List<String> environment = new ArrayList<>();
    public List<String> meaningful_activities = new ArrayList<>();
}
