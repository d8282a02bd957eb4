/*
 * Checks that AlleviatingFactor dosages set as strings read back as a list, with a later set
 * replacing the first, and that two PainRecords with one id make one HashSet element.
 */
package com.norretix.mmplibrary.data.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The library's table rows.
 */
public class DaoTest {

    @Test
    public void replacedDosagesAreReadBack() {
        AlleviatingFactor factor = new AlleviatingFactor();
        factor.setDosagesStringList(Arrays.asList("1"));
        assertEquals(1, factor.getDosagesList().size());
        factor.setDosagesStringList(Arrays.asList("2", "3"));
        // Index 1 holding "3" shows the earlier "1" was replaced; appending would have given 1, 2,
        // 3, with "2" at index 1.
        assertEquals("3", factor.getDosagesList().get(1).value);
        // Dosages without a frequency are stored back as they are.
        factor.setDosagesList(factor.getDosagesList().subList(0, 1));
        assertEquals("2", factor.getDosagesList().get(0).value);
        assertEquals(1, factor.getDosagesList().size());
    }

    @Test
    public void recordsWithOneIdAreOneKey() {
        PainRecord first = new PainRecord();
        PainRecord second = new PainRecord();
        first.id = second.id = 5;
        // A set of size 1 needs equals and hashCode to agree on the id alone.
        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }
}
