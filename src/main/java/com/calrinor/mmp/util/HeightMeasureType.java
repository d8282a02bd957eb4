/*
 * The unit a profile's height is recorded in.
 */
package com.calrinor.mmp.util;

/**
 * The unit a height is given in.
 */
public enum HeightMeasureType {
	CENTIMETERS, INCHES
}
