/*
 * Converts the app's pain records, preference settings, user profiles and billing replies to and
 * from the JSON exchanged with the sync server. Every JSON key, the URL charset and several local
 * table and field names are read from string resources through the application context when the
 * class loads, so that context must exist before this class is first used. Outgoing builders
 * URL-encode free text and return a JSONObject, or null when building fails. Incoming parsers
 * URL-decode text and turn list item names back into local ids through DataBaseHelper.getFieldId.
 * jsonToAllRecords reads a numbered result set and hands each entry to the matching parser by its
 * record type and preference type.
 */
package com.calrinor.mmp.sync.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AllRecords;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.Character;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.ReportData;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.main.entity.Dosage;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.main.entity.PainCondition;
import com.calrinor.mmp.report.billing.ResponseResult;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.UserProfile;
import com.calrinor.mmp.util.AppServerMap;
import com.calrinor.mmp.util.DosageTypes;
import com.calrinor.mmp.util.GenderType;
import com.calrinor.mmp.util.GeneralUtils;
import com.calrinor.mmp.util.HeightMeasureType;
import com.calrinor.mmp.util.LangMap;
import com.calrinor.mmp.util.TakeAsType;
import com.calrinor.mmp.util.Util;
import com.calrinor.mmp.util.WeightMeasureType;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Charset name passed to every URLEncoder.encode and URLDecoder.decode call in this class, so
     * both directions of a round trip use the same charset.
     */
    public static final String SERVER_STRING_ENCODER = ManageMyPainHelper.getAppContext().getString(R.string.server_string_encoder);

    /**
     * Key for the app package name, which getReportGenerateToJson puts into a report request.
     */
    public static final String SERVER_STRING_PACKAGE_NAME = ManageMyPainHelper.getAppContext().getString(R.string.server_string_package_name);

    /**
     * Local operator that jsonToFilter sets on a rebuilt pain-type filter, whose value is a comma
     * list of the selected types.
     */
    public static final String LOCAL_STRING_OPERATOR_IN = ManageMyPainHelper.getAppContext().getString(R.string.database_operator_in);

    public static final String SERVER_STRING_NOTES = ManageMyPainHelper.getAppContext().getString(R.string.server_string_notes);

    /**
     * The server key for pain duration is paired with the local field name below.
     * filterSettingToJSON matches a filter item by the local name and writes it under the server
     * key, and jsonToFilter does the reverse.
     */
    public static final String SERVER_STRING_PAIN_DURATION = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pain_duration);
    public static final String LOCAL_STRING_PAIN_DURATION = ManageMyPainHelper.getAppContext().getString(R.string.database_fieldname_pain_duration);

    /**
     * The server key and local field name for pain type work as a pair in the same way as the
     * duration pair.
     */
    public static final String SERVER_STRING_PAIN_TYPE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pain_type);
    public static final String LOCAL_STRING_PAIN_TYPE = ManageMyPainHelper.getAppContext().getString(R.string.database_fieldname_pain_type);

    public static final String SERVER_STRING_PAIN_DURATION_UNIT = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pain_duration_unit);

    /**
     * jsonToRecord reads the deleted flag only when present, but reads the created and updated
     * keys without a presence check, so a record that lacks either one fails to parse.
     */
    public static final String SERVER_STRING_DELETED = ManageMyPainHelper.getAppContext().getString(R.string.server_string_deleted);
    public static final String SERVER_STRING_CREATED = ManageMyPainHelper.getAppContext().getString(R.string.server_string_created);
    public static final String SERVER_STRING_UPDATED = ManageMyPainHelper.getAppContext().getString(R.string.server_string_updated);

    /**
     * Server record-type value for a pain record. mappingRecordType and jsonToRecord translate it
     * to and from the local type string "PainRecord".
     */
    public static final String SERVER_STRING_PAIN_RECORD = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pain_record);
    public static final String SERVER_STRING_USER_PREFERENCES_RECORD = ManageMyPainHelper.getAppContext().getString(R.string.server_string_user_preferences_record);

    public static final String SERVER_STRING_SEVERITY = ManageMyPainHelper.getAppContext().getString(R.string.server_string_severity);

    public static final String SERVER_STRING_TIMING = ManageMyPainHelper.getAppContext().getString(R.string.server_string_timing);

    public static final String SERVER_STRING_USER_PREFERENCES = ManageMyPainHelper.getAppContext().getString(R.string.server_string_user_preferences);
    /**
     * These two aliases hold exactly the same strings as the server constants they are set from.
     */
    public static final String RECORD_TYPE_PAIN_RECORD = SERVER_STRING_PAIN_RECORD;
    public static final String RECORD_TYPE_USERS_PREFERENCES = SERVER_STRING_USER_PREFERENCES;
    /**
     * jsonToAllRecords reads the record-type and preference-type keys to pick a parser, and the
     * result key wraps the payload of most server replies.
     */
    public static final String SERVER_STRING_RECORD_TYPE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_record_type);
    public static final String SERVER_STRING_PREF_TYPE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pref_type);
    public static final String SERVER_STRING_RESULT = ManageMyPainHelper.getAppContext().getString(R.string.server_string_result);

    public static final String SERVER_STRING_CREDITS_COUNT = ManageMyPainHelper.getAppContext().getString(R.string.server_string_credits_count);

    public static final String SERVER_STRING_HEIGHT = ManageMyPainHelper.getAppContext().getString(R.string.server_string_height);
    public static final String SERVER_STRING_HEIGHT_INCHES = ManageMyPainHelper.getAppContext().getString(R.string.server_string_height_inches);
    public static final String SERVER_STRING_HEIGHT_CENTIMETERS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_height_centimeters);
    public static final String SERVER_STRING_HEIGHT_UNITS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_height_units);

    public static final String SERVER_STRING_WEIGHT = ManageMyPainHelper.getAppContext().getString(R.string.server_string_weight);
    public static final String SERVER_STRING_WEIGHT_KILOGRAMS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_weight_kilograms);
    public static final String SERVER_STRING_WEIGHT_POUNDS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_weight_pounds);
    public static final String SERVER_STRING_WEIGHT_STONES = ManageMyPainHelper.getAppContext().getString(R.string.server_string_weight_stones);
    public static final String SERVER_STRING_WEIGHT_UNITS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_weight_units);

    public static final String SERVER_STRING_GENDER = ManageMyPainHelper.getAppContext().getString(R.string.server_string_gender);
    public static final String SERVER_STRING_GENDER_MALE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_gender_male);
    public static final String SERVER_STRING_GENDER_FEMALE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_gender_female);

    public static final String SERVER_STRING_BIRTH_DATE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_birth_date);

    public static final String SERVER_STRING_CONDITION = ManageMyPainHelper.getAppContext().getString(R.string.server_string_condition);
    public static final String SERVER_STRING_FIRST_SYMPTOM = ManageMyPainHelper.getAppContext().getString(R.string.server_string_first_symptom);
    public static final String SERVER_STRING_DIAGNOSED = ManageMyPainHelper.getAppContext().getString(R.string.server_string_diagnosed);
    /**
     * userProfileFromJson reads this key twice, first as an int and then as a boolean, so either
     * JSON form sets the flag.
     */
    public static final String SERVER_STRING_ACTIVATION_REQUIRED =
            ManageMyPainHelper.getAppContext().getString(R.string.server_string_activation_required);

    public static final String SERVER_STRING_COMPLETENESS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_completeness);

    public static final String SERVER_STRING_EMAIL = ManageMyPainHelper.getAppContext().getString(R.string.server_string_email);
    public static final String SERVER_STRING_TOKEN = ManageMyPainHelper.getAppContext().getString(R.string.server_string_token);

    /**
     * Used both as the preference-type value of a filter record and as the key of the nested
     * filter block in a report request.
     */
    public static final String SERVER_STRING_FILTER_SETTINGS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_filter_settings);
    public static final String SERVER_STRING_RECORD_ID = ManageMyPainHelper.getAppContext().getString(R.string.server_string_record_id);
    public static final String SERVER_STRING_ERROR = ManageMyPainHelper.getAppContext().getString(R.string.server_string_error);
    public static final String SERVER_STRING_USER_NAME = ManageMyPainHelper.getAppContext().getString(R.string.server_string_username);
    public static final String SERVER_STRING_USER_ID = ManageMyPainHelper.getAppContext().getString(R.string.server_string_user_id);

    public static final String SERVER_STRING_ENVIRONMENT = ManageMyPainHelper.getAppContext().getString(R.string.server_string_environment);
    public static final String SERVER_STRING_LOCATION = ManageMyPainHelper.getAppContext().getString(R.string.server_string_location);
    public static final String SERVER_STRING_SYMPTOM = ManageMyPainHelper.getAppContext().getString(R.string.server_string_symptom);
    public static final String SERVER_STRING_CHARACTER = ManageMyPainHelper.getAppContext().getString(R.string.server_string_character);
    /**
     * Local table names passed to getFieldId so that each decoded list item name resolves to its
     * local row id.
     */
    public static final String LOCAL_STRING_ENVIRONMENT = ManageMyPainHelper.getAppContext().getString(R.string.database_table_environments);
    public static final String LOCAL_STRING_LOCATION = ManageMyPainHelper.getAppContext().getString(R.string.database_table_locations);
    public static final String LOCAL_STRING_SYMPTOM = ManageMyPainHelper.getAppContext().getString(R.string.database_table_symptoms);
    public static final String LOCAL_STRING_CHARACTER = ManageMyPainHelper.getAppContext().getString(R.string.database_table_characteristics);

    public static final String SERVER_STRING_ALLEVIATING_FACTOR =
            ManageMyPainHelper.getAppContext().getString(R.string.server_string_alleviating_factor);
    public static final String SERVER_STRING_AGGRAVATING_FACTOR =
            ManageMyPainHelper.getAppContext().getString(R.string.server_string_aggravating_factor);
    public static final String LOCAL_STRING_ALLEVIATING_FACTOR = ManageMyPainHelper.getAppContext().getString(
            R.string.database_table_alleviating_factors);
    public static final String LOCAL_STRING_AGGRAVATING_FACTOR = ManageMyPainHelper.getAppContext().getString(
            R.string.database_table_aggravating_factors);

    /**
     * Key for the count of numbered entries "0" to "n-1" inside a result object. The readers loop
     * exactly that many times.
     */
    public static final String SERVER_STRING_NUM_RECORDS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_num_records);

    /**
     * Preference-type value that marks a custom-lists record. customListsToJSON writes it, and
     * jsonToAllRecords routes on it to jsonToCustomLists.
     */
    public static final String SERVER_STRING_LCS_FIELDS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_lcs_fields);
    public static final String SERVER_STRING_FILTER_MODE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_filter_mode);

    /**
     * The local field names for record time and record date are compared against filter items.
     * Their server counterparts below are the keys that the converted values are written under.
     */
    public static final String LOCAL_STRING_FILTER_BY_RECORD_TIME = ManageMyPainHelper.getAppContext().getString(R.string.database_fieldname_record_time);

    public static final String SERVER_STRING_FILTER_BY_RECORD_TIME =
            ManageMyPainHelper.getAppContext().getString(R.string.server_string_filter_by_record_time);

    public static final String LOCAL_STRING_FILTER_BY_RECORD_DATE = ManageMyPainHelper.getAppContext().getString(R.string.database_fieldname_record_date);

    public static final String SERVER_STRING_FILTER_BY_RECORD_DATE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_filter_by_record_date);

    public static final String SERVER_STRING_OVERLAY_SETTINGS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_overlay_settings);

    public static final String SERVER_STRING_PAIN_SUMMARY = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pain_summary);
    public static final String SERVER_STRING_FILTER_SUMMARY = ManageMyPainHelper.getAppContext().getString(R.string.server_string_filter_summary);
    public static final String SERVER_STRING_PATIENT_PROFILE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_patient_profile);

    public static final String SERVER_STRING_CHARTS_VIEW = ManageMyPainHelper.getAppContext().getString(R.string.server_string_charts_view);

    public static final String SERVER_STRING_TIME_LINE_VIEW = ManageMyPainHelper.getAppContext().getString(R.string.server_string_timeline_view);

    public static final String SERVER_STRING_PAIN_DETAILS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_pain_details);

    public static final String SERVER_STRING_LANGUAGE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_language);

    public static final String SERVER_STRING_TIME_ZONE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_time_zone);

    public static final String SERVER_STRING_LOCALE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_locale);

    public static final String SERVER_STRING_TYPE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_type);
    public static final String SERVER_STRING_DEVICE_ID = ManageMyPainHelper.getAppContext().getString(R.string.server_string_device_id);

    public static final String SERVER_STRING_CALENDAR_VIEW = ManageMyPainHelper.getAppContext().getString(R.string.server_string_calendar_view);

    public static final String SERVER_STRING_NAME = ManageMyPainHelper.getAppContext().getString(R.string.server_string_name);

    public static final String SERVER_STRING_PURCHASE_ID = ManageMyPainHelper.getAppContext().getString(R.string.server_string_purchase_id);

    public static final String SERVER_STRING_CODE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_code);

    public static final String SERVER_STRING_MEDICATIONS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_medications);
    public static final String SERVER_STRING_COMMON_NAME = ManageMyPainHelper.getAppContext().getString(R.string.server_string_common_name);
    public static final String SERVER_STRING_BRAND_NAME = ManageMyPainHelper.getAppContext().getString(R.string.server_string_brand_name);
    public static final String SERVER_STRING_DIN = ManageMyPainHelper.getAppContext().getString(R.string.server_string_din);
    public static final String SERVER_STRING_SPECIAL_INSTRUCTIONS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_special_instructions);
    public static final String SERVER_STRING_STRENGTH = ManageMyPainHelper.getAppContext().getString(R.string.server_string_strength);
    public static final String SERVER_STRING_DOSAGE_UNITS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_dosage_units);
    public static final String SERVER_STRING_STRENGTH_UNITS = ManageMyPainHelper.getAppContext().getString(R.string.server_string_strength_units);
    public static final String SERVER_STRING_TAKE_AS_VALUE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_take_as_value);
    public static final String SERVER_STRING_START_DATE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_start_date);
    public static final String SERVER_STRING_END_DATE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_end_date);
    public static final String SERVER_STRING_PURPOSE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_purpose);
    public static final String SERVER_STRING_DOSAGE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_dosage);
    /**
     * Keys inside each dosage object of a medication. insertIntoMedicationArray writes them and
     * userProfileFromJson reads them.
     */
    public static final String SERVER_STRING__DOSAGE_VALUE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_value);
    public static final String SERVER_STRING__DOSAGE_TIME = ManageMyPainHelper.getAppContext().getString(R.string.server_string_time);
    public static final String SERVER_STRING__DOSAGE_FREQUENCY = ManageMyPainHelper.getAppContext().getString(R.string.server_string_frequency);
    public static final String SERVER_STRING__DOSAGE_FREQUENCY_VALUE = ManageMyPainHelper.getAppContext().getString(R.string.server_string_frequency_value);
    public static final String SERVER_STRING_MED_NOTES = ManageMyPainHelper.getAppContext().getString(R.string.server_string_med_notes);

    public static final String SERVER_STRING_COUNTRY = ManageMyPainHelper.getAppContext().getString(R.string.server_string_country);


    private final String TAG;
    /**
     * Scratch array and object shared by several methods and overwritten on each parse, so after a
     * call they hold only the last value assigned.
     */
    private JSONArray jArray;
    private JSONObject jObject;
    /**
     * Used only to look up the local id of a list item by table and name.
     */
    DataBaseHelper dbHelper;
    /**
     * Kept for customListsToJSON, which reads the last custom-lists update time and dosage unit
     * strings through it.
     */
    private Context mContext;
    public ManageMyPainHelper appHelper;

    /**
     * In user-preferences mode the settings builders add the token, record type, preference type
     * and timestamps. Report mode adds none of these, because the block is nested inside a report
     * request that carries its own token.
     */
    public static final int MODE_USER_PREFERENCES = 0;
    public static final int MODE_GENERATE_REPORT = 1;

    /**
     * Only the helper and context are captured here. No network or parsing work happens until a
     * method is called.
     */
    public JSONParser(Context context) {
        TAG = "JSONParser";
        jArray = new JSONArray();
        jObject = new JSONObject();

        dbHelper = DataBaseHelper.getHelper(context);
        mContext = context;
    }

    /**
     * Parses one record object into a PainRecord. Scalar fields are copied when their keys are
     * present, and each list array becomes an index-keyed map of items with ids looked up by name.
     * A null or empty response, malformed JSON or an undecodable string gives null. Any other
     * exception from the parse reaches the caller.
     */
    public PainRecord jsonToRecord(String response, String record_type) {
        PainRecord record = new PainRecord();

        JSONObject jsonRecord = new JSONObject();

        Location location;
        Symptom symptom;
        Character character;
        Environment environment;

        AlleviatingFactor alleviatingFactor;
        AggravatingFactor aggravatingFactor;

        if (response != null && !response.equals("")) {
            try {
                jObject = new JSONObject(response);
                jsonRecord = new JSONObject(response);

                // The server id arrives as a string and is parsed to int. Text that is not a
                // number throws NumberFormatException, which neither catch below handles.
                if (jsonRecord.has(SERVER_STRING_RECORD_ID))
                    record.idOnServer = Integer.parseInt(jsonRecord.getString(SERVER_STRING_RECORD_ID));

                // The type is set to the caller's value first so that non-pain record types keep
                // it. The check further down then swaps the server pain-record type for the local
                // "PainRecord".
                record.type = record_type;

                // Notes travel URL-encoded, as recordToJSON and recordsToJSON send them, so they
                // are decoded here with the same charset.
                if (jsonRecord.has(SERVER_STRING_NOTES))
                    record.note = URLDecoder.decode(jsonRecord.getString(SERVER_STRING_NOTES), SERVER_STRING_ENCODER);
                if (jsonRecord.has(SERVER_STRING_PAIN_DURATION)) {

                    record.lengthOfPainValue = jsonRecord.getInt(SERVER_STRING_PAIN_DURATION);
                }

                if (jsonRecord.has(SERVER_STRING_PAIN_TYPE))
                    record.lengthOfPainType = jsonRecord.getString(SERVER_STRING_PAIN_TYPE);

                if (jsonRecord.has(SERVER_STRING_PAIN_DURATION_UNIT))
                    record.lengthOfPainUnit = jsonRecord.getString(SERVER_STRING_PAIN_DURATION_UNIT);
                // Any positive number marks the record deleted. Zero or a negative value leaves
                // deletedFlag false.
                if (jsonRecord.has(SERVER_STRING_DELETED))
                    record.deletedFlag = jsonRecord.getInt(SERVER_STRING_DELETED) > 0;
                // These two getLong calls have no has() guard. A missing key throws JSONException,
                // which the catch below turns into a null result.
                record.setCreateDate(jsonRecord.getLong(SERVER_STRING_CREATED));
                record.setUpdateDate(jsonRecord.getLong(SERVER_STRING_UPDATED));

                // Timing is epoch milliseconds, the same value recordToJSON sends from
                // getRecordTime().getTime().
                if (jsonRecord.has(SERVER_STRING_TIMING)) {
                    record.setRecordTime(new Date(jsonRecord.getLong(SERVER_STRING_TIMING)));
                }

                if (jsonRecord.has(SERVER_STRING_SEVERITY))
                    record.severity = jsonRecord.getInt(SERVER_STRING_SEVERITY);

                // Same mapping as mappingRecordType, applied after the type was first copied from
                // the argument.
                if (record_type.equals(SERVER_STRING_PAIN_RECORD))
                    record.type = "PainRecord";

                // Each entry is a URL-encoded name. It is decoded and resolved to a local id, then
                // stored under its array index 0..n-1, so the map keeps the server order. The same
                // pattern repeats for location, symptom and character.
                if (jsonRecord.has(SERVER_STRING_ENVIRONMENT)) {
                    jArray = jsonRecord.getJSONArray(SERVER_STRING_ENVIRONMENT);
                    for (int i = 0; i < jArray.length(); i++) {
                        environment = new Environment();
                        environment.name = URLDecoder.decode(jArray.getString(i), SERVER_STRING_ENCODER);
                        environment.id = dbHelper.getFieldId(LOCAL_STRING_ENVIRONMENT, environment.name);
                        record.environmentList.put(i, environment);
                    }
                }

                if (jsonRecord.has(SERVER_STRING_LOCATION)) {
                    jArray = jsonRecord.getJSONArray(SERVER_STRING_LOCATION);
                    for (int i = 0; i < jArray.length(); i++) {
                        location = new Location();
                        location.name = URLDecoder.decode(jArray.getString(i), SERVER_STRING_ENCODER);
                        location.id = dbHelper.getFieldId(LOCAL_STRING_LOCATION, location.name);
                        record.locationList.put(i, location);
                    }
                }

                if (jsonRecord.has(SERVER_STRING_SYMPTOM)) {
                    jArray = jsonRecord.getJSONArray(SERVER_STRING_SYMPTOM);
                    for (int i = 0; i < jArray.length(); i++) {
                        symptom = new Symptom();
                        symptom.name = URLDecoder.decode(jArray.getString(i), SERVER_STRING_ENCODER);
                        symptom.id = dbHelper.getFieldId(LOCAL_STRING_SYMPTOM, symptom.name);
                        record.symptomList.put(i, symptom);
                    }
                }

                if (jsonRecord.has(SERVER_STRING_CHARACTER)) {
                    jArray = jsonRecord.getJSONArray(SERVER_STRING_CHARACTER);
                    for (int i = 0; i < jArray.length(); i++) {
                        character = new Character();
                        character.name = URLDecoder.decode(jArray.getString(i), SERVER_STRING_ENCODER);
                        character.id = dbHelper.getFieldId(LOCAL_STRING_CHARACTER, character.name);
                        record.characterList.put(i, character);
                    }
                }

                // Entries here use the "name:effective[:dose]" form. The helper fills in the name,
                // isEffective and dose on the factor and returns the decoded name, which is used
                // for the id lookup.
                if (jsonRecord.has(SERVER_STRING_ALLEVIATING_FACTOR)) {
                    jArray = jsonRecord.getJSONArray(SERVER_STRING_ALLEVIATING_FACTOR);
                    for (int i = 0; i < jArray.length(); i++) {
                        alleviatingFactor = new AlleviatingFactor();
                        String value = jArray.getString(i);
                        alleviatingFactor.id = dbHelper.getFieldId(LOCAL_STRING_ALLEVIATING_FACTOR,
                                getAlleviatingNameWithEffectivity(alleviatingFactor, value));
                        record.alleviatingFactorList.put(i, alleviatingFactor);
                    }
                }

                if (jsonRecord.has(SERVER_STRING_AGGRAVATING_FACTOR)) {
                    jArray = jsonRecord.getJSONArray(SERVER_STRING_AGGRAVATING_FACTOR);
                    if (jArray.length() != 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            aggravatingFactor = new AggravatingFactor();
                            String value = jArray.getString(i);
                            // Aggravating entries are "encodedName[:dose]". For example,
                            // "Codeine:30 mg" splits into "Codeine" and "30 mg", and the dose is
                            // cut to its first space-separated token, "30". The name is decoded
                            // only after the split. URLEncoder turns a literal colon into %3A, so
                            // a colon inside an encoded name never breaks the split.
                            String[] medicationDose = value.split(":");
                            if (medicationDose.length > 1) {
                                aggravatingFactor.medicationDoseValue = medicationDose[1];
                                if (aggravatingFactor.medicationDoseValue.split(" ").length > 1) {
                                    aggravatingFactor.medicationDoseValue = aggravatingFactor.medicationDoseValue.split(" ")[0];
                                }
                            }
                            // String.split always returns at least one element, so this branch
                            // runs for every entry, including an empty string.
                            if (medicationDose.length > 0) {
                                aggravatingFactor.name = URLDecoder.decode(medicationDose[0], SERVER_STRING_ENCODER);
                            }
                            aggravatingFactor.id = dbHelper.getFieldId(LOCAL_STRING_AGGRAVATING_FACTOR, aggravatingFactor.name);

                            record.aggravatingFactorList.put(i, aggravatingFactor);
                        }
                    }
                }
                return record;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the result object, whose entries sit under the keys "0", "1" and so on, with the count
     * under the num-records key. Each entry's JSON text goes through jsonToRecord. A missing count
     * gives an empty list. A missing numbered key throws, and the whole call returns null. An
     * entry that jsonToRecord rejects is added to the list as null.
     */
    public List<PainRecord> jsonToRecords(String response, String record_type) {
        JSONObject resultObj = new JSONObject();
        int numUnsyncedRecords = 0;
        List<PainRecord> lstRecord = new ArrayList<PainRecord>();
        PainRecord record;

        if (response != null && !response.equals("")) {
            try {
                jObject = new JSONObject(response);
                resultObj = jObject.getJSONObject(SERVER_STRING_RESULT);

                if (resultObj.has(SERVER_STRING_NUM_RECORDS))
                    numUnsyncedRecords = resultObj.getInt(SERVER_STRING_NUM_RECORDS);

                Log.v("JSONParser", "Number of unsynchronized server Records: " + numUnsyncedRecords);

                for (int i = 0; i < numUnsyncedRecords; i++) {
                    String jsonRecord = resultObj.getString(String.valueOf(i));
                    record = jsonToRecord(jsonRecord, record_type);
                    lstRecord.add(record);
                }
                return lstRecord;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Two-way map between the local type "PainRecord" and the server pain-record type. For
     * example, "PainRecord" gives the server value and the server value gives "PainRecord". Any
     * other input gives null, and a null argument throws NullPointerException.
     */
    public static final String mappingRecordType(String recordType) {
        String result = null;
        if (recordType.equals("PainRecord")) {
            result = SERVER_STRING_PAIN_RECORD;
        } else {
            if (recordType.equals(SERVER_STRING_PAIN_RECORD)) {
                result = "PainRecord";
            }
        }
        return result;
    }

    /**
     * Builds the upload object for a single record. The token is URL-encoded here, whereas
     * recordsToJSON and the preference builders put it as is. Empty lists are left out rather than
     * sent as empty arrays. An encoding or JSON failure returns null instead of a half-built
     * object.
     */
    public JSONObject recordToJSON(PainRecord record, String token) {
        JSONObject param = new JSONObject();
        JSONArray jArray;

        try {
            param.put(SERVER_STRING_TOKEN, URLEncoder.encode(token, SERVER_STRING_ENCODER));
            param.put(SERVER_STRING_TYPE, mappingRecordType(record.type));
            // A device id of 0 is treated as unset and the key is omitted.
            if (record.deviceId != 0) {
                param.put(SERVER_STRING_DEVICE_ID, record.deviceId);
            }
            jArray = new JSONArray();
            for (Location location : record.locationList.values()) {
                jArray.put(URLEncoder.encode(location.name, SERVER_STRING_ENCODER));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_LOCATION, jArray);
            }

            jArray = new JSONArray();
            // Character names are skipped when null, and symptom names when null or empty.
            // Location and environment names are encoded without that check.
            for (Character character : record.characterList.values()) {
                if (character.name != null)
                    jArray.put(URLEncoder.encode(character.name, SERVER_STRING_ENCODER));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_CHARACTER, jArray);
            }

            jArray = new JSONArray();
            for (Symptom symptom : record.symptomList.values()) {
                if (symptom.name != null && symptom.name.length() > 0)
                    jArray.put(URLEncoder.encode(symptom.name, SERVER_STRING_ENCODER));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_SYMPTOM, jArray);
            }

            jArray = new JSONArray();
            for (Environment environment : record.environmentList.values()) {
                jArray.put(URLEncoder.encode(environment.name, SERVER_STRING_ENCODER));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_ENVIRONMENT, jArray);
            }

            jArray = new JSONArray();
            for (AlleviatingFactor factor : record.alleviatingFactorList.values()) {
                // "name:effective[:dose]", as recordsToJSON sends it
                jArray.put(URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.isEffective)
                        + (factor.isMedication && factor.medicationDoseValue != null ? ":" + factor.medicationDoseValue : ""));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_ALLEVIATING_FACTOR, jArray);
            }

            jArray = new JSONArray();
            // Aggravating entries go out as "encodedName[:dose]". A dose is appended only for a
            // medication whose dose is not null, which is the form jsonToRecord splits on the
            // first colon.
            for (AggravatingFactor factor : record.aggravatingFactorList.values()) {
                jArray.put(URLEncoder.encode(factor.name, SERVER_STRING_ENCODER)
                        + (factor.isMedication && factor.medicationDoseValue != null ? ":" + factor.medicationDoseValue : ""));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_AGGRAVATING_FACTOR, jArray);
            }
            // Pain duration is sent when it is zero or more, so 0 is a real value. Severity is
            // sent only when positive, so a severity of 0 arrives as an absent key and the reader
            // keeps its default.
            if (record.lengthOfPainType != null)
                param.put(SERVER_STRING_PAIN_TYPE, record.lengthOfPainType);
            if (record.lengthOfPainUnit != null)
                param.put(SERVER_STRING_PAIN_DURATION_UNIT, record.lengthOfPainUnit);
            if (record.lengthOfPainValue >= 0)
                param.put(SERVER_STRING_PAIN_DURATION, record.lengthOfPainValue);
            if (record.severity > 0)
                param.put(SERVER_STRING_SEVERITY, record.severity);
            if (record.getRecordTime() != null) {
                Date recordTime = record.getRecordTime();
                param.put(SERVER_STRING_TIMING, recordTime.getTime());
            }
            // Create and update times are sent only when positive. recordsToJSON sends them
            // unconditionally.
            if (record.getCreateDate() > 0)
                param.put(SERVER_STRING_CREATED, record.getCreateDate());
            if (record.getUpdateDate() > 0)
                param.put(SERVER_STRING_UPDATED, record.getUpdateDate());

            if (record.note != null)
                param.put(SERVER_STRING_NOTES, URLEncoder.encode(record.note, SERVER_STRING_ENCODER));

        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }

    /**
     * Returns the server's error code, 0 when the response carries no error key, or -1 when the
     * response is null, empty or not a JSON object. The error is looked for first in an object
     * under the empty-string key and then at the top level. For example, an inner error of 5
     * returns 5, and a top-level error of 7 with no inner object returns 7. A server error code of
     * 0 cannot be told apart from success.
     */
    public int isSuccess(String response) {
        if (response != null && !response.equals("")) {
            try {
                boolean isError = false;
                int errorCode = 0;
                jObject = new JSONObject(response);
                // optJSONObject returns null both when the key is absent and when its value is not
                // an object, so neither case throws. The nested check is simply skipped.
                if (jObject.optJSONObject("") != null)
                    isError = jObject.optJSONObject("").has(SERVER_STRING_ERROR);

                if (isError) {
                    errorCode = jObject.optJSONObject("").getInt(SERVER_STRING_ERROR);
                    Log.i("JSONParser", "Unsuccessful server response received");
                    Log.v("JSONParser", "Server response error code: " + errorCode);
                    return errorCode;
                } else {
                    isError = jObject.has(SERVER_STRING_ERROR);
                    if (isError) {
                        errorCode = jObject.getInt(SERVER_STRING_ERROR);
                        Log.i("JSONParser", "Unsuccessful server response received");
                        Log.v("JSONParser", "Server response error code: " + errorCode);
                        return errorCode;
                    } else {
                        Log.i("JSONParser", "Successful server response received");
                        return 0;
                    }
                }
            } catch (JSONException e) {
                Log.e("JSONParser", e.toString());
            }
        } else {
            Log.e("JSONParser", "NULL server response received");
        }
        return -1;
    }

    /**
     * Builds the custom-lists preference upload. Each list item becomes "encodedName:showFlag",
     * with the flag produced by Util.converFromBooleanToInt from getShow(). The update time comes
     * from AccountsUtil.getLastUpdatedCustomLists rather than from the record. Failures return
     * null.
     */
    public JSONObject customListsToJSON(PainRecord record, String token) {
        JSONObject param = new JSONObject();
        JSONArray jArray;

        try {
            // The token is put unencoded here, unlike in recordToJSON.
            param.put(SERVER_STRING_TOKEN, token);
            param.put(SERVER_STRING_TYPE, SERVER_STRING_USER_PREFERENCES_RECORD);
            param.put(SERVER_STRING_PREF_TYPE, SERVER_STRING_LCS_FIELDS);

            param.put(SERVER_STRING_UPDATED, AccountsUtil.getLastUpdatedCustomLists(mContext));

            jArray = new JSONArray();
            for (Location location : record.locationList.values()) {
                jArray.put(URLEncoder.encode(location.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(location.getShow()));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_LOCATION, jArray);
            }

            jArray = new JSONArray();
            for (Character character : record.characterList.values()) {
                if (character.name != null) {
                    jArray.put(URLEncoder.encode(character.name, SERVER_STRING_ENCODER) + ":"
                            + Util.converFromBooleanToInt(character.getShow()));
                }
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_CHARACTER, jArray);
            }

            jArray = new JSONArray();
            for (Symptom symptom : record.symptomList.values()) {
                jArray.put(URLEncoder.encode(symptom.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(symptom.getShow()));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_SYMPTOM, jArray);
            }

            jArray = new JSONArray();
            for (Environment environment : record.environmentList.values()) {
                jArray.put(URLEncoder.encode(environment.name, SERVER_STRING_ENCODER) + ":"
                        + Util.converFromBooleanToInt(environment.getShow()));
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_ENVIRONMENT, jArray);
            }

            jArray = new JSONArray();
            String name;
            for (AlleviatingFactor factor : record.alleviatingFactorList.values()) {
                if (factor.isMedication) {
                    String doseValuesStringWithColumn = "";
                    // A unit index at or above the number of DosageTypes falls back to index 0.
                    // Only that upper bound is clamped.
                    int unitsValue = factor.medicationUnits >= DosageTypes.values().length ? 0 : factor.medicationUnits;
                    String dosageUnits = mContext.getString(DosageTypes.values()[unitsValue].engDataResource);
                    String doseUnitsStringWithColumn = ":" + dosageUnits;
                    // A medication factor becomes "encodedName:show:units:v1:v2…". For example,
                    // two dosages 200 and 400 give "Ibuprofen:<show>:<units>:200:400". setUnits is
                    // called on each Dosage owned by the factor, so building the upload also
                    // changes those objects.
                    for (Dosage dosage : factor.getDosagesList()) {
                        dosage.setUnits(mContext, factor.medicationUnits);
                        doseValuesStringWithColumn += ":" + URLEncoder.encode(dosage.getValue(), SERVER_STRING_ENCODER);
                    }
                    name = URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.getShow())
                            + doseUnitsStringWithColumn + doseValuesStringWithColumn;
                    jArray.put(name);
                } else {
                    name = URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.getShow());
                    jArray.put(name);
                }

            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_ALLEVIATING_FACTOR, jArray);
            }

            jArray = new JSONArray();
            // Aggravating factors use exactly the same layout as the alleviating loop above, with
            // or without the units and dose values.
            for (AggravatingFactor factor : record.aggravatingFactorList.values()) {
                if (factor.isMedication) {
                    String doseValuesStringWithColumn = "";
                    int unitsValue = factor.medicationUnits >= DosageTypes.values().length ? 0 : factor.medicationUnits;
                    String dosageUnits = mContext.getString(DosageTypes.values()[unitsValue].engDataResource);
                    String doseUnitsStringWithColumn = ":" + dosageUnits;
                    for (Dosage dosage : factor.getDosagesList()) {
                        dosage.setUnits(mContext, factor.medicationUnits);
                        doseValuesStringWithColumn += ":" + URLEncoder.encode(dosage.getValue(), SERVER_STRING_ENCODER);
                    }
                    name = URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.getShow())
                            + doseUnitsStringWithColumn + doseValuesStringWithColumn;
                    jArray.put(name);
                } else {
                    name = URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.getShow());
                    jArray.put(name);
                }

            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_AGGRAVATING_FACTOR, jArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }

    /**
     * Converts the record's search criteria and list selections to a filter settings object. App
     * operators are mapped to server operators through AppServerMap.getServerValue, and the raw
     * operator is kept when there is no mapping. For single-valued fields a later criteria item
     * overwrites an earlier one, while pain types accumulate. List names are not URL-encoded here,
     * and jsonToFilter reads them back raw.
     */
    public JSONObject filterSettingToJSON(PainRecord record, String token, int mode) {
        JSONObject param = new JSONObject();
        JSONArray filterOperatorList;

        FilterOperatorValues item;

        try {
            JSONArray severityList = new JSONArray();
            String severityRangeForJsonFilter = "";
            String timeRangeForJsonFilter = "";
            // Either a single "operator value" string or an array holding a range
            Object timeRangeSince1970ForJsonFilter = null;
            String lengthOfRecordRangeForJsonFilter = "";
            // Also serves as a flag. It becomes non-null only after a pain-type item is seen, and
            // that decides whether the pain-type key is written.
            String[] str = null;
            if (record.searchCriteria != null) {
                Iterator iter = record.searchCriteria.filterOperatorValues.iterator();
                while (iter.hasNext()) {
                    item = (FilterOperatorValues) iter.next();
                    String filterOperator = AppServerMap.getServerValue(item.filterOperator);
                    if (filterOperator == null)
                        filterOperator = item.filterOperator;

                    // The pain-type value is a comma list, for example "a,b" becomes ["a","b"],
                    // and its operator is not sent. An empty value still splits to one empty
                    // element.
                    if (item.fieldName.equalsIgnoreCase(LOCAL_STRING_PAIN_TYPE)) {
                        str = item.operatorValue.split(",");
                        for (int i = 0; i < str.length; i++) {
                            severityList.put(str[i]);
                        }
                    }
                    // Severity items are matched on the server key, not a local field name.
                    // jsonToFilter stores that same key as the field name, so a round trip
                    // matches. The output is "operator value", for example "op 5".
                    if (item.fieldName.equalsIgnoreCase(SERVER_STRING_SEVERITY)) {
                        severityRangeForJsonFilter = filterOperator + " " + item.operatorValue;
                    }
                    if (item.fieldName.equalsIgnoreCase(LOCAL_STRING_PAIN_DURATION)) {
                        lengthOfRecordRangeForJsonFilter = filterOperator + " " + item.operatorValue;
                    }
                    // The stored epoch millis are reduced to the time of day in millis from
                    // midnight. jsonToFilter adds that offset back to the start of the current
                    // day, so only the time of day survives a round trip.
                    if (item.fieldName.equalsIgnoreCase(LOCAL_STRING_FILTER_BY_RECORD_TIME)) {
                        timeRangeForJsonFilter = filterOperator + " "
                                + Util.getHoursMinutesInMillisFromMidnight(Long.parseLong(item.operatorValue));

                    }
                    // A single date bound goes out as "operator startOfDay". The "><" range
                    // operator expects "from,to" and goes out as the array [">= from", "< to"],
                    // without moving either bound to the start of its day. jsonToFilter strips
                    // exactly those three- and two-character prefixes.
                    if (item.fieldName.equalsIgnoreCase(LOCAL_STRING_FILTER_BY_RECORD_DATE)) {
                        if (!filterOperator.equalsIgnoreCase("><")) {
                            timeRangeSince1970ForJsonFilter = filterOperator + " "
                                    + Util.getStartofDate(Long.parseLong(item.operatorValue));
                        } else {
                            String[] arr = item.operatorValue.split(",");
                            JSONArray rangeArray = new JSONArray();
                            rangeArray.put(">= " + arr[0]);
                            rangeArray.put("< " + arr[1]);
                            timeRangeSince1970ForJsonFilter = rangeArray;
                        }
                    }
                }

                // Both branches write the filter mode. When the criteria equal the "all" resource,
                // ignoring case, the resource's own spelling is sent. Otherwise the criteria text
                // is sent as is.
                if (!record.searchCriteria.filterCriteria.equalsIgnoreCase(ManageMyPainHelper.getInstance().getResources().getString(R.string.database_filter_value_all))) {
                    param.put(SERVER_STRING_FILTER_MODE, record.searchCriteria.filterCriteria);
                } else {
                    param.put(SERVER_STRING_FILTER_MODE, ManageMyPainHelper.getInstance().getResources().getString(R.string.database_filter_value_all));
                }

                if (!timeRangeForJsonFilter.equals(""))
                    param.put(SERVER_STRING_FILTER_BY_RECORD_TIME, timeRangeForJsonFilter);
                if (timeRangeSince1970ForJsonFilter != null)
                    param.put(SERVER_STRING_FILTER_BY_RECORD_DATE, timeRangeSince1970ForJsonFilter);

                if (str != null)
                    param.put(SERVER_STRING_PAIN_TYPE, severityList);

                if (!severityRangeForJsonFilter.equals(""))
                    param.put(SERVER_STRING_SEVERITY, severityRangeForJsonFilter);

                // The duration unit is sent only alongside a duration range. It defaults to the
                // minutes resource string when the record's unit is null or empty.
                if (!lengthOfRecordRangeForJsonFilter.equals("")) {
                    param.put(SERVER_STRING_PAIN_DURATION, lengthOfRecordRangeForJsonFilter);

                    if (record.lengthOfPainUnit != null && !record.lengthOfPainUnit.equals("")) {
                        param.put(SERVER_STRING_PAIN_DURATION_UNIT, record.lengthOfPainUnit);
                    } else {
                        param.put(SERVER_STRING_PAIN_DURATION_UNIT, ManageMyPainHelper.getInstance().getResources()
                                .getString(R.string.database_duration_units_minutes));
                    }
                }
            }

            // Only user-preferences mode adds the token, update time, record type and preference
            // type. Report mode, and any other mode value, adds none of them.
            switch (mode) {
                case MODE_USER_PREFERENCES:
                    param.put(SERVER_STRING_TOKEN, token);
                    param.put(SERVER_STRING_UPDATED, record.getUpdateDate());
                    param.put(SERVER_STRING_TYPE, SERVER_STRING_USER_PREFERENCES_RECORD);
                    param.put(SERVER_STRING_PREF_TYPE, SERVER_STRING_FILTER_SETTINGS);

                    break;
                case MODE_GENERATE_REPORT:
                    break;

            }

            filterOperatorList = new JSONArray();
            for (Location location : record.locationList.values()) {
                filterOperatorList.put(location.name);
            }
            if (filterOperatorList.length() > 0) {
                param.put(SERVER_STRING_LOCATION, filterOperatorList);
            }

            filterOperatorList = new JSONArray();
            for (Symptom symptom : record.symptomList.values()) {
                filterOperatorList.put(symptom.name);
            }
            if (filterOperatorList.length() > 0) {
                param.put(SERVER_STRING_SYMPTOM, filterOperatorList);
            }

            filterOperatorList = new JSONArray();
            for (Environment environment : record.environmentList.values()) {
                filterOperatorList.put(environment.name);
            }
            if (filterOperatorList.length() > 0) {
                param.put(SERVER_STRING_ENVIRONMENT, filterOperatorList);
            }

            filterOperatorList = new JSONArray();
            String mode_str;

            // Modes 0, 1, 3 and 4 are sent as they are. Every other value, including 2, is sent as
            // "1". overlaySettingToJSON keeps 2 and sends 3 as "1" instead, for example "Rest:3"
            // here but "Rest:1" there.
            for (AlleviatingFactor factor : record.alleviatingFactorList.values()) {
                switch (factor.mode) {
                    case 0:
                        mode_str = "0";
                        break;
                    case 1:
                        mode_str = "1";
                        break;
                    case 3:
                        mode_str = "3";
                        break;
                    case 4:
                        mode_str = "4";
                        break;
                    default:
                        mode_str = "1";
                        break;
                }
                filterOperatorList.put(factor.name + ":" + mode_str);
            }
            if (filterOperatorList.length() > 0) {
                param.put(SERVER_STRING_ALLEVIATING_FACTOR, filterOperatorList);
            }

            filterOperatorList = new JSONArray();
            for (AggravatingFactor factor : record.aggravatingFactorList.values()) {
                filterOperatorList.put(factor.name);
            }
            if (filterOperatorList.length() > 0) {
                param.put(SERVER_STRING_AGGRAVATING_FACTOR, filterOperatorList);
            }

            filterOperatorList = new JSONArray();
            for (Character character : record.characterList.values()) {
                filterOperatorList.put(character.name);
            }
            if (filterOperatorList.length() > 0) {
                param.put(SERVER_STRING_CHARACTER, filterOperatorList);
            }
            // Logs the whole built payload at debug level under the tag "test!".
            Log.d("test!", "filter to json = " + param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }

    /**
     * Builds the overlay settings object from the record's lists, with names sent raw. In
     * user-preferences mode it adds the token, record type, created and updated times, and the
     * overlay preference type. Report mode returns only the lists.
     */
    public JSONObject overlaySettingToJSON(PainRecord record, String token, int mode) {
        JSONObject param = new JSONObject();
        JSONArray jArray;
        try {
            switch (mode) {
                case MODE_USER_PREFERENCES:
                    param.put(SERVER_STRING_TOKEN, token);
                    param.put(SERVER_STRING_TYPE, SERVER_STRING_USER_PREFERENCES_RECORD);
                    param.put(SERVER_STRING_CREATED, record.getCreateDate());
                    param.put(SERVER_STRING_UPDATED, record.getUpdateDate());
                    param.put(SERVER_STRING_PREF_TYPE, SERVER_STRING_OVERLAY_SETTINGS);
                    break;
                case MODE_GENERATE_REPORT:
                    break;
            }

            jArray = new JSONArray();
            for (Location location : record.locationList.values()) {
                jArray.put(location.name);
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_LOCATION, jArray);
            }

            jArray = new JSONArray();
            for (Symptom symptom : record.symptomList.values()) {

                jArray.put(symptom.name);
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_SYMPTOM, jArray);
            }

            jArray = new JSONArray();
            for (Environment environment : record.environmentList.values()) {

                jArray.put(environment.name);
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_ENVIRONMENT, jArray);
            }

            jArray = new JSONArray();
            for (AlleviatingFactor factor : record.alleviatingFactorList.values()) {
                String mode_str;
                // Modes 0, 1, 2 and 4 are kept, and any other value is sent as "1".
                // getReportGenerateToJson sets mode 4 on the calendar's top factors, so they go
                // out as "name:4".
                switch (factor.mode) {
                    case 0:
                        mode_str = "0";
                        break;
                    case 1:
                        mode_str = "1";
                        break;
                    case 2:
                        mode_str = "2";
                        break;
                    case 4:
                        mode_str = "4";
                        break;
                    default:
                        mode_str = "1";
                        break;
                }
                jArray.put(factor.name + ":" + mode_str);
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_ALLEVIATING_FACTOR, jArray);
            }

            jArray = new JSONArray();
            for (AggravatingFactor factor : record.aggravatingFactorList.values()) {
                jArray.put(factor.name);
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_AGGRAVATING_FACTOR, jArray);
            }

            jArray = new JSONArray();
            for (Character character : record.characterList.values()) {
                jArray.put(character.name);
            }
            if (jArray.length() > 0) {
                param.put(SERVER_STRING_CHARACTER, jArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }

    /**
     * True when the value text contains "default" anywhere. Null gives false.
     */
    private static boolean isDefault(String str) {
        return str != null && str.contains("default");
    }

    /**
     * True when the value text contains the character '1' anywhere. For example "1" is true and
     * "0" is false, and "10" is also true. Null gives false.
     */
    private static boolean isShow(String str) {
        return str != null && str.contains("1");
    }

    /**
     * Inverse of filterSettingToJSON. It rebuilds search criteria from the operator strings and
     * list selections, stores the filter mode in note and sets the type to "Filter". Any exception
     * is swallowed and the record is returned with whatever was filled before the failure. The
     * update date stays 0 unless the key is present.
     */
    private PainRecord jsonToFilter(String response) {
        PainRecord record = new PainRecord();
        record.setUpdateDate(0);
        record.type = "Filter";
        Log.i("test!", "array to filter = " + response);
        try {

            JSONObject jsonFilterSettings = new JSONObject(response);
            Location location;
            Symptom symptom;
            Character character;
            Environment environment;
            AlleviatingFactor alleviatingFactor;
            AggravatingFactor aggravatingFactor;
            SearchCriteria filter = new SearchCriteria();
            List<FilterOperatorValues> listFilterOperatorValues = new ArrayList<FilterOperatorValues>();
            FilterOperatorValues values;
            String[] str;
            if (jsonFilterSettings.has(SERVER_STRING_FILTER_MODE)) {
                filter.filterCriteria = jsonFilterSettings.getString(SERVER_STRING_FILTER_MODE);
                record.note = filter.filterCriteria;
            }
            if (jsonFilterSettings.has(SERVER_STRING_PAIN_TYPE)) {

                values = new FilterOperatorValues();
                values.fieldName = LOCAL_STRING_PAIN_TYPE;
                JSONArray jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_PAIN_TYPE);
                // The pain-type array is stored as the comma list it was sent from, with the IN
                // operator, e.g. ["a","b"] as "a,b". An empty array adds no entry.
                String v = jArray.join(",").replace("\"", "");
                if (v.length() > 0) {
                    values.filterOperator = LOCAL_STRING_OPERATOR_IN;
                    values.operatorValue = v;
                    listFilterOperatorValues.add(values);
                }
            }

            // The server form is "operator value" split on a space. For example "op 5" gives the
            // app operator from AppServerMap.getAppValue, the value "5" and record.severity 5.
            // With fewer than two tokens no criterion is added.
            if (jsonFilterSettings.has(SERVER_STRING_SEVERITY)) {
                values = new FilterOperatorValues();
                values.fieldName = SERVER_STRING_SEVERITY;
                String v = jsonFilterSettings.getString(SERVER_STRING_SEVERITY);
                str = v.split(" ");
                if (str.length > 1) {
                    values.filterOperator = AppServerMap.getAppValue(str[0]);
                    values.operatorValue = str[1];
                    record.severity = Integer.parseInt(str[1]);
                    listFilterOperatorValues.add(values);
                }
            }
            // The server sends millis from midnight. These are added to the start of the current
            // day, so the stored value is an absolute time today. For example, 3600000 becomes
            // today's start plus one hour.
            if (jsonFilterSettings.has(SERVER_STRING_FILTER_BY_RECORD_TIME)) {
                values = new FilterOperatorValues();
                values.fieldName = LOCAL_STRING_FILTER_BY_RECORD_TIME;
                String v = jsonFilterSettings.getString(SERVER_STRING_FILTER_BY_RECORD_TIME);
                str = v.split(" ");
                if (str.length > 1) {
                    values.filterOperator = AppServerMap.getAppValue(str[0]);
                    values.operatorValue = String.valueOf(Util.getStartofDate(System.currentTimeMillis()) + Long.parseLong(str[1]));
                    listFilterOperatorValues.add(values);
                }
            }
            // Handled like severity, and the duration value is also copied into
            // record.lengthOfPainValue.
            if (jsonFilterSettings.has(SERVER_STRING_PAIN_DURATION)) {
                values = new FilterOperatorValues();
                values.fieldName = LOCAL_STRING_PAIN_DURATION;
                String v = jsonFilterSettings.getString(SERVER_STRING_PAIN_DURATION);
                str = v.split(" ");
                if (str.length > 1) {
                    values.filterOperator = AppServerMap.getAppValue(str[0]);
                    values.operatorValue = str[1];
                    record.lengthOfPainValue = Integer.parseInt(str[1]);
                    listFilterOperatorValues.add(values);
                }
            }
            if (jsonFilterSettings.has(SERVER_STRING_PAIN_DURATION_UNIT)) {
                String v = jsonFilterSettings.getString(SERVER_STRING_PAIN_DURATION_UNIT);
                record.lengthOfPainUnit = v;
            }
            // A range comes back as a JSON array. getString returns its JSON text, and the comma
            // in that text marks the range case. For example, [">= 100","< 200"] becomes operator
            // "><" and value "100,200" once substring(3) and substring(2) strip the prefixes. A
            // single bound is "operator value".
            if (jsonFilterSettings.has(SERVER_STRING_FILTER_BY_RECORD_DATE)) {
                values = new FilterOperatorValues();
                values.fieldName = LOCAL_STRING_FILTER_BY_RECORD_DATE;
                String v = jsonFilterSettings.getString(SERVER_STRING_FILTER_BY_RECORD_DATE);
                if (!v.contains(",")) {
                    str = v.split(" ");
                    if (str.length > 1) {
                        values.filterOperator = AppServerMap.getAppValue(str[0]);
                        values.operatorValue = str[1];
                    }
                } else {
                    JSONArray jArray = new JSONArray(v);
                    values.filterOperator = "><";
                    values.operatorValue = jArray.getString(0).substring(3) + "," + jArray.getString(1).substring(2);
                }
                // A single-bound value with fewer than two tokens leaves the operator unset, so no
                // criterion is added.
                if (!TextUtils.isEmpty(values.filterOperator))
                    listFilterOperatorValues.add(values);
            }
            filter.filterOperatorValues = listFilterOperatorValues;

            record.searchCriteria = filter;

            // An empty update string gives 0. Non-numeric text throws, and the broad catch below
            // then stops the rest of the parse.
            if (jsonFilterSettings.has(SERVER_STRING_UPDATED)) {
                String v = jsonFilterSettings.getString(SERVER_STRING_UPDATED);
                if (!v.equals(""))
                    record.setUpdateDate(Long.parseLong(v));
                else
                    record.setUpdateDate(0);
            }

            // Names are used raw, with no URL decoding, matching how filterSettingToJSON sends
            // them. Each id comes from the local table by name.
            if (jsonFilterSettings.has(SERVER_STRING_LOCATION)) {
                JSONArray jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_LOCATION);
                for (int i = 0; i < jArray.length(); i++) {
                    location = new Location();
                    location.name = jArray.getString(i);
                    location.id = dbHelper.getFieldId(LOCAL_STRING_LOCATION, location.name);
                    record.locationList.put(i, location);
                }
            }

            if (jsonFilterSettings.has(SERVER_STRING_SYMPTOM))

            {
                JSONArray jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_SYMPTOM);
                for (int i = 0; i < jArray.length(); i++) {
                    symptom = new Symptom();
                    symptom.name = jArray.getString(i);
                    symptom.id = dbHelper.getFieldId(LOCAL_STRING_SYMPTOM, symptom.name);
                    record.symptomList.put(i, symptom);
                }

            }
            if (jsonFilterSettings.has(SERVER_STRING_ENVIRONMENT))

            {
                JSONArray jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_ENVIRONMENT);
                for (int i = 0; i < jArray.length(); i++) {
                    environment = new Environment();
                    environment.name = jArray.getString(i);
                    environment.id = dbHelper.getFieldId(LOCAL_STRING_ENVIRONMENT, environment.name);
                    record.environmentList.put(i, environment);
                }

            }
            if (jsonFilterSettings.has(SERVER_STRING_CHARACTER))

            {
                JSONArray jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_CHARACTER);
                for (int i = 0; i < jArray.length(); i++) {
                    character = new Character();
                    character.name = jArray.getString(i);
                    character.id = dbHelper.getFieldId(LOCAL_STRING_CHARACTER, character.name);
                    record.characterList.put(i, character);
                }

            }

            // Entries are "name:mode", split at the first colon. For example "Rest:4" gives name
            // "Rest" and mode 4. An entry without a colon throws, and the catch ends the parse
            // there. This loop uses the shared jArray field.
            if (jsonFilterSettings.has(SERVER_STRING_ALLEVIATING_FACTOR)) {
                jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_ALLEVIATING_FACTOR);
                for (int i = 0; i < jArray.length(); i++) {
                    alleviatingFactor = new AlleviatingFactor();
                    alleviatingFactor.name = jArray.getString(i).substring(0,
                            jArray.getString(i).indexOf(":"));
                    alleviatingFactor.mode = Integer.parseInt(jArray.getString(i).substring(
                            jArray.getString(i).indexOf(":") + 1));
                    alleviatingFactor.id = dbHelper.getFieldId(LOCAL_STRING_ALLEVIATING_FACTOR,
                            alleviatingFactor.name);
                    record.alleviatingFactorList.put(i, alleviatingFactor);
                }

            }
            if (jsonFilterSettings.has(SERVER_STRING_AGGRAVATING_FACTOR)) {
                jArray = jsonFilterSettings.getJSONArray(SERVER_STRING_AGGRAVATING_FACTOR);
                if (jArray.length() != 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        aggravatingFactor = new AggravatingFactor();
                        aggravatingFactor.name = jArray.getString(i);
                        aggravatingFactor.id = dbHelper.getFieldId(LOCAL_STRING_AGGRAVATING_FACTOR,
                                aggravatingFactor.name);
                        record.aggravatingFactorList.put(i, aggravatingFactor);
                    }
                }
            }

        } catch (Exception e) {
        }
        return record;

    }

    /**
     * Inverse of customListsToJSON. Each list arrives as an object keyed by the URL-encoded item
     * name, and its value text gives the show and system-default flags through isShow and
     * isDefault. Items are given the default user and are stored by iteration index. No local ids
     * are looked up here. The JSON is parsed before the empty-string check, so an empty response
     * fails in the parser, and the record comes back with update date 0 and no items.
     */
    private PainRecord jsonToCustomLists(String response) {

        JSONObject jsonCustomList;
        Location location;
        Symptom symptom;
        Character character;
        Environment environment;
        AlleviatingFactor alleviatingFactor;
        AggravatingFactor aggravatingFactor;
        PainRecord record = new PainRecord();

        record.setUpdateDate(0);

        try {
            jsonCustomList = new JSONObject(response);
            if (response != null && !response.equals("")) {

                if (jsonCustomList.has(SERVER_STRING_UPDATED)) {
                    String updatedText = jsonCustomList.getString(SERVER_STRING_UPDATED);
                    // The text "null" or an empty value gives an update time of 1, not 0. Only an
                    // absent key leaves the 0 set at the start.
                    long updated = 1;
                    if (!updatedText.equalsIgnoreCase("null") && !updatedText.equalsIgnoreCase("")) {
                        updated = Long.parseLong(updatedText);
                    }
                    Log.i("JSONParser", "Updating the timestamps of custom lists received from server");
                    record.setUpdateDate(updated);

                }

                if (jsonCustomList.has(SERVER_STRING_LOCATION)) {
                    JSONObject items = jsonCustomList.getJSONObject(SERVER_STRING_LOCATION);
                    // Iteration follows the JSONObject's key order, which sets the map indexes.
                    // The server's order is not guaranteed to survive.
                    Iterator iter = items.keys();
                    int i = 0;
                    while (iter.hasNext()) {
                        location = new Location();
                        String next = (String) iter.next();
                        location.name = URLDecoder.decode(next, SERVER_STRING_ENCODER);
                        location.setUser(ManageMyPainHelper.getInstance().getDefaultUser());
                        location.show = isShow(items.getString(next));
                        location.systemDefault = isDefault(items.getString(next));
                        record.locationList.put(i, location);
                        i++;
                    }

                }

                if (jsonCustomList.has(SERVER_STRING_ENVIRONMENT)) {
                    JSONObject items = jsonCustomList.getJSONObject(SERVER_STRING_ENVIRONMENT);

                    Iterator iter = items.keys();
                    int i = 0;
                    while (iter.hasNext()) {
                        environment = new Environment();
                        String next = (String) iter.next();
                        environment.name = URLDecoder.decode(next, SERVER_STRING_ENCODER);
                        environment.setUser(ManageMyPainHelper.getInstance().getDefaultUser());
                        environment.show = isShow(items.getString(next));
                        environment.systemDefault = isDefault(items.getString(next));
                        record.environmentList.put(i, environment);
                        i++;
                    }

                }

                if (jsonCustomList.has(SERVER_STRING_SYMPTOM)) {
                    JSONObject items = jsonCustomList.getJSONObject(SERVER_STRING_SYMPTOM);
                    Iterator iter = items.keys();
                    int i = 0;
                    while (iter.hasNext()) {
                        symptom = new Symptom();
                        String next = (String) iter.next();
                        symptom.name = URLDecoder.decode(next, SERVER_STRING_ENCODER);
                        symptom.setUser(ManageMyPainHelper.getInstance().getDefaultUser());
                        symptom.show = isShow(items.getString(next));
                        symptom.systemDefault = isDefault(items.getString(next));
                        record.symptomList.put(i, symptom);
                        i++;
                    }

                }
                if (jsonCustomList.has(SERVER_STRING_CHARACTER)) {
                    JSONObject items = jsonCustomList.getJSONObject(SERVER_STRING_CHARACTER);
                    Iterator iter = items.keys();
                    int i = 0;
                    while (iter.hasNext()) {
                        character = new Character();
                        String next = (String) iter.next();
                        character.name = URLDecoder.decode(next, SERVER_STRING_ENCODER);
                        character.setUser(ManageMyPainHelper.getInstance().getDefaultUser());
                        character.show = isShow(items.getString(next));
                        character.systemDefault = isDefault(items.getString(next));
                        record.characterList.put(i, character);
                        i++;
                    }

                }

                if (jsonCustomList.has(SERVER_STRING_ALLEVIATING_FACTOR)) {
                    JSONObject items = jsonCustomList.getJSONObject(SERVER_STRING_ALLEVIATING_FACTOR);

                    Iterator iter = items.keys();
                    int i = 0;
                    while (iter.hasNext()) {
                        alleviatingFactor = new AlleviatingFactor();
                        String next = (String) iter.next();
                        alleviatingFactor.name = URLDecoder.decode(next, SERVER_STRING_ENCODER);
                        alleviatingFactor.setUser(ManageMyPainHelper.getInstance().getDefaultUser());
                        alleviatingFactor.show = isShow(items.getString(next));
                        alleviatingFactor.systemDefault = isDefault(items.getString(next));
                        record.alleviatingFactorList.put(i, alleviatingFactor);
                        i++;
                    }

                }
                if (jsonCustomList.has(SERVER_STRING_AGGRAVATING_FACTOR)) {
                    JSONObject items = jsonCustomList.getJSONObject(SERVER_STRING_AGGRAVATING_FACTOR);

                    Iterator iter = items.keys();
                    int i = 0;
                    while (iter.hasNext()) {
                        aggravatingFactor = new AggravatingFactor();
                        String next = (String) iter.next();
                        aggravatingFactor.name = URLDecoder.decode(next, SERVER_STRING_ENCODER);
                        aggravatingFactor.setUser(ManageMyPainHelper.getInstance().getDefaultUser());
                        aggravatingFactor.show = isShow(items.getString(next));
                        aggravatingFactor.systemDefault = isDefault(items.getString(next));
                        record.aggravatingFactorList.put(i, aggravatingFactor);
                        i++;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Parses overlay settings into a record of type "Overlay", with raw names resolved to local
     * ids. The update time is read without a presence check. A missing or non-numeric value
     * throws, the catch swallows it, and the record is returned with only its type and update date
     * 0.
     */
    private PainRecord jsonToOverlay(String response) {
        PainRecord record = new PainRecord();
        record.setUpdateDate(0);
        record.type = "Overlay";
        if (response != null && !response.equals("")) {
            try {
                JSONObject jsonOverlaySettings = new JSONObject(response);
                Location location;
                Symptom symptom;
                Character character;
                Environment environment;
                AlleviatingFactor alleviatingFactor;
                AggravatingFactor aggravatingFactor;
                record.setUpdateDate(Long.parseLong(jsonOverlaySettings.getString(SERVER_STRING_UPDATED)));
                Log.i("JSONParser", "Parsing update time from server: " + record.getUpdateDate());
                if (jsonOverlaySettings.has(SERVER_STRING_LOCATION)) {

                    JSONArray jArray = jsonOverlaySettings.getJSONArray(SERVER_STRING_LOCATION);
                    for (int i = 0; i < jArray.length(); i++) {
                        location = new Location();
                        location.name = jArray.getString(i);
                        location.id = dbHelper.getFieldId(LOCAL_STRING_LOCATION, location.name);
                        record.locationList.put(i, location);
                    }

                }
                if (jsonOverlaySettings.has(SERVER_STRING_CHARACTER)) {
                    JSONArray jArray = jsonOverlaySettings.getJSONArray(SERVER_STRING_CHARACTER);
                    for (int i = 0; i < jArray.length(); i++) {
                        character = new Character();
                        character.name = jArray.getString(i);
                        character.id = dbHelper.getFieldId(LOCAL_STRING_CHARACTER, character.name);
                        record.characterList.put(i, character);
                    }

                }

                if (jsonOverlaySettings.has(SERVER_STRING_SYMPTOM)) {
                    JSONArray jArray = jsonOverlaySettings.getJSONArray(SERVER_STRING_SYMPTOM);
                    for (int i = 0; i < jArray.length(); i++) {
                        symptom = new Symptom();
                        symptom.name = jArray.getString(i);
                        symptom.id = dbHelper.getFieldId(LOCAL_STRING_SYMPTOM, symptom.name);
                        record.symptomList.put(i, symptom);
                    }

                }

                if (jsonOverlaySettings.has(SERVER_STRING_ENVIRONMENT)) {
                    jArray = jsonOverlaySettings.getJSONArray(SERVER_STRING_ENVIRONMENT);
                    for (int i = 0; i < jArray.length(); i++) {
                        environment = new Environment();
                        environment.name = jArray.getString(i);
                        environment.id = dbHelper.getFieldId(LOCAL_STRING_ENVIRONMENT, environment.name);
                        record.environmentList.put(i, environment);
                    }

                }

                if (jsonOverlaySettings.has(SERVER_STRING_ALLEVIATING_FACTOR)) {
                    jArray = jsonOverlaySettings.getJSONArray(SERVER_STRING_ALLEVIATING_FACTOR);
                    for (int i = 0; i < jArray.length(); i++) {
                        alleviatingFactor = new AlleviatingFactor();
                        alleviatingFactor.name = jArray.getString(i).substring(0,
                                jArray.getString(i).indexOf(":"));
                        // Like the filter parser, the mode is the number after the first colon,
                        // for example "Rest:2" gives mode 2.
                        alleviatingFactor.mode = Integer.parseInt(jArray.getString(i).substring(
                                jArray.getString(i).indexOf(":") + 1));
                        alleviatingFactor.id = dbHelper.getFieldId(LOCAL_STRING_ALLEVIATING_FACTOR,
                                alleviatingFactor.name);
                        record.alleviatingFactorList.put(i, alleviatingFactor);
                    }

                }
                if (jsonOverlaySettings.has(SERVER_STRING_AGGRAVATING_FACTOR)) {
                    jArray = jsonOverlaySettings.getJSONArray(SERVER_STRING_AGGRAVATING_FACTOR);
                    if (jArray.length() != 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            aggravatingFactor = new AggravatingFactor();
                            aggravatingFactor.name = jArray.getString(i);
                            aggravatingFactor.id = dbHelper.getFieldId(LOCAL_STRING_AGGRAVATING_FACTOR,
                                    aggravatingFactor.name);
                            record.aggravatingFactorList.put(i, aggravatingFactor);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return record;
    }

    /**
     * Parses a full sync download and routes each numbered entry by record type. Pain records go
     * to jsonToRecord, and preferences go by preference type to the overlay, filter or
     * custom-lists parser. "user_profile" and "user_record" are matched ignoring case, and other
     * types are skipped. Any exception stops the loop, but records already added stay in the
     * returned AllRecords.
     */
    public AllRecords jsonToAllRecords(String response, Context context) {
        AllRecords allRecords = new AllRecords(context);
        JSONObject resultObj = new JSONObject();
        JSONObject nestResult = new JSONObject();

        int numUnsyncedRecords = 0;

        PainRecord record = null;
        if (response != null && !response.equals("")) {
            try {
                jObject = new JSONObject(response);
                resultObj = jObject.getJSONObject(SERVER_STRING_RESULT);
                if (resultObj.has(SERVER_STRING_NUM_RECORDS))
                    numUnsyncedRecords = resultObj.getInt(SERVER_STRING_NUM_RECORDS);
                Log.v("JSONParser", "Number of unsynchronized server Records: " + numUnsyncedRecords);
                for (int i = 0; i < numUnsyncedRecords; i++) {
                    nestResult = resultObj.getJSONObject(i + "");
                    // Entries with no record-type key are skipped without error.
                    if (nestResult.has(SERVER_STRING_RECORD_TYPE)) {

                        if (nestResult.getString(SERVER_STRING_RECORD_TYPE).equals(SERVER_STRING_PAIN_RECORD)) {
                            record = jsonToRecord(nestResult.toString(), SERVER_STRING_PAIN_RECORD);
                            allRecords.addRecord(record);
                        } else {
                            if (nestResult.getString(SERVER_STRING_RECORD_TYPE).equals(SERVER_STRING_USER_PREFERENCES)) {

                                if (nestResult.has(SERVER_STRING_PREF_TYPE)) {

                                    if (nestResult.getString(SERVER_STRING_PREF_TYPE).equals(SERVER_STRING_OVERLAY_SETTINGS)) {
                                        record = jsonToOverlay(nestResult.toString());
                                        allRecords.setOverlaySettings(record);
                                    } else {
                                        if (nestResult.getString(SERVER_STRING_PREF_TYPE).equals(
                                                SERVER_STRING_FILTER_SETTINGS)) {
                                            record = jsonToFilter(nestResult.toString());
                                            allRecords.setFilterSettings(record);
                                        } else {
                                            if (nestResult.getString(SERVER_STRING_PREF_TYPE).equals(
                                                    SERVER_STRING_LCS_FIELDS)) {

                                                record = jsonToCustomLists(nestResult.toString());
                                                allRecords.setCustomLists(record);
                                            }
                                        }
                                    }
                                }
                            } else if (nestResult.getString(SERVER_STRING_RECORD_TYPE).equalsIgnoreCase("user_profile")) {

                                UserProfile userProfile = userProfileFromJson(nestResult.toString());
                                // Parsing a profile also stores its credit count through
                                // AccountsUtil, as a side effect on the account.
                                AccountsUtil.setCreditsCount(context, userProfile.getCreditsCount());

                                Log.v("JSONParser", "Receive User Profile from server");
                                allRecords.setUserProfile(userProfile);
                            } else if (nestResult.getString(SERVER_STRING_RECORD_TYPE).equalsIgnoreCase("user_record")) {

                                allRecords.setUserRecord(userRecordFromJson(nestResult.toString()));
                            }
                        }
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return allRecords;
    }

    /**
     * Builds a batch upload with each record under the key "0", "1" and so on, matching the
     * numbering jsonToRecords reads. The type is taken from the first record only, so the list
     * must be non-empty and all records are sent under that type. An empty list throws
     * IndexOutOfBoundsException, which is not caught here.
     */
    public JSONObject recordsToJSON(List<PainRecord> listRecord, String token) {
        JSONObject param = new JSONObject();
        JSONObject keyValue;
        JSONArray jArray;
        try {
            param.put(SERVER_STRING_TOKEN, token);
            param.put(SERVER_STRING_TYPE, mappingRecordType(listRecord.get(0).type));
            int i = 0;
            while (i < listRecord.size()) {
                keyValue = new JSONObject();
                PainRecord record = listRecord.get(i);
                // The server id is sent only when positive, so records never stored on the server
                // go without it.
                if (record.idOnServer > 0)
                    keyValue.put(SERVER_STRING_RECORD_ID, record.idOnServer);
                if (record.deviceId != 0L)
                    keyValue.put(SERVER_STRING_DEVICE_ID, record.deviceId);
                jArray = new JSONArray();
                for (Location location : record.locationList.values()) {
                    if (location.name != null)
                        jArray.put(URLEncoder.encode(location.name, SERVER_STRING_ENCODER));
                }
                if (jArray.length() > 0) {
                    keyValue.put(SERVER_STRING_LOCATION, jArray);
                }

                jArray = new JSONArray();
                for (Character character : record.characterList.values()) {
                    if (character.name != null)
                        jArray.put(URLEncoder.encode(character.name, SERVER_STRING_ENCODER));
                }
                if (jArray.length() > 0) {
                    keyValue.put(SERVER_STRING_CHARACTER, jArray);
                }

                jArray = new JSONArray();
                for (Symptom symptom : record.symptomList.values()) {
                    if (symptom.name != null)
                        jArray.put(URLEncoder.encode(symptom.name, SERVER_STRING_ENCODER));
                }
                if (jArray.length() > 0) {
                    keyValue.put(SERVER_STRING_SYMPTOM, jArray);
                }

                jArray = new JSONArray();
                for (Environment environment : record.environmentList.values()) {
                    if (environment.name != null)
                        jArray.put(URLEncoder.encode(environment.name, SERVER_STRING_ENCODER));
                }
                if (jArray.length() > 0) {
                    keyValue.put(SERVER_STRING_ENVIRONMENT, jArray);
                }

                jArray = new JSONArray();
                for (AlleviatingFactor factor : record.alleviatingFactorList.values()) {
                    if (factor.name != null) {
                        if (factor.isMedication) {
                            // This must stay in step with getAlleviatingNameWithEffectivity:
                            // "name:effective[:dose]", where only the name is URL-encoded. For
                            // example, "Ibuprofen:1:200" reads back as name Ibuprofen, effective,
                            // dose "200". A null dose is left out.
                            jArray.put(URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.isEffective)
                                    + (factor.medicationDoseValue != null ? ":" + factor.medicationDoseValue : ""));
                        } else {
                            jArray.put(URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + ":" + Util.converFromBooleanToInt(factor.isEffective));
                        }
                    }
                }
                if (jArray.length() > 0) {
                    keyValue.put(SERVER_STRING_ALLEVIATING_FACTOR, jArray);
                }

                jArray = new JSONArray();
                for (AggravatingFactor factor : record.aggravatingFactorList.values()) {
                    if (factor.name != null) {
                        if (factor.isMedication) {
                            // Aggravating entries are "encodedName:dose" for a medication with a
                            // dose and "encodedName" otherwise. The dose is not encoded, and
                            // jsonToRecord keeps only its first space-separated token.
                            jArray.put(URLEncoder.encode(factor.name, SERVER_STRING_ENCODER) + (factor.medicationDoseValue != null ? ":" + factor.medicationDoseValue : ""));
                        } else {
                            jArray.put(URLEncoder.encode(factor.name, SERVER_STRING_ENCODER));
                        }
                    }
                }
                if (jArray.length() > 0) {
                    keyValue.put(SERVER_STRING_AGGRAVATING_FACTOR, jArray);
                }

                if (record.lengthOfPainType != null)
                    keyValue.put(SERVER_STRING_PAIN_TYPE, record.lengthOfPainType);
                if (record.lengthOfPainUnit != null)
                    keyValue.put(SERVER_STRING_PAIN_DURATION_UNIT, record.lengthOfPainUnit);
                if (record.lengthOfPainValue >= 0)
                    keyValue.put(SERVER_STRING_PAIN_DURATION, record.lengthOfPainValue);

                if (record.severity > 0)
                    keyValue.put(SERVER_STRING_SEVERITY, record.severity);
                if (record.getRecordTime() != null) {
                    Date recordTime = record.getRecordTime();
                    keyValue.put(SERVER_STRING_TIMING, recordTime.getTime());
                }

                // Unlike recordToJSON, both timestamps are always sent, including 0.
                keyValue.put(SERVER_STRING_CREATED, record.getCreateDate());
                keyValue.put(SERVER_STRING_UPDATED, record.getUpdateDate());
                if (record.note != null)
                    keyValue.put(SERVER_STRING_NOTES, URLEncoder.encode(record.note, SERVER_STRING_ENCODER));

                param.put(Integer.toString(i), keyValue);
                i++;

            }
        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }

    /**
     * Checks a batch reply. A top-level error returns its code. Otherwise entries "0", "1" and so
     * on are scanned until a key is missing, and the first entry with an error returns that code.
     * The result is 0 only if at least one entry was seen and none had an error. For example,
     * {"0":{},"1":{<error>:3}} gives 3. A reply with no numbered entries, or a parse failure,
     * gives -1.
     */
    public int isSuccessBucketResponse(String response) {
        if (response != null && !response.equals("")) {
            try {
                boolean isError = false;
                int errorCode = -1;
                jObject = new JSONObject(response);

                isError = jObject.has(SERVER_STRING_ERROR);

                if (isError) {
                    errorCode = jObject.getInt(SERVER_STRING_ERROR);
                    return errorCode;
                } else {
                    int num = 0;

                    while (jObject.has(Integer.toString(num))) {

                        // The entry must be a JSON object. Any other value makes getJSONObject
                        // throw, and the method falls through to -1.
                        JSONObject respRec = new JSONObject(jObject.getJSONObject(Integer.toString(num)).toString());

                        isError = respRec.has(SERVER_STRING_ERROR);

                        if (isError) {
                            errorCode = respRec.getInt(SERVER_STRING_ERROR);
                            Log.i("JSONParser", "Unsuccessful server response received");
                            Log.v("JSONParser", "Server response error code: " + errorCode);
                            return errorCode;
                        } else {
                            errorCode = 0;
                        }
                        num++;
                    }

                    if (errorCode == 0) {
                        Log.i("JSONParser", "Successful server response received");
                        return 0;
                    }

                }
            } catch (JSONException e) {
                Log.e("JSONParser", e.toString());
            }
        } else {
            Log.e("JSONParser", "NULL server response received");
        }
        return -1;
    }

    /**
     * Reads the result array as a list of URL-decoded strings. A missing key, bad JSON or bad
     * encoding gives an empty list, or the items decoded before the failure.
     */
    public List<String> jsonToCondition(String response) {
        List<String> list = new ArrayList<String>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String tmp;
            if (jsonObject.has(SERVER_STRING_RESULT)) {
                JSONArray arrayRes = jsonObject.getJSONArray(SERVER_STRING_RESULT);
                for (int i = 0; i < arrayRes.length(); i++) {
                    tmp = (String) arrayRes.get(i);
                    tmp = URLDecoder.decode(tmp, SERVER_STRING_ENCODER);
                    list.add(tmp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Serializes a profile to JSON text. A JSON or encoding failure is only printed, and the text
     * of whatever was put before it is still returned. The birth date and condition dates use
     * GeneralUtils.formatDateToJson, and condition names are URL-encoded with a ":1" or ":0" show
     * suffix.
     */
    public static String userProfileToJson(UserProfile profile) {
        JSONObject json = new JSONObject();

        try {
            if (profile.getName() != null && !profile.getName().equals(""))
                json.put(SERVER_STRING_NAME, URLEncoder.encode(profile.getName(), SERVER_STRING_ENCODER));

            json.put(SERVER_STRING_CREDITS_COUNT, profile.getCreditsCount());

            json.put(SERVER_STRING_HEIGHT, profile.getHeight());
            // Only centimeters and inches write a height-unit key. Any other measure leaves the
            // key out. Weight works the same way with its three units.
            if (profile.getHeightMeasure() == HeightMeasureType.CENTIMETERS) {
                json.put(SERVER_STRING_HEIGHT_UNITS, SERVER_STRING_HEIGHT_CENTIMETERS);
            } else {
                if (profile.getHeightMeasure() == HeightMeasureType.INCHES)
                    json.put(SERVER_STRING_HEIGHT_UNITS, SERVER_STRING_HEIGHT_INCHES);
            }

            json.put(SERVER_STRING_WEIGHT, profile.getWeight());
            if (profile.getWeightMeasure() == WeightMeasureType.KILOGRAMS) {
                json.put(SERVER_STRING_WEIGHT_UNITS, SERVER_STRING_WEIGHT_KILOGRAMS);
            } else if (profile.getWeightMeasure() == WeightMeasureType.POUNDS) {
                json.put(SERVER_STRING_WEIGHT_UNITS, SERVER_STRING_WEIGHT_POUNDS);
            } else if (profile.getWeightMeasure() == WeightMeasureType.STONES) {
                json.put(SERVER_STRING_WEIGHT_UNITS, SERVER_STRING_WEIGHT_STONES);
            }

            // In org.json, putting a null value removes the key, so a gender that is neither male
            // nor female leaves the gender key out.
            if (profile.getGender() == GenderType.MALE) {
                json.put(SERVER_STRING_GENDER, SERVER_STRING_GENDER_MALE);
            } else {
                if (profile.getGender() == GenderType.FEMALE)
                    json.put(SERVER_STRING_GENDER, SERVER_STRING_GENDER_FEMALE);
                else
                    json.put(SERVER_STRING_GENDER, null);
            }

            if (profile.getCountryCode() != null) {
                json.put(SERVER_STRING_COUNTRY, profile.getCountryCode());
            }

            // The birth date and the dates in the condition arrays below go through
            // GeneralUtils.formatDateToJson. userProfileFromJson reads them back with
            // convertToDate.
            json.put(SERVER_STRING_BIRTH_DATE, GeneralUtils.formatDateToJson(profile.getBirthday()));

            JSONArray jsonArrayPainConName = null;
            JSONArray jsonArrayFirstSymptom = null;
            JSONArray jsonArrayDiagnosed = null;
            // The name, first-symptom and diagnosed arrays are filled in lockstep, so index i
            // refers to the same condition in all three. userProfileFromJson depends on that
            // alignment. For example, "Back pain" shown becomes "Back+pain:1".
            for (int i = 0; i < profile.getPainConditions().size(); i++) {
                // The arrays are created only inside the loop, so a profile with no conditions
                // omits all three keys.
                if (jsonArrayPainConName == null) {
                    jsonArrayPainConName = new JSONArray();
                }
                if (jsonArrayFirstSymptom == null) {
                    jsonArrayFirstSymptom = new JSONArray();
                }
                if (jsonArrayDiagnosed == null) {
                    jsonArrayDiagnosed = new JSONArray();
                }
                jsonArrayPainConName.put(URLEncoder.encode(profile.getPainConditions().get(i).getCondition(),
                        SERVER_STRING_ENCODER)
                        + ((profile.getPainConditions().get(i).getShow()) ? ":1" : ":0"));
                jsonArrayFirstSymptom.put(GeneralUtils.formatDateToJson(profile.getPainConditions().get(i)
                        .getFirstSymptom()));
                jsonArrayDiagnosed.put(GeneralUtils.formatDateToJson(profile.getPainConditions().get(i).getDiagnosis()));
            }

            if (jsonArrayPainConName != null) {
                json.put(SERVER_STRING_CONDITION, jsonArrayPainConName);
            }
            if (jsonArrayFirstSymptom != null) {
                json.put(SERVER_STRING_FIRST_SYMPTOM, jsonArrayFirstSymptom);
            }
            if (jsonArrayDiagnosed != null) {
                json.put(SERVER_STRING_DIAGNOSED, jsonArrayDiagnosed);
            }

            // Current and previous medications go into one array, current first, and each is
            // converted by insertIntoMedicationArray.
            if ((profile.getCurrentMedications().size() + profile.getPreviousMedications().size()) > 0) {
                JSONArray jsonArrayMedication = new JSONArray();
                insertIntoMedicationArray(jsonArrayMedication, profile.getCurrentMedications());
                insertIntoMedicationArray(jsonArrayMedication, profile.getPreviousMedications());
                json.put(SERVER_STRING_MEDICATIONS, jsonArrayMedication);
            }

            json.put(SERVER_STRING_COMPLETENESS, profile.getCompleteness());
            json.put(SERVER_STRING_ACTIVATION_REQUIRED, profile.isActivationRequired());
            json.put(SERVER_STRING_EMAIL, profile.getEmail());
            json.put(SERVER_STRING_LANGUAGE, LangMap.getAppLanguage());
            json.put(SERVER_STRING_UPDATED, profile.getUpdated());

        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Appends one object per medication, with text fields URL-encoded. A generic medication sends
     * the generic-marker resource string as its brand name, and the reader compares against that
     * string to restore the flag. Any exception stops the loop. Medications before the failing one
     * stay in the array, and the failing one is not added.
     */
    private static void insertIntoMedicationArray(JSONArray array, List<Medication> medications) {
        try {
            for (int i = 0; i < medications.size(); i++) {
                Medication medication = medications.get(i);
                JSONObject jsonMedication = new JSONObject();
                jsonMedication.put(SERVER_STRING_COMMON_NAME,
                        URLEncoder.encode(medication.getGenericName(), SERVER_STRING_ENCODER));
                if (!medication.isGeneric())
                    jsonMedication.put(SERVER_STRING_BRAND_NAME,
                            URLEncoder.encode(medication.getBrandName(), SERVER_STRING_ENCODER));
                else
                    jsonMedication.put(SERVER_STRING_BRAND_NAME, URLEncoder.encode(ManageMyPainHelper.getInstance()
                            .getString(R.string.data_generic_medication_english), SERVER_STRING_ENCODER));
                jsonMedication.put(SERVER_STRING_DIN, URLEncoder.encode(medication.getDIN(), SERVER_STRING_ENCODER));
                jsonMedication.put(SERVER_STRING_STRENGTH, medication.getStrength());
                jsonMedication.put(SERVER_STRING_STRENGTH_UNITS,
                        URLEncoder.encode(medication.getUnitsDose(), SERVER_STRING_ENCODER));

                jsonMedication.put(SERVER_STRING_DOSAGE_UNITS, ManageMyPainHelper.getAppContext().getResources()
                        .getString(medication.getForm().engDataResource));
                if (medication.getTakeAsType() != null)
                    jsonMedication.put(
                            SERVER_STRING_TAKE_AS_VALUE,
                            URLEncoder.encode(
                                    ManageMyPainHelper.getAppContext().getString(medication.getTakeAsType().valueDatabase),
                                    SERVER_STRING_ENCODER));
                if (medication.getStartDate() != null)
                    jsonMedication.put(SERVER_STRING_START_DATE, GeneralUtils.formatDateToJson(medication.getStartDate()));
                if (medication.getEndDate() != null)
                    jsonMedication.put(SERVER_STRING_END_DATE, GeneralUtils.formatDateToJson(medication.getEndDate()));
                // The purpose array is written whenever the medication has conditions, even if
                // none pass the getData check and the array ends up empty.
                if (medication.getPainConditions().size() > 0) {
                    JSONArray purposeArray = new JSONArray();
                    for (PainCondition condition : medication.getPainConditions()) {
                        if (condition.getData(null) > 0)
                            purposeArray.put(URLEncoder.encode(condition.getCondition(), SERVER_STRING_ENCODER));
                    }
                    jsonMedication.put(SERVER_STRING_PURPOSE, purposeArray);
                }
                if (!TextUtils.isEmpty(medication.getInstructions()))
                    jsonMedication.put(SERVER_STRING_SPECIAL_INSTRUCTIONS, URLEncoder.encode(medication.getInstructions(), SERVER_STRING_ENCODER));
                if (!TextUtils.isEmpty(medication.getNotes()))
                    jsonMedication.put(SERVER_STRING_MED_NOTES, URLEncoder.encode(medication.getNotes(), SERVER_STRING_ENCODER));
                if (medication.getDosages().size() > 0) {
                    JSONArray dosageArray = new JSONArray();
                    for (Dosage dosage : medication.getDosages()) {
                        JSONObject dosageJsonObject = new JSONObject();
                        // A value with a decimal point is sent as a Double and otherwise as an
                        // Integer, for example "2.5" as 2.5 and "2" as 2. Text that is not a
                        // number throws, and that medication is dropped by the outer catch.
                        if (dosage.getValue().contains(".")) {
                            dosageJsonObject.put(SERVER_STRING__DOSAGE_VALUE, Double.valueOf(dosage.getValue()));
                        } else {
                            dosageJsonObject.put(SERVER_STRING__DOSAGE_VALUE, Integer.valueOf(dosage.getValue()));
                        }
                        dosageJsonObject.put(SERVER_STRING__DOSAGE_FREQUENCY, dosage.getFrequency());
                        // A frequency value is sent only when the frequency is not the daily
                        // resource string.
                        if (!dosage.getFrequency()
                                .equals(ManageMyPainHelper.getInstance().getString(R.string.database_radio_daily))) {
                            dosageJsonObject.put(SERVER_STRING__DOSAGE_FREQUENCY_VALUE,
                                    URLEncoder.encode(dosage.getFrequency_value(), SERVER_STRING_ENCODER));
                        }
                        // The time field is written from getTime() only when the dosage has a
                        // non-empty time string.
                        if (!TextUtils.isEmpty(dosage.getTimeString()))
                            dosageJsonObject.put(SERVER_STRING__DOSAGE_TIME, dosage.getTime());
                        dosageArray.put(dosageJsonObject);
                    }
                    jsonMedication.put(SERVER_STRING_DOSAGE, dosageArray);
                }

                array.put(jsonMedication);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the email, username and activation flag. The flag is set when its int is positive. A
     * value org.json cannot read as an int throws, and the catch leaves the flag at its default,
     * since it is the last field read.
     */
    public static User userRecordFromJson(String jsonStr) {
        User result = new User();

        try {
            JSONObject json = new JSONObject(jsonStr);

            if (json.has(SERVER_STRING_EMAIL)) {
                result.email = json.getString(SERVER_STRING_EMAIL);
            }
            if (json.has(SERVER_STRING_USER_NAME)) {
                result.username = json.getString(SERVER_STRING_USER_NAME);
            }
            if (json.has(SERVER_STRING_ACTIVATION_REQUIRED)) {
                result.needActivation = json.getInt(SERVER_STRING_ACTIVATION_REQUIRED) > 0;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Mirror of userProfileToJson. It fills a new UserProfile from whichever keys are present and
     * calls clearEdits last. A JSON or encoding failure is printed, and the partly filled profile
     * is returned without clearEdits having run.
     */
    public static UserProfile userProfileFromJson(String jsonStr) {
        UserProfile result = new UserProfile();

        try {

            JSONObject json = new JSONObject(jsonStr);

            if (json.has(SERVER_STRING_NAME)) {
                result.setName(URLDecoder.decode(json.getString(SERVER_STRING_NAME), SERVER_STRING_ENCODER));
            }

            if (json.has(SERVER_STRING_GENDER)) {
                String gender = json.getString(SERVER_STRING_GENDER);
                if (!TextUtils.isEmpty(gender)) {
                    if (gender.equals(SERVER_STRING_GENDER_MALE)) {
                        result.setGender(GenderType.MALE);
                    } else if (gender.equals(SERVER_STRING_GENDER_FEMALE)) {
                        result.setGender(GenderType.FEMALE);
                    }
                }
            }

            if (json.has(SERVER_STRING_COUNTRY)) {
                result.setCountryCode(json.getString(SERVER_STRING_COUNTRY));
            }

            // Credits arrive as text. The literal "null" is skipped. Other non-numeric text throws
            // NumberFormatException, which neither catch here handles.
            if (json.has(SERVER_STRING_CREDITS_COUNT)) {
                String credits_count = json.getString(SERVER_STRING_CREDITS_COUNT);
                if (!credits_count.equalsIgnoreCase("null"))
                    result.setCreditsCount(Integer.parseInt(credits_count));

            }

            // Height is read as a string so that both numeric and string JSON work. Empty text and
            // "null" are ignored. Weight is handled the same way.
            if (json.has(SERVER_STRING_HEIGHT)) {
                String height = json.getString(SERVER_STRING_HEIGHT);
                if (!TextUtils.isEmpty(height) && !height.equalsIgnoreCase("null"))
                    result.setHeight(Double.parseDouble(height));
            }

            if (json.has(SERVER_STRING_HEIGHT_UNITS)) {
                String height = json.getString(SERVER_STRING_HEIGHT_UNITS);
                if (height.equals(SERVER_STRING_HEIGHT_CENTIMETERS))
                    result.setHeightMeasure(HeightMeasureType.CENTIMETERS);
                if (height.equals(SERVER_STRING_HEIGHT_INCHES))
                    result.setHeightMeasure(HeightMeasureType.INCHES);
            }

            if (json.has(SERVER_STRING_WEIGHT)) {
                String weight = json.getString(SERVER_STRING_WEIGHT);

                if (!TextUtils.isEmpty(weight) && !weight.equalsIgnoreCase("null"))
                    result.setWeight(Double.parseDouble(weight));
            }

            if (json.has(SERVER_STRING_WEIGHT_UNITS)) {
                String weight = json.getString(SERVER_STRING_WEIGHT_UNITS);
                if (!TextUtils.isEmpty(weight)) {
                    if (weight.equals(SERVER_STRING_WEIGHT_KILOGRAMS)) {
                        result.setWeightMeasure(WeightMeasureType.KILOGRAMS);
                    } else if (weight.equals(SERVER_STRING_WEIGHT_POUNDS)) {
                        result.setWeightMeasure(WeightMeasureType.POUNDS);
                    } else if (weight.equals(SERVER_STRING_WEIGHT_STONES)) {
                        result.setWeightMeasure(WeightMeasureType.STONES);
                    }
                }
            }

            if (json.has(SERVER_STRING_BIRTH_DATE)) {
                result.setBirthday(GeneralUtils.convertToDate(json.getString(SERVER_STRING_BIRTH_DATE)));
            }

            JSONArray jsonArrayPainConName;
            jsonArrayPainConName = null;
            JSONArray jsonArrayFirstSymptom = null;
            JSONArray jsonArrayDiagnosed = null;

            // All three condition arrays must be present for any condition to load. If one is
            // missing, the loop below never runs.
            if (json.has(SERVER_STRING_CONDITION)) {
                jsonArrayPainConName = json.getJSONArray(SERVER_STRING_CONDITION);
            }
            if (json.has(SERVER_STRING_FIRST_SYMPTOM)) {
                jsonArrayFirstSymptom = json.optJSONArray(SERVER_STRING_FIRST_SYMPTOM);
            }
            if (json.has(SERVER_STRING_DIAGNOSED)) {
                jsonArrayDiagnosed = json.optJSONArray(SERVER_STRING_DIAGNOSED);
            }

            if (json.has(SERVER_STRING_ACTIVATION_REQUIRED)) {
                // optInt returns 0 for a JSON boolean, so a boolean value is settled by the
                // optBoolean read further down.
                result.setActivationRequired(json.optInt(SERVER_STRING_ACTIVATION_REQUIRED) > 0);
            }

            // The arrays are indexed in parallel. If the symptom or diagnosed array is shorter
            // than the names, get(i) throws JSONException, and the rest of the profile, including
            // medications, is not read.
            if (jsonArrayPainConName != null && jsonArrayFirstSymptom != null && jsonArrayDiagnosed != null) {
                PainCondition painCondition;
                for (int i = 0; i < jsonArrayPainConName.length(); i++) {
                    painCondition = new PainCondition();
                    if (((String) jsonArrayPainConName.get(i)) != null
                            && ((String) jsonArrayPainConName.get(i)).length() > 0) {
                        String conditionString =
                                URLDecoder.decode((String) jsonArrayPainConName.get(i), SERVER_STRING_ENCODER);

                        // A name without a suffix counts as shown. The last two characters are
                        // then cut off as the ":flag" suffix. For example, "Back pain:1" gives
                        // "Back pain" with show true, and "Neck:0" gives "Neck" with show false.
                        if (!conditionString.contains(":")) {
                            conditionString = conditionString + ":1";
                        }

                        painCondition.setCondition(conditionString.substring(0, conditionString.length() - 2));
                        painCondition.setFirstSymptom(GeneralUtils.convertToDate((String) jsonArrayFirstSymptom.get(i)));
                        painCondition.setDiagnosis(GeneralUtils.convertToDate((String) jsonArrayDiagnosed.get(i)));
                        painCondition.setShow(conditionString.substring(conditionString.indexOf(":") + 1).equals("1") ? true : false);
                        result.addPainCondition(painCondition);
                    }
                }
            }

            if (json.has(SERVER_STRING_MEDICATIONS)) {
                JSONArray medicationArray = json.getJSONArray(SERVER_STRING_MEDICATIONS);
                for (int i = 0; i < medicationArray.length(); i++) {
                    // Medication entries that are not JSON objects are skipped.
                    if (medicationArray.get(i) instanceof JSONObject) {
                        JSONObject jsonMedication = (JSONObject) medicationArray.get(i);
                        Medication medication = new Medication();
                        medication.setBrandName(URLDecoder.decode(jsonMedication.getString(SERVER_STRING_BRAND_NAME),
                                SERVER_STRING_ENCODER));
                        // The generic flag is restored by comparing the decoded brand name with
                        // the same resource string the writer uses for generic medications.
                        medication.setGeneric(medication.getBrandName().equals(
                                ManageMyPainHelper.getInstance().getString(R.string.data_generic_medication_english)));
                        medication.setGenericName(URLDecoder.decode(jsonMedication.getString(SERVER_STRING_COMMON_NAME),
                                SERVER_STRING_ENCODER));
                        medication.setDIN(URLDecoder
                                .decode(jsonMedication.getString(SERVER_STRING_DIN), SERVER_STRING_ENCODER));
                        medication.setUnitsDose(URLDecoder.decode(jsonMedication.getString(SERVER_STRING_STRENGTH_UNITS),
                                SERVER_STRING_ENCODER));
                        if (jsonMedication.has(SERVER_STRING_STRENGTH)
                                && !TextUtils.isEmpty(jsonMedication.getString(SERVER_STRING_STRENGTH))) {
                            medication.setStrength(jsonMedication.getDouble(SERVER_STRING_STRENGTH));
                        }
                        if (jsonMedication.has(SERVER_STRING_TAKE_AS_VALUE)
                                && !TextUtils.isEmpty(jsonMedication.getString(SERVER_STRING_TAKE_AS_VALUE))) {

                            medication.setTakeAsType(TakeAsType.getType(URLDecoder.decode(
                                    jsonMedication.getString(SERVER_STRING_TAKE_AS_VALUE), SERVER_STRING_ENCODER)));

                        }
                        if (jsonMedication.has(SERVER_STRING_START_DATE)
                                && !TextUtils.isEmpty(jsonMedication.getString(SERVER_STRING_START_DATE))) {
                            medication.setStartDate(GeneralUtils.convertToDate(jsonMedication
                                    .getString(SERVER_STRING_START_DATE)));
                        }
                        if (jsonMedication.has(SERVER_STRING_END_DATE)
                                && !TextUtils.isEmpty(jsonMedication.getString(SERVER_STRING_END_DATE))) {
                            medication.setEndDate(GeneralUtils.convertToDate(jsonMedication
                                    .getString(SERVER_STRING_END_DATE)));
                        }
                        if (jsonMedication.has(SERVER_STRING_PURPOSE)) {
                            JSONArray purposeArray = jsonMedication.getJSONArray(SERVER_STRING_PURPOSE);
                            for (int p = 0; p < purposeArray.length(); p++) {
                                if (!TextUtils.isEmpty(purposeArray.getString(p))) {
                                    PainCondition condition = new PainCondition();
                                    condition.setCondition(URLDecoder.decode(purposeArray.getString(p),
                                            SERVER_STRING_ENCODER));
                                    condition.setShow(true);
                                    condition.setData(null, new Object());
                                    medication.getPainConditions().add(condition);
                                }
                            }
                        }
                        if (jsonMedication.has(SERVER_STRING_SPECIAL_INSTRUCTIONS)
                                && !TextUtils.isEmpty(jsonMedication.getString(SERVER_STRING_SPECIAL_INSTRUCTIONS)))
                            medication.setInstructions(URLDecoder.decode(
                                    jsonMedication.getString(SERVER_STRING_SPECIAL_INSTRUCTIONS), SERVER_STRING_ENCODER));
                        if (jsonMedication.has(SERVER_STRING_MED_NOTES)
                                && !TextUtils.isEmpty(jsonMedication.getString(SERVER_STRING_MED_NOTES)))
                            try {
                                medication.setNotes(URLDecoder.decode(jsonMedication.getString(SERVER_STRING_MED_NOTES),
                                        SERVER_STRING_ENCODER));
                            } catch (Exception e) {
                                // Fall back to the raw value if it cannot be decoded
                                medication.setNotes(jsonMedication.getString(SERVER_STRING_MED_NOTES));
                            }
                        // The dosage-units key is read without a presence check. A medication
                        // without it throws and ends the profile parse.
                        medication.setForm(DosageTypes.getType(jsonMedication.getString(SERVER_STRING_DOSAGE_UNITS)));
                        if (jsonMedication.has(SERVER_STRING_DOSAGE)) {
                            JSONArray arrayDosage = jsonMedication.getJSONArray(SERVER_STRING_DOSAGE);
                            Dosage dosage;
                            for (int p = 0; p < arrayDosage.length(); p++) {
                                if (arrayDosage.get(p) instanceof JSONObject) {
                                    JSONObject jsonDosage = arrayDosage.getJSONObject(p);
                                    dosage = new Dosage();
                                    if (jsonDosage.has(SERVER_STRING__DOSAGE_TIME)
                                            && !TextUtils.isEmpty(jsonDosage.getString(SERVER_STRING__DOSAGE_TIME))) {
                                        int time = jsonDosage.getInt(SERVER_STRING__DOSAGE_TIME);
                                        // Small values are taken as minutes and converted to milliseconds
                                        if (time < 59000)
                                            time = time * 60 * 1000;
                                        // For example, 480 is treated as minutes and becomes
                                        // 28,800,000 ms. Dividing by 1000, 60 and 60 gives hour 8,
                                        // and minute 0 from the modulo, so the time string is for
                                        // 08:00.
                                        dosage.setTime(time);
                                        dosage.setTimeString(GeneralUtils.formatTimeToString(time / 1000 / 60 / 60,
                                                time / 1000 / 60 % 60));
                                    }
                                    dosage.setValue(jsonDosage.getString(SERVER_STRING__DOSAGE_VALUE));
                                    dosage.setFrequency(jsonDosage.getString(SERVER_STRING__DOSAGE_FREQUENCY));
                                    if (jsonDosage.has(SERVER_STRING__DOSAGE_FREQUENCY_VALUE)) {
                                        String frequency_value = URLDecoder.decode(jsonDosage.getString(SERVER_STRING__DOSAGE_FREQUENCY_VALUE), SERVER_STRING_ENCODER);
                                        dosage.setFrequency_value(frequency_value);
                                        // Weekdays are separated by a comma and one more
                                        // character, since the index skips two past each comma.
                                        // For example, "Mon, Wed, Fri" yields "Mon", "Wed" and
                                        // "Fri". A value without a comma adds no days.
                                        if (frequency_value.contains(",")) {
                                            int index = 0;
                                            while (frequency_value.indexOf(",", index) != -1) {
                                                dosage.getDaysOfWeek().add(
                                                        frequency_value.substring(index,
                                                                frequency_value.indexOf(",", index)));
                                                index = frequency_value.indexOf(",", index) + 2;
                                            }
                                            dosage.getDaysOfWeek().add(frequency_value.substring(index));
                                        }
                                    }
                                    medication.getDosages().add(dosage);
                                }
                            }
                        }
                        result.addorEditMedication(medication);
                    }

                }
            }

            if (json.has(SERVER_STRING_COMPLETENESS)) {
                result.setCompleteness(json.getInt(SERVER_STRING_COMPLETENESS));
            }

            // The second read settles a boolean value. optBoolean falls back to the value already
            // set from the int, so an int 1 stays true here.
            if (json.has(SERVER_STRING_ACTIVATION_REQUIRED)) {
                result.setActivationRequired(json.optBoolean(SERVER_STRING_ACTIVATION_REQUIRED, result.isActivationRequired()));
            }

            if (json.has(SERVER_STRING_EMAIL)) {
                result.setEmail(json.getString(SERVER_STRING_EMAIL));
            }

            // A missing or unreadable update time gives 0.
            result.setUpdated(json.optLong(SERVER_STRING_UPDATED, 0));
            result.clearEdits();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses an alleviating entry of the form "name[:effective[:dose]]". "Rest" gives effective
     * true, "Rest:0" gives false, and "Ibuprofen:1:200" gives true with dose "200". A second field
     * other than 0 or 1 leaves effective false, and a non-numeric one throws. Only the name is
     * URL-decoded.
     */
    private String getAlleviatingNameWithEffectivity(AlleviatingFactor factor, String value)
            throws UnsupportedEncodingException {
        String[] arr = value.split(":");
        factor.isEffective = false;
        if (arr.length > 1) {
            factor.name = URLDecoder.decode(arr[0], SERVER_STRING_ENCODER);
            if (Integer.parseInt(arr[1]) == 0) {
                factor.isEffective = false;
            } else if (Integer.parseInt(arr[1]) == 1) {
                factor.isEffective = true;
            }
        } else {
            factor.name = URLDecoder.decode(value, SERVER_STRING_ENCODER);
            factor.isEffective = true;
        }
        if (arr.length > 2) {
            factor.medicationDoseValue = arr[2];
        }
        return factor.name;
    }

    /**
     * Assembles a report request. It holds the token and package name, the sections that
     * ReportData turns on, the app language, the locale when one is known, and the device
     * time-zone id. A filter block and calendar overlay are nested from the settings builders in
     * report mode, so they carry no token or preference headers of their own. A JSON failure is
     * printed, and the object built so far is returned.
     */
    public JSONObject getReportGenerateToJson(ReportData reportData, PainRecord filter, String token) {
        JSONObject jsonAll = new JSONObject();
        try {
            ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
            jsonAll.put(SERVER_STRING_TOKEN, token);
            jsonAll.put(SERVER_STRING_PACKAGE_NAME, appHelper.getPackageName());
            // The filter block needs both the flag and a non-null filter, but the filter-summary
            // flag below is written whenever isFilter is true.
            if (reportData.isFilter() && filter != null) {
                Log.d("test!", "getReportGenerateToJson");
                jsonAll.put(SERVER_STRING_FILTER_SETTINGS, filterSettingToJSON(filter, token, MODE_GENERATE_REPORT));
            }
            if (reportData.isCalendar()) {

                JSONObject jsonOverlay = new JSONObject();
                // Each top alleviating-factor name is matched to the first stored factor of type
                // "Alleviating", ignoring case, with that name. The factor is keyed by its id and
                // set to mode 4. Names with no match are skipped. Setting the mode changes the
                // objects returned by the proxy.
                if (appHelper.alleviatingTopFactors != null && appHelper.alleviatingTopFactors.size() > 0) {

                    PainRecord record = new PainRecord();
                    String name;
                    List<AlleviatingFactor> factors = appHelper.painManagementProxy
                            .getObjectList(AlleviatingFactor.class);
                    for (int j = 0; j < appHelper.alleviatingTopFactors.size(); j++) {
                        name = appHelper.alleviatingTopFactors.get(j);
                        for (int i = 0; i < factors.size(); i++) {
                            if (factors.get(i).getType().equalsIgnoreCase("Alleviating")
                                    && factors.get(i).name.equals(name)) {
                                record.alleviatingFactorList.put(factors.get(i).getId(), factors.get(i));
                                factors.get(i).mode = 4;
                                break;
                            }
                        }
                    }
                    jsonOverlay.put(SERVER_STRING_OVERLAY_SETTINGS,
                            overlaySettingToJSON(record, token, MODE_GENERATE_REPORT));
                } else {
                    // With no top factors, the saved calendar record supplies the overlay. If that
                    // is null too, the calendar view is sent as an empty object.
                    if (appHelper.calendarRecord != null)
                        jsonOverlay.put(SERVER_STRING_OVERLAY_SETTINGS,
                                overlaySettingToJSON(appHelper.calendarRecord, token, MODE_GENERATE_REPORT));
                }
                jsonAll.put(SERVER_STRING_CALENDAR_VIEW, jsonOverlay);
            }

            if (reportData.isPainSummary())
                jsonAll.put(SERVER_STRING_PAIN_SUMMARY, "1");

            if (reportData.isFilter()) {
                if (reportData.isFilterSummary())
                    jsonAll.put(SERVER_STRING_FILTER_SUMMARY, "1");
                else
                    jsonAll.put(SERVER_STRING_FILTER_SUMMARY, "0");

            }

            if (reportData.isPatientProfile()) {
                jsonAll.put(SERVER_STRING_PATIENT_PROFILE, reportData.getPatient_profile());
            }

            if (reportData.isChart())
                jsonAll.put(SERVER_STRING_CHARTS_VIEW, reportData.getChart());
            if (reportData.isTimeline())
                jsonAll.put(SERVER_STRING_TIME_LINE_VIEW, reportData.getTimeline());
            if (reportData.isPainDetails())
                jsonAll.put(SERVER_STRING_PAIN_DETAILS, reportData.getPain_details());

            jsonAll.put(SERVER_STRING_LANGUAGE, LangMap.getAppLanguage());

            if (LangMap.getCountryCode() != null)
                jsonAll.put(SERVER_STRING_LOCALE, LangMap.getCountryCode());

            // The device's default time-zone id is sent, so the report reflects the phone's zone.
            jsonAll.put(SERVER_STRING_TIME_ZONE, TimeZone.getDefault().getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonAll;
    }

    /**
     * Returns a pair of the credit count and the URL-decoded purchase ids found under the result
     * object. Missing keys or a parse failure leave 0 credits and whatever ids were decoded so
     * far.
     */
    public Pair<Integer, List<String>> jsonToAvailableProducts(String response) {
        List<String> list = new ArrayList<String>();
        Integer credits_count = 0;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String tmp;
            if (jsonObject.has(SERVER_STRING_RESULT)) {
                jsonObject = jsonObject.getJSONObject(SERVER_STRING_RESULT);
                if (jsonObject.has(SERVER_STRING_PURCHASE_ID)) {
                    JSONArray arrayRes = jsonObject.getJSONArray(SERVER_STRING_PURCHASE_ID);
                    for (int i = 0; i < arrayRes.length(); i++) {
                        tmp = (String) arrayRes.get(i);
                        tmp = URLDecoder.decode(tmp, SERVER_STRING_ENCODER);
                        list.add(tmp);
                    }
                }
                if (jsonObject.has(SERVER_STRING_CREDITS_COUNT)) {
                    credits_count = jsonObject.getInt(SERVER_STRING_CREDITS_COUNT);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Pair<Integer, List<String>> result = new Pair<>(credits_count, list);
        return result;
    }

    /**
     * Maps the result code through ResponseResult.fromCode. A missing result, a missing code or
     * bad JSON gives ResponseResult.Error.
     */
    public ResponseResult jsonToPurchase(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has(SERVER_STRING_RESULT)) {
                jsonObject = jsonObject.getJSONObject(SERVER_STRING_RESULT);
                if (jsonObject.has(SERVER_STRING_CODE)) {
                    int code = jsonObject.getInt(SERVER_STRING_CODE);
                    return ResponseResult.fromCode(code);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ResponseResult.Error;
    }

    /**
     * Returns the credit count from the result object, or -1 when it is absent or the reply cannot
     * be parsed, which keeps a failure apart from a real balance of 0.
     */
    public int jsonToAvailableCredits(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has(SERVER_STRING_RESULT)) {
                jsonObject = jsonObject.getJSONObject(SERVER_STRING_RESULT);
                if (jsonObject.has(SERVER_STRING_CREDITS_COUNT)) {
                    return jsonObject.getInt(SERVER_STRING_CREDITS_COUNT);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
