/*
 * Names the three units in which a weight value can be given.
 */
package com.calrinor.mmp.util;

/**
 * The unit a weight is given in.
 */
public enum WeightMeasureType {
	KILOGRAMS, POUNDS, STONES
}
