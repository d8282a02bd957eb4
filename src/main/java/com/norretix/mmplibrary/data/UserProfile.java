/*
 * Holds one user's profile: personal details, a sorted list of pain conditions, and medications
 * split into current and previous lists by end date. Most setters and list mutators set the
 * isEdited flag, which clearEdits resets and areProfilesDifferent reads on the profile it is
 * given. userProfileToJson and userProfileFromJson convert between a profile and a JSON string,
 * URL-encoding free text as UTF-8 and using the SERVER_STRING_ keys in both directions. Pain
 * conditions must be parsed before medications, because each medication's purposes are resolved
 * against the profile's conditions by nid.
 */
package com.norretix.mmplibrary.data;

import android.content.Context;
import android.text.TextUtils;

import com.norretix.mmplibrary.data.entity.Dosage;
import com.norretix.mmplibrary.data.entity.DosageTypes;
import com.norretix.mmplibrary.data.entity.Medication;
import com.norretix.mmplibrary.data.entity.PainCondition;
import com.norretix.mmplibrary.data.entity.PlainDate;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and also have accessors. Only the setters for name, gender, birthday, height,
 * weight and country code set isEdited; the setters for email, completeness, updated, credits,
 * activation, encryption key and the pain condition list do not.
 */
public class UserProfile implements Serializable {

    /**
     * JSON key for updatedLocally; userProfileToJson writes it and userProfileFromJson reads it
     * back.
     */
    public static final String LOCAL_STRING_UPDATED_LOCALLY = "updated_locally";

    private static final String TAG = "UserProfile";
    public String name;
    public String email;
    /**
     * Only filled by userProfileFromJson, which URL-decodes it; userProfileToJson does not write
     * it back.
     */
    public String encryption_key;
    public String getEncryption_key() {
        return encryption_key;
    }

    public void setEncryption_key(String encryption_key) {
        this.encryption_key = encryption_key;
    }

    /**
     * Dirty flag. The setters listed above and the pain condition and medication mutators set it;
     * clearEdits resets it, and userProfileFromJson calls clearEdits once parsing succeeds.
     */
    public boolean isEdited = false;

    public boolean isEdited(){
        return this.isEdited;
    }

    public void clearEdits(){
        isEdited = false;
    }

    /**
     * Marks the profile edited without touching a field, for changes made directly to the public
     * fields or lists.
     */
    public void hasChanged(){
        this.isEdited = true;
    }

    /**
     * Null means unset; getGender returns "" in that case, so callers can call equals without a
     * null check.
     */
    public String gender = null;
    public double height;
    public double weight;
    public int completeness;
    public long updated;
    public String countryCode;
    public boolean android_lite_rated;
    public boolean android_pro_rated;

    /**
     * Serialized only under LOCAL_STRING_UPDATED_LOCALLY.
     */
    public boolean updatedLocally = false;
    public boolean activationRequired = false;
    public int creditsCount = 0;
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        isEdited = true;
    }

    /**
     * Maps null to "", so areProfilesDifferent treats a null name and an empty name as equal.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
        isEdited = true;
    }



    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.isEdited = true;
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.isEdited = true;
        this.weight = weight;
    }

    /**
     * Wire keys shared by userProfileToJson, insertIntoMedicationArray and userProfileFromJson;
     * renaming one changes what both the writer and the reader expect.
     */
    public static final String SERVER_STRING_ENCRYPTION_KEY = "encryption_key";
    public static final String SERVER_STRING_BIRTH_DATE = "birth_date";
    public static final String SERVER_STRING_GENDER = "gender";
    public static final String SERVER_STRING_HEIGHT = "height";
    public static final String SERVER_STRING_WEIGHT = "weight";
    public static final String SERVER_STRING_HEIGHT_UNITS = "height_units";
    public static final String SERVER_STRING_WEIGHT_UNITS = "weight_units";
    /**
     * Height unit codes read by userProfileFromJson: with "c" the number is used as given, and
     * with "i" it is passed through Util.inchesToCm. Any other unit value leaves height unset.
     */
    public static final String SERVER_STRING_HEIGHT_CENTIMETERS = "c";
    public static final String SERVER_STRING_HEIGHT_INCHES = "i";
    /**
     * Charset name passed to URLEncoder and URLDecoder for every encoded text field.
     */
    public static final String SERVER_STRING_ENCODER = "UTF-8";

    public void setGender(String gender){
        this.gender = gender;
        isEdited = true;
    }

    public String getGender(){
        return gender == null ? "" : gender;
    }

    /**
     * Kept in PainCondition's natural order. addPainCondition and removePainCondition re-sort it,
     * and arePainConditionsDifferent compares it by position.
     */
    public List<PainCondition> listPainCondition = new ArrayList<PainCondition>();

    /**
     * Replaces every entry that samePainCondition matches to the new condition's name, because the
     * loop does not stop at the first hit; if nothing matches, the condition is appended. The list
     * is then re-sorted and the profile is marked edited. Example: [A, B] plus A' (same name as A)
     * becomes [A', B].
     */
    public void addPainCondition(PainCondition colCondition){

        boolean conditionFound = false;
        for(int count = 0; count < this.listPainCondition.size(); count++){
            if(this.listPainCondition.get(count).samePainCondition(colCondition.getCondition())){
                this.listPainCondition.set(count, colCondition);
                conditionFound = true;
            }
        }

        if(!conditionFound){
            this.listPainCondition.add(colCondition);
        }

        // Sort failures are printed and swallowed, so isEdited is still set below.
        try {
            Collections.sort(listPainCondition);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        isEdited = true;
    }

    /**
     * Removes entries whose name matches according to samePainCondition. It returns true, and sets
     * isEdited, only when at least one entry was removed.
     */
    public boolean removePainCondition(String condition){

        boolean alreadyChanged = false;

        for(int count = 0; count < this.listPainCondition.size(); count++){
            if(this.listPainCondition.get(count).samePainCondition(condition)){
                this.listPainCondition.remove(count);
                isEdited = true;
                alreadyChanged = true;
            }
        }

        try {
            Collections.sort(listPainCondition);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return alreadyChanged;
    }

    /**
     * Compares by size, then position by position with equals. The argument list is sorted in
     * place first, so the caller's list is reordered. This list is assumed to be in sorted order
     * already, which add and remove maintain but setPainConditions does not. Example: this [A, B]
     * against [B, A] sorts the argument to [A, B] and returns false.
     */
    public boolean arePainConditionsDifferent(List<PainCondition> colConditions){

        if(colConditions.size() != this.listPainCondition.size())
            return true;

        try {
            Collections.sort(colConditions);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        for(int count = 0; count < colConditions.size(); count++){
            if(colConditions.get(count).equals(this.listPainCondition.get(count)))
                continue;
            return true;
        }
        return false;
    }

    /**
     * Matches with PainCondition.equals, not by name.
     */
    public boolean containsPainCondition(PainCondition condition){

        for(int count = 0; count < this.listPainCondition.size(); count++){
            if(this.listPainCondition.get(count).equals(condition))
                return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive match on the condition text, unlike the samePainCondition check used
     * by add and remove.
     */
    public boolean containsPainCondition(String conditionName){

        for(int count = 0; count < this.listPainCondition.size(); count++){
            if(this.listPainCondition.get(count).getCondition().equals(conditionName)){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the live list itself. Changes made through it bypass sorting and isEdited.
     */
    public List<PainCondition> getPainConditions(){
        return listPainCondition;
    }

    /**
     * Stores the given reference as is, without sorting it or marking the profile edited.
     */
    public void setPainConditions(List<PainCondition> listConditions){
        this.listPainCondition = listConditions;
    }

    public int getCompleteness() {
        return completeness;
    }

    public void setCompleteness(int completeness) {
        this.completeness = completeness;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setActivationRequired(boolean activationRequired) {
        this.activationRequired = activationRequired;
    }

    public boolean isActivationRequired() {
        return activationRequired;
    }

    /**
     * Defaults to a fresh PlainDate. Zero year, month and day are treated as "no birthday" by
     * isChanged.
     */
    public PlainDate birthday = new PlainDate();

    /**
     * Replaces a null birthday with PlainDate(0, 0, 0), so callers such as areProfilesDifferent
     * and userProfileToJson always get a non-null object.
     */
    public PlainDate getBirthday() {

        if(this.birthday == null){
            this.birthday = new PlainDate(0, 0, 0);
        }
        return this.birthday;
    }

    public void setBirthday(PlainDate birthday){
        this.birthday = birthday;
        this.isEdited = true;
    }

    /**
     * Writes into the existing PlainDate rather than making a new one, so birthday must be
     * non-null here. Anything holding the same PlainDate sees the new values.
     */
    public void setBirthday(int year, int month, int day){
        this.birthday.year = year;
        this.birthday.month = month;
        this.birthday.day = day;
        this.isEdited = true;
    }

    /**
     * True only when the birthday has a nonzero part, weight and height are nonzero, and gender
     * and name are non-null. Example: everything filled in but name null gives false.
     */
    public boolean isChanged(){
        if(birthday != null && (birthday.year != 0 || birthday.month != 0 || birthday.day != 0) && weight != 0 && height != 0 && gender != null){
            return this.gender != null && this.name != null;
        }
        return false;
    }

    public String getEmail(){
        return email;
    }

    public void setEmail(String email){
        this.email = email;
    }



    public int getCreditsCount() {
        return creditsCount;
    }

    public void setCreditsCount(int creditsCount) {
        this.creditsCount = creditsCount;
    }

    /**
     * A medication goes into the previous list when, at the time it is added, its end date
     * compares as -1 against today. Every other medication, including one with no end date, goes
     * into the current list.
     */
    public List<Medication> listCurrentMedication = new ArrayList<Medication>();
    public List<Medication> listPreviousMedication = new ArrayList<Medication>();

    public List<Medication> getCurrentMedications(){
        return listCurrentMedication;
    }

    public List<Medication> getPreviousMedications(){
        return listPreviousMedication;
    }

    /**
     * A medication pending as PENDING_ADD is appended directly. Any other medication is first
     * looked up by its pre-edit name and appended only if no entry matches. Both lists are then
     * re-sorted so the positional comparisons in areMedicationsDifferent line up.
     * userProfileFromJson passes null for context.
     */
    public void addorEditMedication(Context context, Medication med){

        if(med.pendingChange == Medication.PENDING_ADD){
            addMedication(med);
        }
        else{
            if(!replaceMedication(med)){
                addMedication(med);
            }
        }

        try {
            Collections.sort(listCurrentMedication);
            Collections.sort(listPreviousMedication);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the current list before the previous one and returns the first exact display-name
     * match, or null if there is none.
     */
    public Medication getMedicationByName(String medName){
        int count = 0;

        for(count = 0; count < this.listCurrentMedication.size(); count ++){
            if(listCurrentMedication.get(count).getDisplayName().equals(medName))
                return listCurrentMedication.get(count);
        }
        for(count = 0; count < this.listPreviousMedication.size(); count ++){
            if(listPreviousMedication.get(count).getDisplayName().equals(medName))
                return listPreviousMedication.get(count);
        }

        return null;
    }

    /**
     * Today is built from Calendar fields as returned, including Calendar's zero-based MONTH. The
     * stored entry is found by preEditDisplayName, the name the medication had before this edit,
     * so a renamed medication still replaces its old entry. Returns false when no entry in either
     * list matches.
     */
    public boolean replaceMedication(Medication med){
        Calendar today = Calendar.getInstance();
        PlainDate todayPlainDate = new PlainDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        int count = 0;
        for(count = 0; count < this.listCurrentMedication.size(); count ++){
            if(listCurrentMedication.get(count).getDisplayName().equals(med.preEditDisplayName)){
                // Records the new name, so that a later edit of this medication can find this
                // entry.
                med.preEditDisplayName = med.getDisplayName();

                // A current medication whose end date is now past moves to the previous list
                // through addMedication; otherwise it is replaced in place. Example: an entry
                // edited to end yesterday leaves the current list.
                if(med.getEndDate() != null && med.getEndDate().compareTo(todayPlainDate) == -1){
                    listCurrentMedication.remove(count);
                    addMedication(med);
                }
                else{
                    listCurrentMedication.set(count, med);
                }
                isEdited = true;
                return true;
            }
        }
        for(count = 0; count < this.listPreviousMedication.size(); count ++){
            if(listPreviousMedication.get(count).getDisplayName().equals(med.preEditDisplayName)){
                med.preEditDisplayName = med.getDisplayName();

                // Mirror of the case above: a medication that is still past stays in place, and
                // one whose end date is no longer past is removed and re-added, which puts it in
                // the current list.
                if(med.getEndDate() != null && med.getEndDate().compareTo(todayPlainDate) == -1){
                    listPreviousMedication.set(count, med);
                }
                else{
                    listPreviousMedication.remove(count);
                    addMedication(med);
                }
                isEdited = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Appends without checking for duplicates and without sorting; addorEditMedication sorts
     * afterwards.
     */
    public void addMedication(Medication med){
        Calendar today = Calendar.getInstance();
        PlainDate todayPlainDate = new PlainDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        if(med.getEndDate() != null && med.getEndDate().compareTo(todayPlainDate) == -1){
            listPreviousMedication.add(med);
        }
        else{
            listCurrentMedication.add(med);
        }

        // Remembers the stored name, so replaceMedication can locate this entry after the user
        // renames the medication.
        med.preEditDisplayName = med.getDisplayName();

        isEdited = true;
    }

    public boolean arePreviousMedicationsDifferent(List<Medication> colMeds){
        return areMedicationsDifferent(colMeds, this.listPreviousMedication);
    }

    public boolean areCurrentMedicationsDifferent(List<Medication> colMeds){
        return areMedicationsDifferent(colMeds, this.listCurrentMedication);
    }

    /**
     * Positional comparison with Medication.equals after a size check, so two lists holding the
     * same medications in a different order count as different. Neither list is sorted here.
     */
    public boolean areMedicationsDifferent(List<Medication> firstColMeds, List<Medication> secondColMeds){
        if(firstColMeds.size() != secondColMeds.size())
            return true;

        Iterator<Medication> itMed1 = firstColMeds.iterator();
        Iterator<Medication> itMed2 = secondColMeds.iterator();

        while(itMed1.hasNext() && itMed2.hasNext()){
            Medication med1 = itMed1.next();
            Medication med2 = itMed2.next();

            if(!med1.equals(med2))
                return true;
        }

        return false;
    }

    /**
     * Returns true when the given profile is null. When the given profile is not flagged as
     * edited, this returns false without comparing any fields. Otherwise the first differing field
     * returns true, and later fields are not checked.
     */
    public boolean areProfilesDifferent(UserProfile serverProfile){

        if(serverProfile == null)
            return true;
        if(!serverProfile.isEdited)
            return false;

        // getName and getGender map null to "", so a null value and an empty string compare equal
        // here.
        if( !this.getName().equals(serverProfile.getName())){
            return true;
        }

        if( !this.getGender().equals(serverProfile.getGender())){
            return true;
        }

        if( !this.getBirthday().equals(serverProfile.getBirthday())){
            return true;
        }

        // Weight and height are compared as exact doubles, with no tolerance.
        if( this.getWeight() != serverProfile.getWeight()){
            return true;
        }

        if( this.getHeight() != serverProfile.getHeight()){
            return true;
        }

        // Null-aware comparison: two nulls are equal, and a null against a value is a difference.
        // Example: null against "GB" returns true.
        String strCountryCode1 = this.getCountryCode();
        String strCountryCode2 = serverProfile.getCountryCode();

        if(strCountryCode1 != null && strCountryCode2 != null && !strCountryCode1.equals(strCountryCode2)){
            return true;
        }
        else if(strCountryCode1 == null && strCountryCode2 != null){
            return true;
        }
        else if(strCountryCode1 != null && strCountryCode2 == null){
            return true;
        }



        // This call sorts the given profile's pain condition list in place.
        if(this.arePainConditionsDifferent(serverProfile.getPainConditions()))
            return true;

        if(this.areCurrentMedicationsDifferent(serverProfile.getCurrentMedications()))
            return true;

        if(this.arePreviousMedicationsDifferent(serverProfile.getPreviousMedications()))
            return true;

        return false;

    }

    public boolean isUpdatedLocally() {
        return updatedLocally;
    }

    public void setUpdatedLocally(boolean updatedLocally) {
        this.updatedLocally = updatedLocally;
    }

    // so need to replace the old pain condition with the new
    public void replacePainCondition(String oldCondition, PainCondition newPainCondition){

        // The remove and add pair re-sorts the profile list. Inside each medication, matching
        // conditions are renamed through setCondition rather than swapped for newPainCondition, so
        // they keep their own nid and other fields. A medication's condition may be the same
        // object that the profile list held before the removal.
        removePainCondition(oldCondition);
        addPainCondition(newPainCondition);

        for(Medication med : this.getCurrentMedications()){
            ArrayList<PainCondition> conditions = med.getPainConditions();

            for(int count = 0; count < conditions.size(); count++){
                if(conditions.get(count).getCondition().equals(oldCondition)){
                    conditions.get(count).setCondition(newPainCondition.getCondition());
                }
            }
            med.setPainConditions(conditions);
        }
        for(Medication med : this.getPreviousMedications()){
            ArrayList<PainCondition> conditions = med.getPainConditions();

            for(int count = 0; count < conditions.size(); count++){
                if(conditions.get(count).getCondition().equals(oldCondition)){
                    conditions.get(count).setCondition(newPainCondition.getCondition());
                }
            }
            med.setPainConditions(conditions);
        }
    }


    public static final String SERVER_STRING_ACTIVATION_REQUIRED = "acrivation_required";
    public static final String SERVER_STRING_CREDITS_COUNT = "credits_count";
    public static final String SERVER_STRING_COUNTRY = "country";
    public static final String SERVER_STRING_UPDATED = "updated";
    public static final String SERVER_STRING_EMAIL = "email";
    public static final String SERVER_STRING_COMPLETENESS = "completeness";
    public static final String SERVER_STRING_MED_NOTES = "med_notes";
    public static final String SERVER_STRING_COMMON_NAME = "common_name";
    public static final String SERVER_STRING_BRAND_NAME = "brand_name";
    public static final String SERVER_STRING_STRENGTH = "strength";
    public static final String SERVER_STRING_STRENGTH_UNITS = "strength_units";
    public static final String SERVER_STRING_SPECIAL_INSTRUCTIONS = "special_instructions";
    public static final String SERVER_STRING_FIRST_SYMPTOM = "first_symptom";
    public static final String SERVER_STRING_DIAGNOSED = "diagnosed";
    public static final String SERVER_STRING_CONDITION = "condition";
    public static final String SERVER_STRING_LANGUAGE = "language";
    public static final String SERVER_STRING_START_DATE = "start_date";
    public static final String SERVER_STRING_END_DATE = "end_date";
    public static final String SERVER_STRING_MEDICATIONS = "medications";
    public static final String SERVER_STRING_DOSAGE_UNITS = "dosage_units";
    public static final String SERVER_STRING_TAKE_AS_VALUE = "take_as_value";
    public static final String SERVER_STRING_PURPOSE = "purpose";
    public static final String SERVER_STRING__DOSAGE_FREQUENCY = "frequency";
    public static final String SERVER_STRING__DOSAGE_FREQUENCY_VALUE = "frequency_value";
    public static final String SERVER_STRING__DOSAGE_VALUE = "value";
    public static final String SERVER_STRING_DOSAGE = "dosage";
    public static final String SERVER_STRING__DOSAGE_TIME = "time";

    // Converts a user profile to its JSON equivalent
    public static String userProfileToJson(UserProfile userProfile) {
        // Exceptions are printed, and the keys put before the failure are still serialized and
        // returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SERVER_STRING_CREDITS_COUNT, userProfile.getCreditsCount());
            jsonObject.put(SERVER_STRING_WEIGHT, userProfile.getWeight());
            jsonObject.put(SERVER_STRING_HEIGHT, userProfile.getHeight());
            jsonObject.put(SERVER_STRING_BIRTH_DATE, GeneralUtils.formatDateToJson(userProfile.getBirthday()));
            // getGender never returns null, so this key is always written, as "" when gender is
            // unset.
            if (userProfile.getGender() != null) {
                jsonObject.put(SERVER_STRING_GENDER, userProfile.getGender());
            }

            if(userProfile.getCountryCode() != null) {
                jsonObject.put(SERVER_STRING_COUNTRY, userProfile.getCountryCode());
            }
            // The three condition arrays are created only inside the loop, so their keys are left
            // out when the profile has no pain conditions. condition_ids is written under the same
            // condition, because it is tied to diagnosed.
            JSONArray conditions = null;
            JSONArray firstSymptoms = null;
            JSONArray diagnosed = null;
            JSONArray conditionIds = new JSONArray();

            // The arrays are parallel: index i in condition, first_symptom, diagnosed and
            // condition_ids describes the same condition. The name is URL-encoded, which turns any
            // ':' in it into %3A, and the show flag is appended after a colon. Example: "Back
            // pain" shown becomes "Back+pain:1".
            for (int count = 0; count < userProfile.getPainConditions().size(); count++) {
                if (conditions == null) {
                    conditions = new JSONArray();
                }
                if (firstSymptoms == null) {
                    firstSymptoms = new JSONArray();
                }
                if (diagnosed == null) {
                    diagnosed = new JSONArray();
                }

                // conditions : string,show=0 or 1
                conditions.put(URLEncoder.encode(userProfile.getPainConditions().get(count).getCondition(), SERVER_STRING_ENCODER) +
                        (userProfile.getPainConditions().get(count).getShow() ? ":1" : ":0"));

                firstSymptoms.put(GeneralUtils.formatDateToJson(userProfile.getPainConditions().get(count).getFirstSymptom()));
                diagnosed.put(GeneralUtils.formatDateToJson(userProfile.getPainConditions().get(count).getDiagnosis()));
                conditionIds.put(userProfile.getPainConditions().get(count).getNid());
            }
            if (conditions != null) {
                jsonObject.put(SERVER_STRING_CONDITION, conditions);
            }
            if (firstSymptoms != null) {
                jsonObject.put(SERVER_STRING_FIRST_SYMPTOM, firstSymptoms);
            }
            if (diagnosed != null) {
                jsonObject.put(SERVER_STRING_DIAGNOSED, diagnosed);
            }

            if(diagnosed != null) {
                jsonObject.put("condition_ids", conditionIds);
            }

            // Current and previous medications go into one array, current first. The reader splits
            // them again by end date through addorEditMedication.
            if (userProfile.getCurrentMedications().size() + userProfile.getPreviousMedications().size() > 0) {
                JSONArray arrayMedications = new JSONArray();
                insertIntoMedicationArray(arrayMedications, userProfile.getCurrentMedications());
                insertIntoMedicationArray(arrayMedications, userProfile.getPreviousMedications());
                jsonObject.put(SERVER_STRING_MEDICATIONS, arrayMedications);
            }


            jsonObject.put(SERVER_STRING_COMPLETENESS, userProfile.getCompleteness());
            jsonObject.put(SERVER_STRING_ACTIVATION_REQUIRED, userProfile.isActivationRequired());
            jsonObject.put(SERVER_STRING_EMAIL, userProfile.getEmail());
            // The language key is always sent as "en".
            jsonObject.put(SERVER_STRING_LANGUAGE, "en");
            jsonObject.put(SERVER_STRING_UPDATED, userProfile.getUpdated());
            jsonObject.put(LOCAL_STRING_UPDATED_LOCALLY, userProfile.isUpdatedLocally());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    // Converts a json string to its profile equivalent
    public static UserProfile userProfileFromJson(String json) {
        // Parsing fills a fresh profile. On a JSON or encoding exception, the fields parsed so far
        // are returned and clearEdits is skipped, so such a profile still reports isEdited.
        UserProfile userProfile = new UserProfile();
        try {
            JSONObject obj = new JSONObject(json);
            if(obj.has(SERVER_STRING_ENCRYPTION_KEY)) {
                userProfile.setEncryption_key(URLDecoder.decode(obj.getString(SERVER_STRING_ENCRYPTION_KEY), SERVER_STRING_ENCODER));
            }
            if (obj.has(SERVER_STRING_GENDER)){
                userProfile.setGender(obj.getString(SERVER_STRING_GENDER));
            }
            if(obj.has(SERVER_STRING_COUNTRY)) {
                userProfile.setCountryCode(obj.getString(SERVER_STRING_COUNTRY));
            }
            // org.json returns a JSON null as the text "null", which is skipped here and leaves
            // creditsCount at 0.
            if (obj.has(SERVER_STRING_CREDITS_COUNT)) {
                String strCreditsCount = obj.getString(SERVER_STRING_CREDITS_COUNT);
                if(!strCreditsCount.equalsIgnoreCase("null")) {
                    userProfile.setCreditsCount(Integer.parseInt(strCreditsCount));
                }
            }
            // Empty or "null" heights are ignored. When the units key is present, only "c" and "i"
            // set the height; without the key, the number is used as given. Weight below has no
            // unit handling.
            if (obj.has(SERVER_STRING_HEIGHT)) {
                String height = obj.getString(SERVER_STRING_HEIGHT);
                if (!TextUtils.isEmpty(height) && !height.equalsIgnoreCase("null")) {
                    if (obj.has(SERVER_STRING_HEIGHT_UNITS)) {
                        String strHeightUnits = obj.getString(SERVER_STRING_HEIGHT_UNITS);
                        if (strHeightUnits.equals(SERVER_STRING_HEIGHT_CENTIMETERS)) {
                            userProfile.setHeight(Double.parseDouble(height));
                        }
                        if (strHeightUnits.equals(SERVER_STRING_HEIGHT_INCHES)) {
                            userProfile.setHeight(Util.inchesToCm(0, Double.parseDouble(height)));
                        }
                    } else {
                        userProfile.setHeight(Double.parseDouble(height));
                    }
                }
            }
            if (obj.has(SERVER_STRING_WEIGHT)) {
                String weight = obj.getString(SERVER_STRING_WEIGHT);
                if (!TextUtils.isEmpty(weight) && !weight.equalsIgnoreCase("null")) {
                    userProfile.setWeight(Double.parseDouble(weight));
                }
            }
            if (obj.has(SERVER_STRING_BIRTH_DATE)) {
                userProfile.setBirthday(GeneralUtils.convertToDate(obj.getString(SERVER_STRING_BIRTH_DATE)));
            }

            JSONArray conditions = null;
            JSONArray firstSymptoms = null;
            JSONArray diagnosed = null;
            JSONArray conditionIds = null;
            // condition is read with getJSONArray, which throws and stops the parse if the value
            // is not an array. The other arrays use optJSONArray, which yields null and makes the
            // condition block below skip.
            if (obj.has(SERVER_STRING_CONDITION))
                conditions = obj.getJSONArray(SERVER_STRING_CONDITION);
            if (obj.has(SERVER_STRING_FIRST_SYMPTOM))
                firstSymptoms = obj.optJSONArray(SERVER_STRING_FIRST_SYMPTOM);
            if (obj.has(SERVER_STRING_DIAGNOSED))
                diagnosed = obj.optJSONArray(SERVER_STRING_DIAGNOSED);

            if(obj.has("condition_ids"))
                conditionIds = obj.optJSONArray("condition_ids");

            // Read as an int greater than 0 here; the getBoolean read near the end overwrites this
            // value.
            if(obj.has(SERVER_STRING_ACTIVATION_REQUIRED)) {
                userProfile.setActivationRequired(obj.optInt(SERVER_STRING_ACTIVATION_REQUIRED) > 0);
            }

            // Conditions are parsed only when all three parallel arrays exist. firstSymptoms and
            // diagnosed are indexed by the same count, so they must be at least as long as
            // conditions. condition_ids is used only when its length equals the number of
            // conditions.
            if (conditions != null && firstSymptoms != null && diagnosed != null) {
                for (int count = 0; count < conditions.length(); count++) {
                    PainCondition condition = new PainCondition();

                    // Empty entries are skipped, so that condition is left out.
                    if ((String) conditions.get(count) == null || ((String) conditions.get(count)).length() <= 0) {
                        continue;
                    }
                    // Example: "Back+pain:0" decodes to "Back pain:0", which gives the name "Back
                    // pain" and show false. An entry without a colon, such as "Neck", gets ":1"
                    // appended, so it is shown by default.
                    String stringPart = URLDecoder.decode((String) conditions.get(count), SERVER_STRING_ENCODER);
                    if(!stringPart.contains(":")) {
                        stringPart += ":1";
                    }

                    // Drops the last two characters, the colon and a one-character flag.
                    condition.setCondition(stringPart.substring(0, stringPart.length() - 2));

                    // A JSON null stringifies to "null", which here means no date.
                    if (firstSymptoms.get(count).toString().equals("null")) {
                        condition.setFirstSymptom(null);
                    } else {
                        condition.setFirstSymptom(GeneralUtils.convertToDate((String) firstSymptoms.get(count)));
                    }
                    if (diagnosed.get(count).toString().equals("null")) {
                        condition.setDiagnosis(null);
                    } else {
                        condition.setDiagnosis(GeneralUtils.convertToDate((String) diagnosed.get(count)));
                    }
                    if(conditionIds != null) {
                        if (conditionIds.length() == conditions.length()) {
                            condition.setNid(conditionIds.getInt(count));
                        }
                    }
                    condition.setShow(stringPart.substring(stringPart.indexOf(":") + 1).equals("1"));
                    // addPainCondition keeps the list sorted and sets isEdited; clearEdits at the
                    // end resets the flag.
                    userProfile.addPainCondition(condition);
                }
            }

            // Conditions are already loaded at this point, which the purpose lookup below depends
            // on. Entries that are not objects are skipped. brand_name, common_name, dosage_units,
            // and each dosage's value and frequency are read with getString, so a missing key
            // throws and ends the parse.
            if (obj.has(SERVER_STRING_MEDICATIONS)) {
                JSONArray medications = obj.getJSONArray(SERVER_STRING_MEDICATIONS);

                JSONObject curMed;
                for (int count = 0; count < medications.length(); count++) {
                    if (!(medications.get(count) instanceof JSONObject)) {
                        continue;
                    }
                    curMed = (JSONObject) medications.get(count);
                    Medication med = new Medication();
                    med.setNid(curMed.optInt("nid"));

                    med.setBrandName(URLDecoder.decode(curMed.getString(SERVER_STRING_BRAND_NAME), SERVER_STRING_ENCODER));
                    // Mirrors insertIntoMedicationArray, which writes "Generic" as the brand of a
                    // generic medication.
                    med.setGeneric(med.getBrandName().equals("Generic"));
                    med.setGenericName(URLDecoder.decode(curMed.getString(SERVER_STRING_COMMON_NAME), SERVER_STRING_ENCODER));

                    if (curMed.has(SERVER_STRING_STRENGTH_UNITS)) {
                        med.setUnitsDose(URLDecoder.decode(curMed.getString(SERVER_STRING_STRENGTH_UNITS), SERVER_STRING_ENCODER));
                    }
                    if (curMed.has(SERVER_STRING_STRENGTH) && !TextUtils.isEmpty(curMed.getString(SERVER_STRING_STRENGTH))) {
                        med.setStrength(URLDecoder.decode(curMed.getString(SERVER_STRING_STRENGTH), SERVER_STRING_ENCODER));
                    }
                    if (curMed.has(SERVER_STRING_TAKE_AS_VALUE) && !TextUtils.isEmpty(curMed.getString(SERVER_STRING_TAKE_AS_VALUE))) {
                        med.setTakeAsType(URLDecoder.decode(curMed.getString(SERVER_STRING_TAKE_AS_VALUE), SERVER_STRING_ENCODER));
                    }

                    if (curMed.has(SERVER_STRING_START_DATE) && !TextUtils.isEmpty(curMed.getString(SERVER_STRING_START_DATE))) {
                        med.setStartDate(GeneralUtils.convertToDate(curMed.getString(SERVER_STRING_START_DATE)));
                    }
                    if (curMed.has(SERVER_STRING_END_DATE) && !TextUtils.isEmpty(curMed.getString(SERVER_STRING_END_DATE))) {
                        med.setEndDate(GeneralUtils.convertToDate(curMed.getString(SERVER_STRING_END_DATE)));
                    }


                    // Purpose ids are matched against the nid of each profile condition, and the
                    // matching PainCondition objects themselves are added, so the medication and
                    // the profile share them. Ids with no matching condition are dropped.
                    if (curMed.has(SERVER_STRING_PURPOSE)) {
                        JSONArray purposes = curMed.getJSONArray(SERVER_STRING_PURPOSE);
                        for (int innerCount = 0; innerCount < purposes.length(); innerCount++) {
                            int id = purposes.getInt(innerCount);
                            for (PainCondition condition : userProfile.getPainConditions()) {
                                if (condition.getNid() == id)
                                    med.getPainConditions().add(condition);
                            }
                        }
                    }

                    if (curMed.has(SERVER_STRING_SPECIAL_INSTRUCTIONS) && !TextUtils.isEmpty(curMed.getString(SERVER_STRING_SPECIAL_INSTRUCTIONS))) {
                        med.setInstructions(URLDecoder.decode(curMed.getString(SERVER_STRING_SPECIAL_INSTRUCTIONS), SERVER_STRING_ENCODER));
                    }
                    // If decoding throws, for example on a malformed % escape, the raw text is
                    // kept instead.
                    if (curMed.has(SERVER_STRING_MED_NOTES) && !TextUtils.isEmpty(curMed.getString(SERVER_STRING_MED_NOTES))) {
                        try {
                            med.setNotes(URLDecoder.decode(curMed.getString(SERVER_STRING_MED_NOTES), SERVER_STRING_ENCODER));
                        } catch (Exception e) {
                            med.setNotes(curMed.getString(SERVER_STRING_MED_NOTES));
                        }
                    }
                    // Maps the stored unit text back to a form; the writer stores the form's
                    // engDataResource.
                    med.setForm(DosageTypes.getType(curMed.getString(SERVER_STRING_DOSAGE_UNITS)));

                    if (curMed.has(SERVER_STRING_DOSAGE)) {
                        JSONArray dosages = curMed.getJSONArray(SERVER_STRING_DOSAGE);
                        for (int innerCount = 0; innerCount < dosages.length(); innerCount++) {
                            if (dosages.get(innerCount) instanceof JSONObject) {
                                JSONObject curDosage = dosages.getJSONObject(innerCount);
                                Dosage dosage = new Dosage();
                                if (curDosage.has(SERVER_STRING__DOSAGE_TIME)) {
                                    if (!TextUtils.isEmpty(curDosage.getString(SERVER_STRING__DOSAGE_TIME))) {
                                        // Example: 480 becomes 480 * 60 * 1000 = 28,800,000 ms. A
                                        // value of 59000 or more is stored as given.
                                        int newTime = curDosage.getInt(SERVER_STRING__DOSAGE_TIME);
                                        // values below 59000 are taken as minutes and converted to milliseconds
                                        if (newTime < 59000) {
                                            newTime = 60 * 1000 * newTime;
                                        }
                                        dosage.setTime((long) newTime);
                                    }
                                }

                                if (curDosage.has("start_time")) {
                                    dosage.startTime = curDosage.getString("start_time");
                                }
                                if (curDosage.has("end_time")) {
                                    dosage.endTime = curDosage.getString("end_time");
                                }
                                if (curDosage.has("repeat_every")) {
                                    dosage.repeat_every = curDosage.getInt("repeat_every");
                                }

                                dosage.setValue(curDosage.getString(SERVER_STRING__DOSAGE_VALUE));
                                dosage.setFrequency(curDosage.getString(SERVER_STRING__DOSAGE_FREQUENCY));
                                if (curDosage.has(SERVER_STRING__DOSAGE_FREQUENCY_VALUE)) {
                                    dosage.setFrequency_value(URLDecoder.decode(curDosage.getString(SERVER_STRING__DOSAGE_FREQUENCY_VALUE), SERVER_STRING_ENCODER));
                                }
                                med.getDosages().add(dosage);
                            }
                        }
                    }
                    // Routes the medication into the current or previous list by end date and
                    // re-sorts both lists.
                    userProfile.addorEditMedication(null, med);
                }
            }
            if (obj.has(SERVER_STRING_COMPLETENESS)) {
                userProfile.setCompleteness(obj.getInt(SERVER_STRING_COMPLETENESS));
            }
            // Overrides the int-based value read earlier for the same key.
            if (obj.has(SERVER_STRING_ACTIVATION_REQUIRED)) {
                userProfile.setActivationRequired(obj.getBoolean(SERVER_STRING_ACTIVATION_REQUIRED));
            }
            if (obj.has(SERVER_STRING_EMAIL)) {
                userProfile.setEmail(obj.getString(SERVER_STRING_EMAIL));
            }
            if(obj.has(LOCAL_STRING_UPDATED_LOCALLY)) {
                userProfile.setUpdatedLocally(obj.getBoolean(LOCAL_STRING_UPDATED_LOCALLY));
            }

            // Defaults to 0 when the key is absent.
            userProfile.setUpdated(obj.optLong(SERVER_STRING_UPDATED, 0));

            // The setters above set isEdited, so it is reset here to make a freshly parsed profile
            // read as unedited.
            userProfile.clearEdits();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return userProfile;
    }

    /**
     * Appends one JSON object per medication. A single try covers the whole loop, so an exception
     * leaves the medications already appended in place and skips the rest of this list.
     */
    private static void insertIntoMedicationArray(JSONArray arrayMedications, List<Medication> medications) {
        try {
            for (int count = 0; count < medications.size(); count++) {
                Medication med = medications.get(count);

                JSONObject objMed = new JSONObject();
                objMed.put(SERVER_STRING_COMMON_NAME, URLEncoder.encode(med.getGenericName(), SERVER_STRING_ENCODER));

                // Generic medications are sent with the brand "Generic", which userProfileFromJson
                // uses to restore the generic flag.
                if(!med.isGeneric()) {
                    objMed.put(SERVER_STRING_BRAND_NAME, URLEncoder.encode(med.getBrandName(), SERVER_STRING_ENCODER));
                } else {
                    objMed.put(SERVER_STRING_BRAND_NAME, URLEncoder.encode("Generic", SERVER_STRING_ENCODER));
                }

                if (med.getStrength() != null) {
                    objMed.put(SERVER_STRING_STRENGTH, URLEncoder.encode(med.getStrength()));
                }
                if (med.getUnitsDose() != null) {
                    objMed.put(SERVER_STRING_STRENGTH_UNITS, URLEncoder.encode(med.getUnitsDose(), SERVER_STRING_ENCODER));
                }

                // The medication's form must be non-null, because its engDataResource is written
                // unconditionally.
                objMed.put(SERVER_STRING_DOSAGE_UNITS, med.getForm().engDataResource);

                if (med.getTakeAsType() != null) {
                    objMed.put(SERVER_STRING_TAKE_AS_VALUE, med.getTakeAsType());
                }

                if (med.getStartDate() != null) {
                    objMed.put(SERVER_STRING_START_DATE, GeneralUtils.formatDateToJson(med.getStartDate()));
                }
                if (med.getEndDate() != null) {
                    objMed.put(SERVER_STRING_END_DATE, GeneralUtils.formatDateToJson(med.getEndDate()));
                }

                // Purposes are sent as condition nids, which the reader resolves against the
                // profile's conditions.
                if (med.getPainConditions().size() > 0) {
                    JSONArray arrayCond = new JSONArray();

                    for (PainCondition cond : med.getPainConditions()) {
                        arrayCond.put(cond.getNid());
                    }
                    objMed.put(SERVER_STRING_PURPOSE, arrayCond);
                }
                if (!TextUtils.isEmpty(med.getInstructions())) {
                    objMed.put(SERVER_STRING_SPECIAL_INSTRUCTIONS, URLEncoder.encode(med.getInstructions(), SERVER_STRING_ENCODER));
                }
                if (!TextUtils.isEmpty(med.getNotes())) {
                    objMed.put(SERVER_STRING_MED_NOTES, URLEncoder.encode(med.getNotes(), SERVER_STRING_ENCODER));
                }

                if (med.getDosages().size() > 0) {
                    JSONArray arrayDosage = new JSONArray();

                    for (Dosage dose : med.getDosages()) {
                        JSONObject curDosage = new JSONObject();

                        // The value is sent as a number: "2.5" becomes the double 2.5 and "2"
                        // becomes the integer 2. Text that is not a number throws, and the
                        // method-level catch handles it.
                        if (dose.getValue().contains(".")) {
                            curDosage.put(SERVER_STRING__DOSAGE_VALUE, Double.valueOf(dose.getValue()));
                        } else {
                            curDosage.put(SERVER_STRING__DOSAGE_VALUE, Integer.valueOf(dose.getValue()));
                        }

                        curDosage.put(SERVER_STRING__DOSAGE_FREQUENCY, dose.getFrequency());
                        // frequency_value is left out for daily dosages.
                        if (!dose.getFrequency().equals("daily") && dose.getFrequency_value() != null) {
                            curDosage.put(SERVER_STRING__DOSAGE_FREQUENCY_VALUE, URLEncoder.encode(dose.getFrequency_value(), SERVER_STRING_ENCODER));
                        }

                        // Sent as stored. The reader treats values of 59000 or more as already
                        // being milliseconds.
                        if (dose.getTime() != null) {
                            curDosage.put(SERVER_STRING__DOSAGE_TIME, dose.getTime());
                        }

                        if(dose.startTime != null) {
                            curDosage.put("start_time", dose.startTime);
                        }
                        if(dose.endTime != null) {
                            curDosage.put("end_time", dose.endTime);
                        }
                        if(dose.repeat_every != null) {
                            curDosage.put("repeat_every", dose.repeat_every);
                        }

                        arrayDosage.put(curDosage);
                    }
                    objMed.put(SERVER_STRING_DOSAGE, arrayDosage);
                }

                // Always written; the reader uses optInt, which defaults to 0 when the key is
                // missing.
                objMed.put("nid", med.getNid());

                arrayMedications.put(objMed);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
