/*
 * Tests the library's data layer with a plain Application: date formatting under changing default
 * zones, name lookup, field ids per database, and the choice of an encrypted helper. Each database
 * is opened after any cached helper of that name is dropped, so every test gets a fresh helper.
 */
package com.norretix.mmplibrary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.j256.ormlite.table.TableUtils;
import com.norretix.mmplibrary.data.dao.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.TimeZone;

/**
 * The library's data part: dates, and the databases it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Drops any cached helper of that name, opens the database, and makes sure the Location table
     * exists.
     */
    private DataBaseHelper database(String name) throws Exception {
        DataBaseHelper.removeInstance(name);
        DataBaseHelper db = DataBaseHelper.getHelper(context, name);
        TableUtils.createTableIfNotExists(db.getConnectionSource(), Location.class);
        return db;
    }

    @Test
    public void dateIsPrintedAsGivenInEveryTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Between them the two zones differ from UTC in the date at every hour of the day.
            for (String id : new String[] {"Pacific/Kiritimati", "Etc/GMT+12"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // The instant overload and the year, month, day overload must print the same text
                // in both zones.
                assertEquals(GeneralUtils.formatDate(context, new Date(1583366400000L)),
                        GeneralUtils.formatDate(context, 2020, 2, 5));
            }
        } finally {
            // Restored even when a check fails, so other tests keep the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lookupOfAnUnknownNameGivesNull() throws Exception {
        database(DataBaseHelper.DATABASE_NAME);
        // An unknown name gives null rather than an exception.
        assertNull(PainManagementProxy.getInstance(context).getObjectByName(Location.class, "Nowhere"));
    }

    @Test
    public void fieldIdsComeFromTheirOwnDatabase() throws Exception {
        // Ids are handed out per database. In the second database "Neck" is asked for first and
        // gets 1, then "Back" gets 2, whatever the first database holds.
        assertEquals(1, database("first.db").getFieldId(Location.class, "Back"));
        DataBaseHelper second = database("second.db");
        assertEquals(1, second.getFieldId(Location.class, "Neck"));
        assertEquals(2, second.getFieldId(Location.class, "Back"));
    }

    @Test
    public void encryptedDatabaseThatCannotBeOpenedFails() {
        // A stored key and no plain database select the cipher helper, which this build lacks.
        AccountsUtil.saveEncryptionKey(context, "secret");
        // Dropped from the cache so that getHelper makes its choice again.
        DataBaseHelper.removeInstance("locked.db");
        assertThrows(RuntimeException.class, () -> DataBaseHelper.getHelper(context, "locked.db"));
    }
}
