/*
 * Round-trips server objects through the translators, from the server form and back again. It
 * covers dosages with and without frequency details, and a pain condition that carries no show
 * flag.
 */
package com.norretix.mmplibrary.data.apitranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.norretix.mmplibrary.data.apiobject.ApiMedication;
import com.norretix.mmplibrary.data.apiobject.ApiPainCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The translators between the server's objects and the library's entities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiTranslatorTest {

    /**
     * Builds a dosage of value "2" with the given frequency details, which may be null.
     */
    private static ApiMedication.ApiDosage dosage(ApiMedication.FrequencyInfo info) {
        ApiMedication.ApiDosage dosage = new ApiMedication.ApiDosage();
        dosage.value = "2";
        dosage.frequency_info = info;
        return dosage;
    }

    @Test
    public void weeklyDosageKeepsItsDays() {
        ApiMedication.FrequencyInfo weekly = new ApiMedication.FrequencyInfo();
        weekly.frequency = "weekly";
        weekly.time = "8:30";
        weekly.days_of_week = Arrays.asList("mon", "wed");
        // Translates from the server form to the entity and back again, and the weekly days and
        // time must survive the trip.
        ApiMedication.FrequencyInfo sent = ApiDosageToDosage.toApi(ApiDosageToDosage.fromApi(dosage(weekly))).frequency_info;
        assertEquals(Arrays.asList("mon", "wed"), sent.days_of_week);
        assertEquals("8:30", sent.time);
    }

    @Test
    public void dosageWithoutFrequencyGoesBack() {
        // With no frequency details both directions still work, and the value stays "2".
        ApiMedication.ApiDosage sent = ApiDosageToDosage.toApi(ApiDosageToDosage.fromApi(dosage(null)));
        assertEquals("2", ApiDosageToDosage.fromApi(sent).value);
    }

    @Test
    public void conditionWithoutShowFlagIsRead() {
        ApiPainCondition condition = new ApiPainCondition();
        condition.value = "Back pain";
        assertEquals("Back pain", ApiConditionToPainCondition.fromApiObject(condition).getName());
        // A missing show flag reads as false.
        assertFalse(ApiConditionToPainCondition.fromApiObject(condition).getShow());
    }
}
