package com.norretix.mmplibrary.data.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.norretix.mmplibrary.data.apiobject.ApiMedication;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.entity.Dosage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Parent to alleviating and aggravating factor.
 */
public abstract class MedicationFactor extends IBaseDataAware{


    public static final String TYPE_AGGRAVATING = "Aggravating";
    public static final String TYPE_ALLEVIATING = "Alleviating";


    @DatabaseField
    /**
     * Factor type.
     *
     * TYPE_AGGRAVATING = Aggravating
     * TYPE_ALLEVIATING = "Alleviating"
     */
    public String type;


    @DatabaseField (defaultValue = "false")
    public boolean isMedication = false;

    @DatabaseField
    public String medicationDose = null;
    /**
     * Not a column. It is a parsed cache of medicationDose, filled by getDosagesList.
     */
    private List<Dosage> medicationDosages = null;

    @DatabaseField
    public int medicationUnits = 0;

    @DatabaseField
    public String medicationDoseValue;

    /**
     * Whether ui medication selector has selected a empty medication.
     */
    public boolean isEmptyMedication;

    /**
     * Based on which pill radio button ticked currently.
     * Null result of no selection/not in use by context.
     */
    public Dosage dosageCurrentChecked = null;

    public String getMedicationDose() {
        // Gives the text "null" when unset, so callers can't tell that apart from a stored "null".
        return medicationDose == null ? "null" : medicationDose;
    }

    /**
     * Replaces the stored JSON, and the list must not be null. Each dosage goes through toApi.
     */
    public void setDosagesList(List<Dosage> tempMedicationDosages) {
        List<ApiMedication.ApiDosage> dosages = new ArrayList<>();

        for(Dosage d: tempMedicationDosages) {
            dosages.add(ApiDosageToDosage.toApi(d));
        }

        Gson gson = new Gson();
        medicationDose = gson.toJson(dosages);
        medicationDosages = null;
    }

    /**
     * Each string becomes a dosage with only a value, so reading it back gives dosages with no
     * frequency or time.
     */
    public void setDosagesStringList(List<String> strings) {

        List<ApiMedication.ApiDosage> dosages = new ArrayList<>();

        for(String d: strings) {
            ApiMedication.ApiDosage apiDosage = new ApiMedication.ApiDosage();
            apiDosage.value = d;
            dosages.add(apiDosage);
        }

        Gson gson = new Gson();
        medicationDose = gson.toJson(dosages);
        medicationDosages = null;
    }


    public List<Dosage> getDosagesList() {

        // Parsed once, and later calls return that same list until a setter replaces the dose.
        // With no stored dose, a new empty list comes back each time, so additions to it are not
        // kept.
        if (medicationDosages == null && medicationDose != null) {

            medicationDosages = new ArrayList<>();

            Gson gson = new Gson();

            Type listType = new TypeToken< List<ApiMedication.ApiDosage> >() {}.getType();
            List<ApiMedication.ApiDosage> apiDosages = gson.fromJson(medicationDose, listType);

            for(ApiMedication.ApiDosage a: apiDosages) {
                medicationDosages.add(ApiDosageToDosage.fromApi(a));
            }

        }

        return (medicationDosages == null ? new ArrayList<Dosage>() : medicationDosages);
    }

    /**
     * Returns TYPE_ALLEVIATING if no type is set.
     *
     * @return (String) factor type one of: TYPE_AGGRAVATING or TYPE_ALLEVIATING
     */
    public String getType() {
        // Rows with no type count as alleviating.
        return type == null ? TYPE_ALLEVIATING : type;
    }
}
