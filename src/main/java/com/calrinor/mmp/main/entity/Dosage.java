/*
 * Holds one medication dosage and formats it two ways. createDosageString builds the full line:
 * the amount, a plural word chosen for the amount rounded up, the frequency and any extras.
 * toString uses the unit text cached by setUnits instead. setValue normalises the amount, and
 * equals and hashCode read the same four fields.
 */
package com.calrinor.mmp.main.entity;

import android.content.Context;
import android.text.TextUtils;

import com.calrinor.mmp.util.DosageTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * One dosage of a medication: an amount taken daily, on some days of the week or on a day of the
 * month, optionally at a time of day (time in ms from midnight, timeString as shown).
 */
public class Dosage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String value;
	public String frequency;
	public String frequency_value;
	public int time;
	public String timeString;
	public ArrayList<String> daysOfWeek = new ArrayList<String>();

	/**
	 * The form's plural for this amount, set by setUnits; shown by toString.
	 */
	private transient String unitsText;

	/**
	 * units indexes DosageTypes.values(), so it must be a valid ordinal. The plural is picked for
	 * the rounded-up amount; for example, "0.5" picks the form for 1.
	 */
	public void setUnits(Context context, int units) {
		unitsText = context.getResources().getQuantityString(DosageTypes.values()[units].pluralResource, getQuantity());
	}

	private int getQuantity() {
		// Rounds up so a fractional amount takes the plural of the next whole number: "1.5" gives
		// 2. Null or unparsable text gives 0.
		try {
			return (int) Math.ceil(Double.parseDouble(value));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * "2 tablets, Daily at 08:00": the amount in the form given by pluralResource, the frequency,
	 * its days and the time of day when set.
	 */
	public String createDosageString(Context context, int pluralResource) {
		// With value "1.5", frequency "Weekly", frequency_value "Mon" and no timeString, this
		// gives "1.5 ", then the plural for 2, then ", Weekly (Mon)". A timeString is added after
		// a single space.
		StringBuilder sb = new StringBuilder(value).append(' ')
				.append(context.getResources().getQuantityString(pluralResource, getQuantity()))
				.append(", ").append(frequency);
		if (!TextUtils.isEmpty(frequency_value))
			sb.append(" (").append(frequency_value).append(')');
		if (!TextUtils.isEmpty(timeString))
			sb.append(' ').append(timeString);
		return sb.toString();
	}

	public ArrayList<String> getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(ArrayList<String> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public String getFrequency_value() {
		return frequency_value;
	}

	public void setFrequency_value(String frequency_value) {
		this.frequency_value = frequency_value;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getTimeString() {
		return timeString;
	}

	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Null, unparsable and zero amounts are stored as "".
	 */
	public void setValue(String value) {
		try {
			// Any text that parses to zero, such as "0" or "0.00", becomes "". A value such as
			// "2.5" is kept exactly as written.
			this.value = value != null && Float.parseFloat(value) != 0 ? value : "";
		} catch (NumberFormatException e) {
			this.value = "";
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Dosage))
			return false;
		Dosage d = (Dosage) o;
		// timeString and daysOfWeek are left out. hashCode uses the same four fields, so equal
		// dosages hash alike.
		return time == d.time && Objects.equals(value, d.value) && Objects.equals(frequency, d.frequency)
				&& Objects.equals(frequency_value, d.frequency_value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, frequency, frequency_value, time);
	}

	@Override
	public String toString() {
		// unitsText is transient. After deserialization it is null until setUnits runs again, and
		// only the bare value is shown.
		return unitsText == null ? value : value + " " + unitsText;
	}

	/**
	 * Takes the values of an edited copy.
	 */
	public void replace(Dosage dosage) {
		value = dosage.value;
		frequency = dosage.frequency;
		frequency_value = dosage.frequency_value;
		time = dosage.time;
		timeString = dosage.timeString;
		// The list object itself is shared with the copy rather than duplicated, so later changes
		// to either list show up in both.
		daysOfWeek = dosage.daysOfWeek;
	}
}
