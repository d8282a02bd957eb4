/*
 * Names the section kinds; each section adapter returns one from getComponentType.
 */
package com.calrinor.mmp.component.sectionadapter;

/**
 * The kinds of accordion section an AbstractSectionAdapter draws.
 */
public enum ComponentType {
	Timing,
	PainDetails,
	MedicationDescription,
	MedicationInstructions,
	PatientProfile,
	ChartsView,
	TimelineView,
	CalendarView
}
