/*
 * Converts medications between the API form and the Medication entity. Scalar fields are copied,
 * dates and dosage units go through GeneralUtils and DosageTypes, and dosages go through
 * ApiDosageToDosage. fromApiObject needs the user's profile record to turn purpose ids into
 * PainCondition entities, and toApiObject turns those entities back into ids.
 */
package com.norretix.mmplibrary.data.apitranslator;

import com.norretix.mmplibrary.data.GeneralUtils;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserProfileRecord;
import com.norretix.mmplibrary.data.apiobject.ApiMedication;
import com.norretix.mmplibrary.data.apiobject.ApiPainCondition;
import com.norretix.mmplibrary.data.entity.Dosage;
import com.norretix.mmplibrary.data.entity.DosageTypes;
import com.norretix.mmplibrary.data.entity.Medication;
import com.norretix.mmplibrary.data.entity.PainCondition;

import java.util.ArrayList;

public class ApiMedicationToMedication {
    public static Medication fromApiObject(ApiMedication aMedication, ApiContentUserProfileRecord userProfileRecord) {
        Medication medication = new Medication();
        medication.nid = aMedication.nid;
        medication.brandName = aMedication.brand_name;
        medication.genericName = aMedication.common_name;
        medication.form = DosageTypes.getType(aMedication.dosage_units);
        medication.endDate = GeneralUtils.convertToDate(aMedication.end_date);
        medication.notes = aMedication.med_notes;
        medication.instructions = aMedication.special_instructions;
        medication.startDate = GeneralUtils.convertToDate(aMedication.start_date);
        medication.strength = aMedication.strength;
        medication.unitsDose = aMedication.strength_units;

        medication.takeAsType = aMedication.take_as_value;
        medication.dosages = new ArrayList<>();
        // aMedication.dosage and aMedication.purpose must be non-null, since both are iterated
        // directly.
        for (ApiMedication.ApiDosage aDosage : aMedication.dosage) {
            medication.dosages.add(ApiDosageToDosage.fromApi(aDosage));
        }
        medication.painConditions = new ArrayList<>();
        // Each purpose id takes the first profile condition whose fid equals it by value;
        // conditions without fid are skipped, an id with no match is dropped, and a repeated id
        // adds its condition twice. Purpose [3, 9] against conditions with fid 9 and 3 gives them
        // in the order 3, 9. The profile's condition list must be non-null when purpose is
        // non-empty.
        for (Integer nid : aMedication.purpose) {
            for (ApiPainCondition condition : userProfileRecord.condition) {
                if (condition.fid == null) {
                    continue;
                }
                if (condition.fid.equals(nid)) {
                    medication.painConditions.add(ApiConditionToPainCondition.fromApiObject(condition));
                    break;
                }
            }
        }
        return medication;
    }

    public static ApiMedication toApiObject(Medication medication) {
        ApiMedication aMedication = new ApiMedication();
        aMedication.nid = medication.nid;
        aMedication.brand_name = medication.brandName;
        aMedication.common_name = medication.genericName;
        // Requires form to be set; its engDataResource is written as the units text that
        // fromApiObject passes to DosageTypes.getType.
        aMedication.dosage_units = medication.form.engDataResource;
        aMedication.end_date = GeneralUtils.formatDateToJson(medication.endDate);
        aMedication.med_notes = medication.notes;
        aMedication.special_instructions = medication.instructions;
        aMedication.start_date = GeneralUtils.formatDateToJson(medication.startDate);
        aMedication.strength = medication.strength;
        aMedication.strength_units = medication.unitsDose;
        if (medication.takeAsType != null) {
            aMedication.take_as_value = medication.takeAsType;
        }
        aMedication.dosage = new ArrayList<>();
        for (Dosage dosage : medication.dosages) {
            aMedication.dosage.add(ApiDosageToDosage.toApi(dosage));
        }
        aMedication.purpose = new ArrayList<>();
        // Ids are written in the order of painConditions.
        for (PainCondition condition : medication.painConditions) {
            aMedication.purpose.add(condition.getNid());
        }
        return aMedication;
    }

}
