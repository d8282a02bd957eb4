/*
 * Converts pain conditions between their API form and the PainCondition entity field by field,
 * turning date strings into dates through GeneralUtils and back again.
 */
package com.norretix.mmplibrary.data.apitranslator;

import com.norretix.mmplibrary.data.GeneralUtils;
import com.norretix.mmplibrary.data.apiobject.ApiPainCondition;
import com.norretix.mmplibrary.data.entity.PainCondition;

public class ApiConditionToPainCondition {

    public static PainCondition fromApiObject(ApiPainCondition apiPainCondition) {
        PainCondition condition = new PainCondition();
        condition.setName(apiPainCondition.value);
        // Only 1 counts as shown, so a condition sent without the flag is hidden.
        condition.setShow(Integer.valueOf(1).equals(apiPainCondition.isShow));
        // A missing fid becomes 0, so such a condition is written back with fid 0, not null.
        condition.nid = apiPainCondition.fid == null ? 0 : apiPainCondition.fid;
        condition.diagnosis = GeneralUtils.convertToDate(apiPainCondition.diagnosed);
        condition.firstSymptom = GeneralUtils.convertToDate(apiPainCondition.first_symptom);
        return condition;
    }

    public static ApiPainCondition toApiObject(PainCondition condition) {
        ApiPainCondition apiCondition = new ApiPainCondition();
        apiCondition.value = condition.getName();
        // Writes the flag as 1 or 0, so a condition read with isShow missing is sent back as 0.
        apiCondition.isShow = condition.getShow() ? 1 : 0;
        apiCondition.fid = condition.nid;
        apiCondition.diagnosed = GeneralUtils.formatDateToJson(condition.diagnosis);
        apiCondition.first_symptom = GeneralUtils.formatDateToJson(condition.firstSymptom);

        return apiCondition;
    }

}
