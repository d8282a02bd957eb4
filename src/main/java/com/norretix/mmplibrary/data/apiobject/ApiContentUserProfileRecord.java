/*
 * Holds the user's profile: identity, body measures with units, country, rating flags, conditions,
 * medications, credits, completeness and an encryption key; ApiMedicationToMedication resolves
 * medication purposes against its condition list.
 */
package com.norretix.mmplibrary.data.apiobject;

import java.util.List;

public class ApiContentUserProfileRecord {
    public String display_name;
    public String name;
    public String birth_date;
    public String gender;
    public Double weight;
    public String weight_units;
    public Double height;
    public String height_units;
    public String country;
    public Integer android_lite_rated;
    public Integer android_pro_rated;
    public List<ApiPainCondition> condition;
    public List<ApiMedication> medications;
    public Integer credits_count;
    public Integer completeness;
    public String encryption_key;
}
