/*
 * Holds the library's shared constants: the list of field classes, the length of a day in
 * milliseconds, activity request and result codes, intent extra keys, a change-type enum, survey
 * settings, results-tab indices, and a record-type enum with a lenient parser. Nothing here holds
 * state; the nested classes only group values by their use.
 */
package com.norretix.mmplibrary.data;

import com.norretix.mmplibrary.data.dao.AggravatingFactor;
import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.Environment;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.MeaningfulActivities;
import com.norretix.mmplibrary.data.dao.Symptom;

public class Constants {
    public static final int OFFSET_NOT_SET = 55;

    /**
     * Lists eight field DAO classes. Character is fully qualified because the simple name would
     * otherwise mean java.lang.Character, which every Java file imports implicitly.
     */
    public static final Class[] FieldTypes = {Location.class, com.norretix.mmplibrary.data.dao.Character.class,
            AlleviatingFactor.class, IneffectiveFactor.class, AggravatingFactor.class, Symptom.class, Environment.class,
            MeaningfulActivities.class};

    /**
     * 24 * 60 * 60 * 1000 = 86400000. As an int, multiplying it by more than 24 overflows: 25 days
     * is 2160000000, above Integer.MAX_VALUE 2147483647, so scaling needs a long.
     */
    public static final int ONE_DAY_MILLISECONDS = 86400000;

    /**
     * Values are distinct, so each result can be matched back to the request that produced it.
     */
    public static class RequestCode {
        public static final int ADD_OR_EDIT_ACTIVITY_RESULT = 1;
        public static final int FILTER_ACTIVITY_RESULT = 2;
        public static final int PURCHASE_CREDITS_RESULT = 3;
        public static final int SORT_BY_ACTIVITY_RESULT = 5;
        public static final int SHOW_RECORD_DETAILS_ACTIVITY_RESULT = 7;
        public static final int MODIFY_LIST_REQUEST = 8;
        public static final int REQUEST_VIEW_FILE = 10;
        public static final int REQUEST_EMAIL_FILE = 11;
        public static final int REQUEST_AUTH = 14;
        public static final int REQUEST_ADD_NEW_CONDITION_ID = 16;
        public static final int REQUEST_EDIT_CONDITION_ID = 17;
        public static final int REQUEST_ADD_MEDICATION = 18;
        public static final int REQUEST_EDIT_MEDICATION = 19;
        public static final int REQUEST_CODE_ONE_FRAGMENT = 20;
        public static final int REQUEST_SELECT_FILE = 21;
        public static final int REQUEST_SETTINGS = 22;
        public static final int REQUEST_PICK_SOUND = 23;
        public static final int REQUEST_SURVEY = 24;
        public static final int REQUEST_REPORTS_FILTER = 25;
        public static final int OVERLAY_ACTIVITY_RESULT = 26;
    }

    /**
     * 102 and 103 stay clear of Activity.RESULT_CANCELED (0), RESULT_OK (-1) and RESULT_FIRST_USER
     * (1).
     */
    public static class ResultCode {
        public static final int REPORT_ENHANCED_VIEW = 102;
        public static final int REPORT_ENHANCED_SEND_MAIL = 103;
    }

    /**
     * Keys for Intent extras; the sender and the receiver must use the same string.
     */
    public static class Extras {
        public static final String FROM_SUMMARYSCREEN = "fromSummaryScreen";
        public static final String EXTRA_FIELD_LIST_DELETED = "delete_fields";
        public static final String EXTRA_RECORD_SET_CHANGED = "record_set_changed";
        public static final String EXTRA_CHECK_SURVEY = "need_check_survey";
        public static final String EXTRA_ONE_FRAGMENT_RESULT = "one_fragment_result";
        public static final String EXTRA_MEDICATION_TO_EDIT = "medication_to_edit";
        public static final String FIELD_NAME = "fieldName";
        public static final String IS_REPORT = "isReport";
        public static final String REPORT_LOAD_DEFAULTS = "reportLoadDefaults";

        public static final String EXTRA_GO_TO_MY_PROFILE = "go_to_myprofile";
        public static final String EXTRA_GO_TO_RECORDS = "go_to_records";
        public static final String EXTRA_GO_TO_ADD_NEW_RECORD = "go_to_createrecord";
        public static final String EXTRA_GO_TO_ADD_NEW_MEDICATION = "go_to_newmedication";
    }

    public static class Enums {
        public enum TypeOfChange {
            ADD,
            EDIT,
            DELETE
        }
    }

    public static class Survey {
        public static final int SURVEY_DELAY = 5000;
        public static final int SURVEY_WEEKS = 12;
        public static final int SURVEY_DO_NOT_SHOW = -1;
    }

    /**
     * Values run from 0 to 4 without gaps, so they can index a five-element list directly.
     */
    public static class ResultsTabs {
        public static final int SUMMARY_TAB = 0;
        public static final int CHARTS_TAB = 1;
        public static final int TIMELINE_TAB = 2;
        public static final int CALENDAR_TAB = 3;
        public static final int RECORDS_TAB = 4;
    }

    public enum RecordType {
        Filter,
        Overlay,
        PainRecord,
        DailyReflection;

        /**
         * Matches case-sensitively against the constant names. Anything else, including null,
         * falls back to PainRecord. For example, "Overlay" gives Overlay, while "overlay" gives
         * PainRecord.
         */
        public static RecordType from(String rawType) {
            for (RecordType type : RecordType.values()) {
                if (type.name().equals(rawType)) {
                    return type;
                }
            }

            return PainRecord;
        }
    }

}
