/*
 * The two gender values a UserProfile can carry; they are compared by identity.
 */
package com.calrinor.mmp.util;

/**
 * The user's gender.
 */
public enum GenderType {
	MALE, FEMALE
}
