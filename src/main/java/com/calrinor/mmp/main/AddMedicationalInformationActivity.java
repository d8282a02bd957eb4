package com.calrinor.mmp.main;

import android.app.Activity;

import com.calrinor.mmp.main.entity.Medication;

/**
 * The add/edit medication screen of the profile, holding the medication being edited. Only what
 * the field lists read is here so far; issue 10 completes the screen.
 */
public class AddMedicationalInformationActivity extends Activity {

	private Medication medication;

	public Medication getMedication() {
		return medication;
	}

	public void setMedication(Medication medication) {
		this.medication = medication;
	}
}
