/*
 * Holds a calendar date as plain year, month and day integers, with no time or zone. The month is
 * 0-based, matching Calendar.MONTH and Date.getMonth, which both methods compare against. equals
 * compares all three fields, and compareTo orders by year, then month, then day, and also accepts
 * a java.util.Date.
 */
package com.norretix.mmplibrary.data.entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class PlainDate implements Serializable, Comparable {
    private static final long serialVersionUID = -1149317445719353996L;
    public int year;
    public int month;
    public int day;

    /**
     * The no-arg date is all zeros, which isInPast reports as past and which sorts before any real
     * date.
     */
    public PlainDate() {
        year = 0;
        month = 0;
        day = 0;
    }

    public PlainDate(int y, int m, int d) {
        year = y;
        month = m;
        day = d;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Returns true only when the date is strictly before today in the default zone. Today itself
     * returns false, and a later year, month or day returns false as soon as it is found.
     */
    public boolean isInPast() {
        Calendar today = Calendar.getInstance();
        if (year > today.get(Calendar.YEAR))
            return false;
        else if (year == today.get(Calendar.YEAR)) {
            if (month > today.get(Calendar.MONTH))
                return false;
            else if (month == today.get(Calendar.MONTH)) {
                if (day > today.get(Calendar.DAY_OF_MONTH))
                    return false;
                else if (day == today.get(Calendar.DAY_OF_MONTH)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean equals(Object b) {
        if (b == this) return true;
        if (b == null || b.getClass() != this.getClass()) return false;

        PlainDate d = (PlainDate) b;

        return (d.year == year && d.month == month && d.day == day);
    }

    /**
     * A null argument sorts this date after it. A Date argument is converted with getYear() + 1900
     * and its 0-based month, so its time of day is ignored. Any other type fails the cast.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null) return 1;

        if (o instanceof Date) {
            Date date = (Date) o;
            o = new PlainDate(date.getYear() + 1900, date.getMonth(), date.getDate());
        }

        PlainDate b = (PlainDate) o;
        // Fields are compared from the most significant down. With the same year, month 5 against
        // month 4 returns 1 without looking at the day, and -1 covers every case where this date
        // is earlier.
        if (this.year > b.year)
            return 1;
        else if (this.year == b.year) {
            if (this.month > b.month)
                return 1;
            else if (this.month == b.month) {
                if (this.day > b.day)
                    return 1;
                else if (this.day == b.day) {
                    return 0;
                }
            }
        }
        return -1;
    }
}
