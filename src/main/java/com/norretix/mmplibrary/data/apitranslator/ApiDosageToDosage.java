/*
 * Converts medication dosages between the API form and the Dosage entity. The API keeps a time of
 * day as "H:M" text while the entity keeps milliseconds since midnight; fromApi and toApi convert
 * each way, and the frequency name decides which schedule fields are carried.
 */
package com.norretix.mmplibrary.data.apitranslator;

import android.text.TextUtils;

import com.norretix.mmplibrary.data.apiobject.ApiMedication;
import com.norretix.mmplibrary.data.entity.Dosage;

import java.util.Arrays;

public class ApiDosageToDosage {
    public static Dosage fromApi(ApiMedication.ApiDosage aDosage) {
        Dosage dosage = new Dosage();
        // String.valueOf turns a null value into the text "null".
        dosage.value = String.valueOf(aDosage.value);
        // Without frequency_info only the value is kept.
        if (aDosage.frequency_info == null) {
            return dosage;
        }
        dosage.frequency = aDosage.frequency_info.frequency;
        // An unrecognised or missing frequency copies nothing beyond the name.
        if ("daily".equals(aDosage.frequency_info.frequency)) {
            dosage.repeat_every = aDosage.frequency_info.repeat_every;
            if (aDosage.frequency_info.time != null) {
                // "08:30" gives (8 * 60 + 30) * 60 * 1000 = 30,600,000 ms; text without a colon or
                // with non-numeric parts throws.
                String[] time = aDosage.frequency_info.time.split(":");
                dosage.time = (Long.parseLong(time[0]) * 60 + Long.parseLong(time[1])) * 60 * 1000;
            }
        } else if ("monthly".equals(aDosage.frequency_info.frequency)) {
            dosage.repeat_every = aDosage.frequency_info.repeat_every;
            if (aDosage.frequency_info.time != null) {
                String[] time = aDosage.frequency_info.time.split(":");
                dosage.time = (Long.parseLong(time[0]) * 60 + Long.parseLong(time[1])) * 60 * 1000;
            }
            // A missing day_of_month is stored as the text "null".
            dosage.frequency_value = String.valueOf(aDosage.frequency_info.day_of_month);
        } else if ("hourly".equals(aDosage.frequency_info.frequency)) {
            dosage.repeat_every = aDosage.frequency_info.repeat_every;
            dosage.startTime = aDosage.frequency_info.time_start;
            dosage.endTime = aDosage.frequency_info.time_end;
        } else if ("weekly".equals(aDosage.frequency_info.frequency)) {
            // The days are joined by commas, the form toApi splits: ["mon", "wed"] gives "mon,wed".
            dosage.repeat_every = aDosage.frequency_info.repeat_every;
            if (aDosage.frequency_info.time != null) {
                String[] time = aDosage.frequency_info.time.split(":");
                dosage.time = (Long.parseLong(time[0]) * 60 + Long.parseLong(time[1])) * 60 * 1000;
            }
            if (aDosage.frequency_info.days_of_week != null) {
                dosage.frequency_value = TextUtils.join(",", aDosage.frequency_info.days_of_week);
            }
        }
        return dosage;
    }

    public static ApiMedication.ApiDosage toApi(Dosage dosage) {
        ApiMedication.ApiDosage aDosage = new ApiMedication.ApiDosage();
        aDosage.value = dosage.value;
        ApiMedication.FrequencyInfo info = new ApiMedication.FrequencyInfo();
        info.frequency = dosage.frequency;
        // Reverses the time: 30,600,000 ms gives 510 minutes, hour 8 and minute 30, so "8:30";
        // minutes are not zero-padded, so 8:05 becomes "8:5", which fromApi still reads back as 5.
        if (dosage.time != null) {
            Long minutes = dosage.time / 1000 / 60;
            int hour = (int) (minutes / 60);
            int minute = (int) (minutes - hour * 60);
            info.time = hour + ":" + minute;
        }
        info.repeat_every = dosage.repeat_every;
        // A daily schedule needs only time and repeat_every, which are already set above. A dosage
        // without a frequency takes none of the branches below.
        if ("daily".equals(dosage.frequency)) {
        } else if ("monthly".equals(dosage.frequency)) {
            // Requires frequency_value to hold a plain integer as fromApi writes it; the text
            // "null" throws NumberFormatException.
            info.day_of_month = Integer.parseInt(dosage.frequency_value);
        } else if ("hourly".equals(dosage.frequency)) {
            info.time_start = dosage.startTime;
            info.time_end = dosage.endTime;
        } else if ("weekly".equals(dosage.frequency)) {
            // Requires frequency_value to be set, since split is called on it directly.
            info.days_of_week = Arrays.asList(dosage.frequency_value.split(","));
        }
        // frequency_info is always attached here, even with no frequency, whereas fromApi accepts
        // it missing.
        aDosage.frequency_info = info;
        return aDosage;
    }
}
