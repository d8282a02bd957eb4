/*
 * Converts one dosage between the API shape and the Dosage entity. In the API shape, time is an
 * "H:M" string and weekly days are a list. In the entity, time is a count of milliseconds, and the
 * weekly days or the monthly day sit in frequency_value as text. fromApi reads only the fields its
 * frequency uses. toApi always builds a FrequencyInfo, copies time and repeat_every for any
 * frequency, and then adds the fields for that frequency.
 */
package com.norretix.mmplibrary.data.dao;

import com.norretix.mmplibrary.data.apiobject.ApiMedication;
import com.norretix.mmplibrary.data.entity.Dosage;

import java.util.Arrays;

/**
 * Helper class to convert between UI version of the dosages and api style version.
 */
public class ApiDosageToDosage {


    /**
     * Fills only the fields that belong to the given frequency, and an unknown or missing frequency
     * keeps just value and frequency.
     */
    public static Dosage fromApi( ApiMedication.ApiDosage apiDosage) {
        Dosage d = new Dosage();
        // A null value becomes the text "null" rather than null.
        d.value = String.valueOf(apiDosage.value);

        if (apiDosage.frequency_info != null) {

            d.frequency = apiDosage.frequency_info.frequency;
            if ("daily".equals(apiDosage.frequency_info.frequency)) {
                d.repeat_every = apiDosage.frequency_info.repeat_every;

                if (apiDosage.frequency_info.time != null) {
                    // time needs two numeric parts split by a colon, or split and parse throw;
                    // "08:30" gives 8 * 3,600,000 + 30 * 60,000 = 30,600,000 ms.
                    String[] split = apiDosage.frequency_info.time.split(":");
                    long hour = Long.parseLong(split[0]);
                    long min = Long.parseLong(split[1]);

                    d.time = hour * 60 * 60 * 1000 + min * 60 * 1000;
                }

            } else if ("monthly".equals(apiDosage.frequency_info.frequency)) {
                d.repeat_every = apiDosage.frequency_info.repeat_every;

                if (apiDosage.frequency_info.time != null) {
                    String[] split = apiDosage.frequency_info.time.split(":");
                    long hour = Long.parseLong(split[0]);
                    long min = Long.parseLong(split[1]);

                    d.time = hour * 60 * 60 * 1000 + min * 60 * 1000;
                }

                // Stored as decimal text, which toApi turns back into a number with
                // Integer.parseInt.
                d.frequency_value = String.valueOf(apiDosage.frequency_info.day_of_month);


            } else if ("hourly".equals(apiDosage.frequency_info.frequency)) {
                d.repeat_every = apiDosage.frequency_info.repeat_every;
                d.startTime = apiDosage.frequency_info.time_start;
                d.endTime = apiDosage.frequency_info.time_end;

            } else if ("weekly".equals(apiDosage.frequency_info.frequency)) {
                d.repeat_every = apiDosage.frequency_info.repeat_every;

                if (apiDosage.frequency_info.time != null) {
                    String[] split = apiDosage.frequency_info.time.split(":");
                    long hour = Long.parseLong(split[0]);
                    long min = Long.parseLong(split[1]);

                    d.time = hour * 60 * 60 * 1000 + min * 60 * 1000;
                }

                StringBuilder builder = new StringBuilder();
                // days_of_week must not be null here; ["Mon","Wed"] builds "Mon,Wed,", and the
                // trailing comma is then cut to give "Mon,Wed".
                for (String day: apiDosage.frequency_info.days_of_week) {
                    builder.append(day).append(",");
                }
                // An empty list leaves frequency_value as an empty string.
                if (builder.length() > 0)
                    builder.delete(builder.length() - 1, builder.length());
                d.frequency_value = builder.toString();

            }
        }

        return d;
    }


    /**
     * This is the reverse of fromApi. A dosage without a frequency fills no frequency fields, and a
     * monthly dosage needs an integer frequency_value.
     */
    public static ApiMedication.ApiDosage toApi(Dosage d) {
        ApiMedication.ApiDosage apiDosage = new ApiMedication.ApiDosage();
        apiDosage.value = d.value;
        ApiMedication.FrequencyInfo frequencyInfo = new ApiMedication.FrequencyInfo();
        frequencyInfo.frequency = d.frequency;


        // Time and repeat_every are copied whatever the frequency, even when it is null.
        if (d.time != null) {
            // Integer division drops seconds: 30,600,000 ms gives 510 minutes, so hour 8 and min
            // 30, giving "8:30"; minutes are not zero-padded, so five past eight comes out as
            // "8:5".
            Long time = d.time / 1000 / 60;  // Milliseconds to minutes
            int hour = (int) (time / 60);
            int min = (int) (time - hour * 60);
            frequencyInfo.time = hour + ":" + min;
        }
        frequencyInfo.repeat_every = d.repeat_every;

        if ("daily".equals(d.frequency)) {
            // Do nothing
        } else if ("monthly".equals(d.frequency)) {
            // frequency_value must hold an integer, or parseInt throws, and it also throws on
            // null.
            frequencyInfo.day_of_month = Integer.parseInt(d.frequency_value);
        } else if ("hourly".equals(d.frequency)) {
            frequencyInfo.time_start = d.startTime;
            frequencyInfo.time_end = d.endTime;
        } else if ("weekly".equals(d.frequency)) {
            // "Mon,Wed" splits into two elements; an empty frequency_value gives a one-element
            // list holding an empty string, and a null one throws.
            frequencyInfo.days_of_week = Arrays.asList(d.frequency_value.split(","));
        }

        apiDosage.frequency_info = frequencyInfo;

        return apiDosage;
    }

}
