/*
 * Holds report parameters: start, end and time offsets, package name, time zone, summary text,
 * selected view lists, patient profile fields, pain details and filter settings.
 */
package com.norretix.mmplibrary.data.apiobject;

import java.util.List;

public class ApiReportGenerateObj {
    public Long start_offset;
    public Long end_offset;
    public Long time_offset;
    public String pkg_name;
    public String tz;
    public String filter_summary;
    public String pain_summary;
    public ApiReportCalendarView calendar_view;
    public List<String> charts_view;
    public List<String> timeline_view;
    public ApiContentRecordSettings filter_settings;
    public List<String> patient_profile;
    public List<Object> pain_details;

    /**
     * Each overlay is a full settings object.
     */
    public static class ApiReportCalendarView {
        public List<ApiContentRecordSettings> overlay_settings;
    }

}
