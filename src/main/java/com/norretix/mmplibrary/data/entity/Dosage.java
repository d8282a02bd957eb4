/*
 * Carries one dosage schedule for a medication: amount, frequency, frequency detail, time and
 * repeat interval. setValue keeps only a non-zero numeric amount. replace overwrites the core
 * schedule fields from another Dosage.
 */
package com.norretix.mmplibrary.data.entity;

import android.content.Context;

import java.io.Serializable;

public class Dosage implements Serializable {
	public String startTime;
	public String endTime;
	public String value;
	public String frequency;
	public String frequency_value;
	public Long time;
	public Integer repeat_every;
	private int unitValue = 0;

	public void setUnits(Context context, int units) {
		unitValue = units;
	}

	/**
	 * A null frequency_value is replaced with "" in the field itself, and the method then returns
	 * [""]. For example, "1,3,5" gives ["1","3","5"].
	 */
	public String[] getDaysOfWeek() {
		if (frequency_value == null) {
			frequency_value = "";
		}
		return frequency_value.split(",");
	}

	public String getFrequency_value() {
		return frequency_value;
	}

	public void setFrequency_value(String frequency_value) {
		this.frequency_value = frequency_value;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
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
	 * A null, zero or non-numeric amount is stored as "". For example, "0.0" becomes "", "abc"
	 * becomes "", and "2.5" is kept as-is.
	 */
	public void setValue(String value) {
		try {
			if (value != null && Float.parseFloat(value) != 0) {
				this.value = value;
			} else {
				this.value = "";
			}
		} catch (NumberFormatException e) {
			this.value = "";
		}
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * Copies only value, frequency, frequency_value and time; startTime, endTime, repeat_every and
	 * unitValue keep their current values. The value is assigned directly, so it skips setValue's
	 * zero and number checks.
	 */
	public void replace(Dosage uploadedDosage) {
		this.value = uploadedDosage.value;
		this.frequency = uploadedDosage.frequency;
		this.frequency_value = uploadedDosage.frequency_value;
		this.time = uploadedDosage.time;
	}
}
