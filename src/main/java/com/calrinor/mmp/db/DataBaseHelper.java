/*
 * Keeps one ORMLite SQLite helper per database path and stores pain records, their custom lists
 * and the rows that join the two. A new file gets its tables, a default user, default list entries
 * and an evening reminder in onCreate, and an older file is migrated step by step in onUpgrade. A
 * record is written as its own row first and then as rows in six join tables. getRecord reverses
 * this by reading each join table and refreshing the entries it points to. DAOs come from a static
 * cache keyed first by database path and then by class name, which every helper shares. Many write
 * paths also update the cached record list and flags held by ManageMyPainHelper, and changes to
 * custom lists stamp a time through AccountsUtil.
 */
package com.calrinor.mmp.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.application.bin.SearchCriteria;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AggravatingFactorHasRecord;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactorHasRecord;
import com.calrinor.mmp.db.dao.Character;
import com.calrinor.mmp.db.dao.CharacterHasRecord;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.EnvironmentHasRecord;
import com.norretix.mmplibrary.data.dao.ExpandedFields;
import com.calrinor.mmp.db.dao.Factor;
import com.calrinor.mmp.db.dao.FactorHasRecord;
import com.norretix.mmplibrary.data.dao.FilterOperatorEnum;
import com.calrinor.mmp.db.dao.FilterOperatorValues;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.LocationHasRecord;
import com.norretix.mmplibrary.data.dao.ModuleAccess;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.Reminder;
import com.norretix.mmplibrary.data.dao.Settings;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.SymptomHasRecord;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.db.dao.deprecated.Record;
import com.calrinor.mmp.db.dao.interfaces.IBaseDataAware;
import com.calrinor.mmp.main.entity.Medication;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.util.Util;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Database helper class.
 * <p/>
 * This class manages the low level database creation and upgrades.
 * <p/>
 * The database is created through the onCreate method. During this method, the defaults are loaded.
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

    // name of database
    public static String DATABASE_NAME = "Manage_My_Pain.db";

    // version of database
    private static final int DATABASE_VERSION = 29;

    // Context to use this later
    Context context;

    // List of all database tables
    private static final Class[] tableArray = {User.class, Location.class, Character.class, Symptom.class, Environment.class,
            AlleviatingFactor.class, AggravatingFactor.class, PainRecord.class, Settings.class,
            ModuleAccess.class, LocationHasRecord.class, CharacterHasRecord.class, SymptomHasRecord.class,
            EnvironmentHasRecord.class, AlleviatingFactorHasRecord.class, AggravatingFactorHasRecord.class,
            ExpandedFields.class, FilterOperatorEnum.class, FilterOperatorValues.class, Reminder.class};

    /**
     * One helper per database path, created lazily by getHelper. closeHelper removes only the
     * entry for DATABASE_NAME, so helpers for other paths stay open and cached.
     */
    private static Map<String, DataBaseHelper> INSTANCES;

    // cached data access objects
    private static final HashMap<String, HashMap<String, Dao>> daoMap = new HashMap<String, HashMap<String, Dao>>();

    /**
     * Serves as both the file name given to the SQLite open helper and the first-level key into
     * the shared daoMap, so two helpers for different files never share DAOs.
     */
    private String pathToDb;

    private final String TAG = "DataBaseHelper";

    /**
     * Private, so every helper comes from getHelper. clearDaoMap runs before any DAO is requested,
     * which drops DAOs cached under the same path by an earlier helper. Those DAOs were created on
     * that helper's connection source, for example one closed by closeHelper before a restore.
     */
    private DataBaseHelper(Context context, String pathDB) {
        super(context, pathDB, null, DATABASE_VERSION);
        this.context = context;
        this.pathToDb = pathDB;
        clearDaoMap();
    }

    /**
     * Uses the app's default file name. Both static overloads are synchronized on the class, so
     * this call and the two-argument form never build two helpers for one path at the same time.
     */
    public static synchronized DataBaseHelper getHelper(Context context) {
        return getHelper(context, DATABASE_NAME);
    }

    /**
     * Gets an instance of the db.
     */
    public static synchronized DataBaseHelper getHelper(Context context, String pathDB) {
        // The map is created on first use. For an existing path the helper built by the first call
        // is returned and the context passed now is ignored, so the helper keeps the first
        // caller's context for string lookups and broadcasts.
        if (INSTANCES == null) {
            INSTANCES = new HashMap<String, DataBaseHelper>();
        }
        if (INSTANCES.get(pathDB) == null) {
            INSTANCES.put(pathDB, new DataBaseHelper(context, pathDB));
        }
        return INSTANCES.get(pathDB);
    }

    /**
     * Marks the record list for reload, stamps the custom-list time, then deletes the first
     * alleviating and the first aggravating factor whose name equals the given one exactly and
     * whose isMedication flag is set. Any exception, including a database error, is printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public void deleteMedicationByName(String name) {
        try {
            ManageMyPainHelper.getInstance().forceUpdateRecordList = true;
            ManageMyPainHelper.getInstance().setChanged(true);
            checkLastUpdateCustomLists();
            Dao genericAlleviatingDao = getGenericDao(AlleviatingFactor.class);
            Dao genericAggravatingDao = getGenericDao(AggravatingFactor.class);
            // The match is exact (eq), whereas addMedication finds rows with like. A row created
            // under a name that differs only in letter case is therefore not found here.
            List<AlleviatingFactor> containsAll = genericAlleviatingDao.queryBuilder().where().eq("name", name).and().eq("isMedication", true).query();
            List<AggravatingFactor> containsAgg = genericAggravatingDao.queryBuilder().where().eq("name", name).and().eq("isMedication", true).query();
            if (containsAll.size() > 0) {
                AlleviatingFactor allev = containsAll.get(0);

                Dao genericAlleviatingFactorHasRecordDao = getGenericDao(AlleviatingFactorHasRecord.class);
                // The join rows pointing at the factor are removed before the factor itself, so
                // that no record keeps a mapping to an id that no longer exists in the factor
                // table.
                genericAlleviatingFactorHasRecordDao.delete((PreparedDelete) genericAlleviatingFactorHasRecordDao.deleteBuilder().where().eq("factor_id", allev.id).prepare());

                genericAlleviatingDao.delete(allev);
            }
            if (containsAgg.size() > 0) {
                AggravatingFactor aggrav = containsAgg.get(0);

                Dao genericAggravatingFactorHasRecordDao = getGenericDao(AggravatingFactorHasRecord.class);
                genericAggravatingFactorHasRecordDao.delete((PreparedDelete) genericAggravatingFactorHasRecordDao.deleteBuilder().where().eq("factor_id", aggrav.id).prepare());

                genericAggravatingDao.delete(aggrav);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts a medication into both factor tables. The row found under the medication's previous
     * name is renamed and updated in place, and a table without a match gets a new user-defined,
     * visible row. Only SQLException is caught, and it is swallowed silently. Other runtime
     * exceptions, such as the one from an empty user table, reach the caller.
     */
    public void addMedication(final Medication medication) {
        try {
            ManageMyPainHelper.getInstance().forceUpdateRecordList = true;
            ManageMyPainHelper.getInstance().setChanged(true);
            checkLastUpdateCustomLists();
            // Drops this path's cached DAOs so the lookups below run on freshly created DAOs.
            clearDaoMap();
            final String name = medication.oldName;
            medication.oldName = medication.getDisplayName();
            // oldName is the name to search for, and medication.oldName now holds the current
            // display name. Renaming "Ibu" to "Ibuprofen" gives oldName "Ibu", and the found row
            // is renamed to "Ibuprofen". With no previous name stored, the search uses "Ibuprofen"
            // itself and creates rows when none exist.
            final String oldName = (name != null ? name : medication.oldName);
            Dao genericAlleviatingDao = getGenericDao(AlleviatingFactor.class);
            Dao genericAggravatingDao = getGenericDao(AggravatingFactor.class);
            // like without wildcard characters works as an equality test that in SQLite ignores
            // ASCII letter case, so "ibu" also finds a row stored as "Ibu". A name containing % or
            // _ is treated as a pattern.
            List<AlleviatingFactor> containsAll = genericAlleviatingDao.queryBuilder().where().like("name", oldName).query();
            List<AggravatingFactor> containsAgg = genericAggravatingDao.queryBuilder().where().like("name", oldName).query();
            boolean allevFound = false;
            boolean aggravFound = false;
            if (containsAll.size() > 0) {
                AlleviatingFactor allev = containsAll.get(0);
                Log.d(TAG, allev.name + " allev found");
                // A null end date or an empty dosage list leaves the stored value unchanged, so
                // these two fields can be set here but not cleared.
                allev.medicationUnits = medication.getForm().numberInSet;
                allev.isMedication = true;
                allev.name = medication.oldName;
                if (medication.getEndDate() != null) {
                    allev.endDate = medication.getEndDate();
                }
                if (medication.getDosages().size() > 0) {
                    allev.setDosagesList(medication.getDosages());
                }
                genericAlleviatingDao.update(allev);
                allevFound = true;
            }
            if (containsAgg.size() > 0) {
                AggravatingFactor aggrav = containsAgg.get(0);
                Log.d(TAG, aggrav.name + " aggrav found");
                aggrav.medicationUnits = medication.getForm().numberInSet;
                aggrav.isMedication = true;
                aggrav.name = medication.oldName;
                if (medication.getEndDate() != null) {
                    aggrav.endDate = medication.getEndDate();
                }
                if (medication.getDosages().size() > 0) {
                    aggrav.setDosagesList(medication.getDosages());
                }
                genericAggravatingDao.update(aggrav);
                aggravFound = true;
            }

            Log.d(TAG, oldName + " Allev : " + allevFound + ", Aggrav : " + aggravFound);

            // New rows are owned by the first user returned by getObjectList. With an empty user
            // table, get(0) throws IndexOutOfBoundsException, which the SQLException handler does
            // not catch.
            User user = (User) getObjectList(User.class).get(0);
            if (!allevFound) {
                //No allev
                AlleviatingFactor allev = new AlleviatingFactor();
                allev.name = medication.getDisplayName();
                allev.isMedication = true;
                if (medication.getEndDate() != null) {
                    allev.endDate = medication.getEndDate();
                }
                allev.medicationUnits = medication.getForm().numberInSet;
                if (medication.getDosages().size() > 0) {
                    allev.setDosagesList(medication.getDosages());
                }
                allev.setUser(user);
                allev.setSystemDefault(false);
                allev.setShow(true);
                genericAlleviatingDao.create(allev);
                Log.d(TAG, oldName + " allev added");
            }
            if (!aggravFound) {
                //No aggrav
                AggravatingFactor aggrav = new AggravatingFactor();
                aggrav.name = medication.getDisplayName();
                aggrav.isMedication = true;
                if (medication.getEndDate() != null) {
                    aggrav.endDate = medication.getEndDate();
                }
                aggrav.medicationUnits = medication.getForm().numberInSet;
                if (medication.getDosages().size() > 0) {
                    aggrav.setDosagesList(medication.getDosages());
                }
                aggrav.setUser(user);
                aggrav.setSystemDefault(false);
                aggrav.setShow(true);
                genericAggravatingDao.create(aggrav);
                Log.d(TAG, oldName + " aggrav added");
            }
            // The custom-list time is stamped again after all writes, so the stored time is at or
            // after the last change made by this call.
            checkLastUpdateCustomLists();
        } catch (SQLException e) {
        }
    }

    /**
     * Deletes every row in both factor tables whose name equals the display name and whose
     * isMedication flag is set. Unlike deleteMedicationByName, it leaves the join tables, the
     * change flags and the custom-list time untouched.
     */
    public void removeMedication(Medication medication) {
        try {
            Dao genericAlleviatingDao = getGenericDao(AlleviatingFactor.class);
            Dao genericAggravatingDao = getGenericDao(AggravatingFactor.class);
            List<AlleviatingFactor> containsAll = genericAlleviatingDao.queryBuilder().where().eq("name", medication.getDisplayName()).and().eq("isMedication", true).query();
            List<AggravatingFactor> containsAgg = genericAggravatingDao.queryBuilder().where().eq("name", medication.getDisplayName()).and().eq("isMedication", true).query();
            // Both deletes run when either table has a match, so one of the lists passed to delete
            // can be empty.
            if (containsAll.size() > 0 || containsAgg.size() > 0) {
                genericAlleviatingDao.delete(containsAll);
                genericAggravatingDao.delete(containsAgg);
            }
        } catch (SQLException e) {
        }
    }

    /**
     * This is the first method to be run after DB is instantiated, if the DB does not exist. When called this builds
     * the DB with the defaults and inserts a system default user with the username: default_"milliseconds from epoch".
     *
     * @param sqLiteDatabase the connection
     * @param connSource     the connection source
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connSource) {
        // Runs once for a new file. It creates every table, then inserts the default user and the
        // default data that depend on it. The reminder block sits outside the try, so it runs even
        // when table creation or default data failed.
        try {
            Log.i(TAG, "Initializing local database");

            // create all tables
            for (int i = 0; i < tableArray.length; i++) {
                // tableArray lists entity tables before the join tables that reference them, so
                // each table exists before any table pointing at it is created. dropTable walks
                // the same array backwards.
                TableUtils.createTable(connSource, tableArray[i]);
            }

            // When this returns null the default user could not be stored. All default data is
            // then skipped, because each default entry belongs to that user.
            User defaultUser = createDefaultUser();

            // insert default data
            if (defaultUser != null) {
                // The static Util.defaultUser is assigned before populateDefaultData runs on the
                // new Util instance. The settings and lists that instance then holds are inserted
                // below.
                Util util = new Util();
                Util.defaultUser = defaultUser;
                util.populateDefaultData();

                Dao genericSettingsDao = getGenericDao(Settings.class);
                genericSettingsDao.create(util.defaultSettings);

                // Expanded fields and module access rows are inserted unconditionally through
                // createFromList. The six custom lists go through createFromListData, which skips
                // names already present.
                createFromList(util.defaultExpandedFields, getGenericDao(ExpandedFields.class));
                createFromList(util.moduleAccessList, getGenericDao(ModuleAccess.class));
                createFromListData(util.defaultLocations, getGenericDao(Location.class));
                createFromListData(util.defaultSymptoms, getGenericDao(Symptom.class));
                createFromListData(util.defaultCharacters, getGenericDao(Character.class));
                createFromListData(util.defaultEnvironments, getGenericDao(Environment.class));
                createFromListData(util.defaultAlleviatingFactors, getGenericDao(AlleviatingFactor.class));
                createFromListData(util.defaultAggravatingFactors, getGenericDao(AggravatingFactor.class));
            }
            Log.i(TAG, "Completed initializing local database");

        } catch (SQLException e) {
            Log.e(TAG, "Exception in DataBaseHelper.onCreate()" + e.getMessage(), e);
        }
        // The default reminder is set for 20:00 today in the device time zone. Only hour and
        // minute are set, so seconds and milliseconds keep the current values. Created at
        // 14:03:27.512, it fires at 20:00:27.512.
        Reminder reminder = new Reminder();
        Calendar calendarTime = Calendar.getInstance();
        calendarTime.set(Calendar.HOUR_OF_DAY, 20);//8PM
        calendarTime.set(Calendar.MINUTE, 0);
        reminder.reminderTime = calendarTime.getTimeInMillis();
        reminder.isActive = true;
        try {
            // Uses the base class getDao rather than getGenericDao, so this DAO is not stored in
            // daoMap. A failure is only printed, and scheduling below still runs with the unsaved
            // reminder.
            getDao(Reminder.class).createOrUpdate(reminder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        reminder.schedule(ManageMyPainHelper.getAppContext());
    }

    /**
     * This is used to insert default data from the processed list of default data. It inserts the default data into the
     * DB using the DAOs passed to the method.
     *
     * @param objList The list of default values to insert into the DB.
     * @param objDao  The DAO used to insert the objects
     */
    private void createFromList(List objList, Dao objDao) {
        // Each insert is independent. A failing item is logged and the loop goes on, so a partial
        // set of defaults can be left in the table.
        for (Object item : objList) {
            try {
                objDao.create(item);
            } catch (SQLException e) {
                Log.e(TAG, "Exception in DataBaseHelper.createFromList()" + e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts only the items whose name is not already in the table. The existing rows are read
     * once before the loop, so duplicates inside objList itself are all inserted. If that read
     * fails, the table is treated as empty and every item is inserted.
     */
    private void createFromListData(List objList, Dao objDao) {
        List<IBaseDataAware> existentObjs;
        try {
            existentObjs = objDao.queryForAll();
        } catch (SQLException e) {
            existentObjs = new ArrayList<IBaseDataAware>();
            Log.e(TAG, "Exception when queryForAll() called on " + objDao);
        }
        for (Object obj : objList) {
            IBaseDataAware object = (IBaseDataAware) obj;
            boolean exist = false;
            try {
                for (IBaseDataAware data : existentObjs) {
                    // The comparison is case-sensitive, so "Head" and "head" count as different
                    // entries. The loop does not stop at the first match, which does not change
                    // the result.
                    if (data.getName().equals(object.getName())) {
                        exist = true;
                    }
                }
                if (!exist) {
                    objDao.create(object);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Exception in DataBaseHelper.createFromList()" + e.getMessage(), e);
            }

        }
    }

    /**
     * The username is "default_" followed by the current epoch milliseconds, which keeps it
     * distinct from earlier default users. A failed insert returns null, and onCreate and
     * onUpgrade take that as no user.
     */
    private User createDefaultUser() {
        User defaultUser = new User();
        defaultUser.username = "default_" + (new Date().getTime());
        defaultUser.password = "password";

        try {
            Log.i(TAG, "Creating user " + defaultUser.username + " in local database");
            Dao<User, Integer> dao = getGenericDao(User.class);
            dao.create(defaultUser);
        } catch (SQLException e) {
            Log.e(TAG, "Exception in DataBaseHelper.createDefaultUser(): " + e.getMessage(), e);
            defaultUser = null;
        }

        return defaultUser;
    }

    /**
     * This is called to drop the existing tables.
     *
     * @param connSource the connection source
     * @throws SQLException if an error occurs during the querying process
     */
    public void dropTable(ConnectionSource connSource) throws SQLException {
        // Drops the tables in the reverse of creation order, so join tables go before the tables
        // they reference. ignoreErrors is true, so a missing table is not an error. Any other
        // exception ends the loop early and is only printed.
        try {
            for (int i = tableArray.length - 1; i >= 0; i--) {
                TableUtils.dropTable(connSource, tableArray[i], true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This is called to drop the tables holding the default lists (locations, symptoms, characters, factors and
     * environments).
     *
     * @param connSource the connection source
     * @throws SQLException if an error occurs during the querying process
     */
    public void dropInitialTables(ConnectionSource connSource) throws SQLException {
        // Drops only the six custom-list tables, walking backwards like dropTable. Their join
        // tables and the record tables are kept, so join rows may afterwards point at ids that no
        // longer exist.
        try {
            for (int i = tableArray.length - 1; i >= 0; i--) {
                if (tableArray[i] == Location.class || tableArray[i] == Symptom.class || tableArray[i] == Character.class
                        || tableArray[i] == AlleviatingFactor.class || tableArray[i] == AggravatingFactor.class
                        || tableArray[i] == Environment.class) {
                    TableUtils.dropTable(connSource, tableArray[i], true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upgrades the database, mostly by running Alter table sql when the stored fields have changed.
     *
     * @param sqLiteDatabase  the connection
     * @param connectionSource the connection source
     * @param oldVer          database version prior to the new one
     * @param newVer          current database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {

        // The same message is logged under a second tag as well as TAG.
        Log.i("ExIm", "Upgrading database from v" + oldVer + " to v" + newVer);
        Log.v(TAG, "Upgrading database from v" + oldVer + " to v" + newVer);

        // Files older than version 28 are copied to external storage first. The name is the date
        // in yyyy-MM-dd, then "-ManageMyPainBackup-", the time as HH_mm_ss and "-UPDATE.db". At
        // 09:05:07 the time part is 09_05_07. The source path is built from DATABASE_NAME, not
        // from pathToDb.
        if (oldVer < 28) {
            // back up the database file before upgrading
            try {
                Calendar date = Calendar.getInstance();
                // The shared app helper is marked as doing an export before the copy.
                ManageMyPainHelper.getInstance().eximType = "Export";
                SimpleDateFormat pref_format = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat suff_format = new SimpleDateFormat("HH_mm_ss");
                String exported_file_name = pref_format.format(date.getTime()) + "-ManageMyPainBackup-"
                        + suff_format.format(date.getTime())
                        + "-UPDATE.db";
                String fromSdCard = android.os.Environment.getDataDirectory()
                        + "/data/"
                        + ManageMyPainHelper.getInstance().getPackageName()
                        + "/databases/" + DATABASE_NAME;
                String toSdCard = android.os.Environment.getExternalStorageDirectory()
                        + ManageMyPainHelper.getInstance().getString(R.string.backup_location);
                File dbFile = new File(fromSdCard);
                File exportDir = new File(toSdCard, "");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                File file = new File(exportDir, exported_file_name);
                if (file != null) {
                    // A backup with the same name, made within the same second, is deleted so the
                    // copy writes a fresh file.
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // Any failure, including a missing source file or unwritable storage, is logged
                // and the upgrade continues without a backup.
                Util.copyFile(dbFile, file);
            } catch (Exception e) {
                Log.e("ManageMyPainHelper", e.getMessage(), e);
            }
        }
        // Installs older than version 10 run this block first, then the steps below for versions 12
        // through 28, the custom-list stamp and the sync broadcast.
        if (oldVer < 10) {
            // User upgrades
            checkLastUpdateCustomLists();
            try {
                // Adds the sync columns to the legacy record table and stamps every existing row
                // with this device's id. The id is concatenated into the SQL as a number. The
                // first failing statement skips the rest of this try, the user columns included.
                Dao genericRecordDao = getGenericDao(Record.class);
                genericRecordDao.executeRaw("ALTER TABLE `record` ADD COLUMN deletedFlag BOOLEAN DEFAULT 0;");
                genericRecordDao.executeRaw("ALTER TABLE `record` ADD COLUMN deviceId LONG;");
                genericRecordDao.executeRaw("ALTER TABLE `record` ADD COLUMN idOnServer INT;");
                long deviceid = ManageMyPainHelper.getInstance().getDeviceIdLong();
                genericRecordDao.updateRaw("UPDATE `record` SET deviceId = " + deviceid + ";");

                Dao genericUserDao = getGenericDao(User.class);
                genericUserDao.executeRaw("ALTER TABLE `user` ADD COLUMN email TEXT;");
                genericUserDao.executeRaw("ALTER TABLE `user` ADD COLUMN token TEXT;");
            } catch (SQLException e) {
                Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
            }

            try {
                // create new user
                TableUtils.dropTable(getConnectionSource(), User.class, true);
                TableUtils.createTable(getConnectionSource(), User.class);
                // insert default data
                User defaultUser = createDefaultUser();
                Util util = new Util();
                Util.defaultUser = defaultUser;
                util.populateDefaultData();
            } catch (SQLException e) {
                Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
            }

            times: try {
                // The label lets the empty-table case leave only this try while the later upgrade
                // steps still run.
                Dao genericRecordDao = getGenericDao(Record.class);
                List<Record> records = genericRecordDao.queryForAll();
                if (records.size() == 0) {
                    // With an empty record table there are no times to fix; the steps below
                    // still run.
                    break times;
                }
                // Only the first record's recordDate is used. Setting its UTC hour to 0 leaves
                // minutes and seconds, so delta is a whole number of hours. A first record at
                // 05:30:00 UTC gives 00:30:00 and delta = 18,000,000 ms.
                Record rec = records.get(0);
                Date time = rec.recordDate;
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(time.getTime());

                long prev = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                long delta = prev - cal.getTimeInMillis();

                // One statement shifts every row by the same delta: recordTime becomes recordDate
                // + recordTime − delta. With delta 18,000,000, every row's sum moves back five
                // hours.
                genericRecordDao.executeRaw("UPDATE `record` set recordTime=recordDate+recordTime-(" + delta + ")");
                // dates are stored in UTC time
            } catch (SQLException e) {
                Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
            }
        }
        {
            // Records with a null or zero recordTime get their createDate, cut to whole seconds,
            // as recordTime, and an updateDate of now. Rows that already have a time are skipped
            // by the continue.
            if (oldVer < 12) {
                try {
                    Dao genericRecordDao = getGenericDao(Record.class);
                    List<Record> records = genericRecordDao.queryForAll();
                    for (Record record : records) {
                        if (record.recordTime != null && record.recordTime.getTime() != 0) {
                            continue;
                        }
                        record.updateDate = Calendar.getInstance().getTimeInMillis();
                        // Integer division drops the milliseconds: 1,234,567 ms becomes 1,234 ×
                        // 1000 = 1,234,000 ms.
                        record.setRecordTime(new Date(record.getCreateDate().getTime() / 1000 * 1000));
                        genericRecordDao.update(record);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
                }
            }
            // Durations are rewritten only for rows that have both a server id and a device id and
            // a lengthOfPainValue below 601. The value is converted by Util.convertDuration, and a
            // null unit is then set to "Seconds".
            if (oldVer < 13) {
                // fix durations
                try {
                    final Dao genericRecordDao = getGenericDao(Record.class);
                    final List<Record> records = genericRecordDao.queryForAll();
                    Log.i(TAG, "Fixing corrupt durations...");
                    // All updates run in one transaction, so an exception from any record rolls
                    // back every conversion. The outer catch logs it.
                    TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (Record record : records) {
                                if (record.idOnServer > 0 && record.deviceId > 0 && record.lengthOfPainValue < 601) {
                                    int convertedDuration = Util.convertDuration(record.lengthOfPainValue, record.lengthOfPainUnit);
                                    Log.i(TAG, "Converting duration from " + record.lengthOfPainValue + " " + record.lengthOfPainUnit + " to " + convertedDuration);
                                    record.lengthOfPainValue = convertedDuration;
                                    if (record.lengthOfPainUnit == null) {
                                        record.lengthOfPainUnit = "Seconds";
                                    }
                                    genericRecordDao.update(record);
                                }
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
                }
            }

            // Splits the single factor table into alleviating and aggravating tables and rebuilds
            // the join rows. The old id is copied, so existing references keep pointing at the
            // same number. Both source lists are read before the transaction begins.
            if (oldVer < 14) {
                // factor refactoring.

                try {
                    TableUtils.createTable(getConnectionSource(), AlleviatingFactor.class);
                    TableUtils.createTable(getConnectionSource(), AggravatingFactor.class);
                    TableUtils.createTable(getConnectionSource(), AlleviatingFactorHasRecord.class);
                    TableUtils.createTable(getConnectionSource(), AggravatingFactorHasRecord.class);

                    Dao factors = getGenericDao(Factor.class);
                    Dao factorHasRecord = getGenericDao(FactorHasRecord.class);
                    final Dao allevFactor = getGenericDao(AlleviatingFactor.class);
                    final Dao aggraFactor = getGenericDao(AggravatingFactor.class);
                    final Dao allevFactorHasRecord = getGenericDao(AlleviatingFactorHasRecord.class);
                    final Dao aggraFactorHasRecord = getGenericDao(AggravatingFactorHasRecord.class);
                    final List<Factor> factorsList = factors.queryForAll();
                    final List<FactorHasRecord> factorHasRecordList = factorHasRecord.queryForAll();
                    TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                // factorMap lets the second loop find each join row's factor, and
                                // its type, by id. A join row whose factor id is not in the old
                                // factor table is dropped.
                                HashMap<Integer, Factor> factorMap = new HashMap<Integer, Factor>();
                                for (Factor factor : factorsList) {
                                    factorMap.put(factor.id, factor);
                                    // A factor with a null type is alleviating, as in the
                                    // mapping loop below.
                                    if (factor.type == null || factor.type.equals("Alleviating")) {
                                        AlleviatingFactor fac = new AlleviatingFactor();
                                        fac.id = factor.id;
                                        fac.name = factor.name;
                                        fac.createDate = factor.createDate;
                                        fac.imageUrl = factor.imageUrl;
                                        fac.isEffective = true;
                                        fac.show = factor.show;
                                        fac.systemDefault = factor.systemDefault;
                                        fac.user = factor.user;
                                        allevFactor.create(fac);
                                    } else {
                                        AggravatingFactor fac = new AggravatingFactor();
                                        fac.id = factor.id;
                                        fac.name = factor.name;
                                        fac.createDate = factor.createDate;
                                        fac.imageUrl = factor.imageUrl;
                                        fac.show = factor.show;
                                        fac.systemDefault = factor.systemDefault;
                                        fac.user = factor.user;
                                        aggraFactor.create(fac);
                                    }
                                }
                                for (FactorHasRecord hasrecord : factorHasRecordList) {
                                    Factor fact = factorMap.get(hasrecord.factor.id);
                                    if (fact != null) {
                                        // As in the loop above, a null type is treated as
                                        // alleviating.
                                        if (fact.type == null || fact.type.equals("Alleviating")) {
                                            // A new factor object carrying only the copied fields
                                            // stands in for the foreign reference. The join row
                                            // stores the factor's id, so the id copied from the
                                            // old factor is what links the two.
                                            AlleviatingFactor fac = new AlleviatingFactor();
                                            fac.id = fact.id;
                                            fac.name = fact.name;
                                            fac.createDate = fact.createDate;
                                            fac.imageUrl = fact.imageUrl;
                                            fac.isEffective = true;
                                            fac.show = fact.show;
                                            fac.systemDefault = fact.systemDefault;
                                            fac.user = fact.user;

                                            AlleviatingFactorHasRecord allev = new AlleviatingFactorHasRecord();
                                            allev.factor = fac;
                                            allev.record = hasrecord.record;
                                            allev.isEffective = true;
                                            allevFactorHasRecord.create(allev);
                                        } else {
                                            AggravatingFactor fac = new AggravatingFactor();
                                            fac.id = fact.id;
                                            fac.name = fact.name;
                                            fac.createDate = fact.createDate;
                                            fac.imageUrl = fact.imageUrl;
                                            fac.show = fact.show;
                                            fac.systemDefault = fact.systemDefault;
                                            fac.user = fact.user;

                                            AggravatingFactorHasRecord aggrav = new AggravatingFactorHasRecord();
                                            aggrav.factor = fac;
                                            aggrav.record = hasrecord.record;
                                            aggraFactorHasRecord.create(aggrav);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // This catch sits inside the callable, so call returns normally
                                // and the transaction commits whatever rows were created before
                                // the exception.
                                Log.e(TAG, "Exception throught onUpgrade version 14: " + e.getMessage());
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
                } catch (SQLException e) {
                    Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
                }
            }

            // Copies each legacy record row into the painrecord table under the same id, then adds
            // indexes on record_id to the six join tables. The two parts have separate try blocks,
            // so a failed move still lets the indexes be built.
            if (oldVer < 17) {
                // move records from the old record table to the painrecord table
                move: try {
                    // Coming from version 16, the painrecord table may already exist. If it does,
                    // the move is skipped and the later steps run.
                    if (oldVer == 16) {
                        // From version 16, sqlite_master is checked for a painrecord table. A
                        // count of "1" means it exists, and the move is skipped entirely.
                        GenericRawResults<String[]> rawResults = getGenericDao(Record.class).queryRaw("select count(*) from sqlite_master where type='table' and name='painrecord';");
                        String[] result = rawResults.getFirstResult();
                        if (result.length > 0 && result[0].equals("1")) {
                            break move;
                        }
                        Log.i(TAG, "Creating painrecord table...");
                        TableUtils.createTableIfNotExists(getConnectionSource(), PainRecord.class);
                        Log.i(TAG, "PainRecord table created");
                    } else {
                        Log.i(TAG, "Creating painrecord table...");
                        TableUtils.createTable(getConnectionSource(), PainRecord.class);
                        Log.i(TAG, "PainRecord table created");
                    }
                    final Dao recordDao = getGenericDao(PainRecord.class);
                    Dao oldRecordDao = getGenericDao(Record.class);
                    final List<Record> records = oldRecordDao.queryForAll();
                    if (records == null || records.size() == 0) {
                        Log.i(TAG, "RecordList empty, skip upgrading");
                    } else {
                        Log.i(TAG, "Migrating records from old table to new table...");
                        TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (Record record : records) {
                                    // The record is copied field by field, keeping id, server id
                                    // and device id. Dates are converted with getTime to the
                                    // millisecond form PainRecord stores. A type of "Record"
                                    // becomes "PainRecord", and other types are copied as they
                                    // are.
                                    PainRecord newRecord = new PainRecord();
                                    newRecord.id = record.id;
                                    newRecord.setCreateDate(record.getCreateDate().getTime());
                                    newRecord.setUpdateDate(record.getUpdateDate().getTime());
                                    newRecord.idOnServer = record.idOnServer;
                                    newRecord.deletedFlag = record.deletedFlag;
                                    newRecord.deviceId = record.deviceId;
                                    newRecord.error = record.error;
                                    newRecord.isUpdate = record.isUpdate;
                                    newRecord.lengthOfPainType = record.lengthOfPainType;
                                    newRecord.lengthOfPainUnit = record.lengthOfPainUnit;
                                    newRecord.lengthOfPainValue = record.lengthOfPainValue;
                                    newRecord.note = record.note;
                                    newRecord.recordDate = record.recordDate;
                                    newRecord.recordTime = record.recordTime;
                                    newRecord.searchCriteria = record.searchCriteria;
                                    newRecord.severity = record.severity;
                                    newRecord.type = record.type;
                                    if (newRecord.type != null && newRecord.type.equals("Record")) {
                                        newRecord.type = "PainRecord";
                                    }
                                    newRecord.user = record.user;
                                    // Deleting by the same id first means a row already holding
                                    // that id is replaced instead of causing a duplicate-key
                                    // failure.
                                    recordDao.delete(newRecord);
                                    recordDao.create(newRecord);
                                }
                                return null;
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
                }
                try {
                    // IF NOT EXISTS makes each statement harmless when the index is already there.
                    // The first failure skips the remaining indexes, and the error is dropped.
                    Dao dao = getDao(AggravatingFactorHasRecord.class);
                    dao.executeRaw("CREATE INDEX IF NOT EXISTS `aggravatingfactorhasrecord_record_idx` ON `aggravatingfactorhasrecord` ( `record_id` );");
                    dao = getDao(AlleviatingFactorHasRecord.class);
                    dao.executeRaw("CREATE INDEX IF NOT EXISTS `alleviatingfactorhasrecord_record_idx` ON `alleviatingfactorhasrecord` ( `record_id` );");
                    dao = getDao(CharacterHasRecord.class);
                    dao.executeRaw("CREATE INDEX IF NOT EXISTS `characterhasrecord_record_idx` ON `characterhasrecord` ( `record_id` );");
                    dao = getDao(EnvironmentHasRecord.class);
                    dao.executeRaw("CREATE INDEX IF NOT EXISTS `environmenthasrecord_record_idx` ON `environmenthasrecord` ( `record_id` );");
                    dao = getDao(LocationHasRecord.class);
                    dao.executeRaw("CREATE INDEX IF NOT EXISTS `locationhasrecord_record_idx` ON `locationhasrecord` ( `record_id` );");
                    dao = getDao(SymptomHasRecord.class);
                    dao.executeRaw("CREATE INDEX IF NOT EXISTS `symptomhasrecord_record_idx` ON `symptomhasrecord` ( `record_id` );");
                } catch (SQLException e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what to do with it
                }
            }

            if (oldVer < 19) {
                try {
                    // Each ALTER in a block shares one try, so when one fails, for example because
                    // the column already exists, the statements after it in that block are
                    // skipped.
                    Dao alevdao = getGenericDao(AlleviatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactor` ADD COLUMN isMedication BOOLEAN;");
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactor` ADD COLUMN medicationDose TEXT;");
                    Dao aggravdao = getGenericDao(AggravatingFactor.class);
                    aggravdao.executeRaw("ALTER TABLE `aggravatingfactor` ADD COLUMN isMedication BOOLEAN;");
                    aggravdao.executeRaw("ALTER TABLE `aggravatingfactor` ADD COLUMN medicationDose TEXT;");
                } catch (SQLException e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what it
                }
            }
            if (oldVer < 20) {
                try {
                    // executeRaw runs against the whole database, so one DAO can alter tables
                    // other than its own class's table, as it does here for the join tables.
                    Dao alevdao = getGenericDao(AlleviatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactor` ADD COLUMN medicationUnits INTEGER;");
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactorhasrecord` ADD COLUMN medicationDose TEXT;");
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactorhasrecord` ADD COLUMN medicationName TEXT;");
                    alevdao = getGenericDao(AggravatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `aggravatingfactor` ADD COLUMN medicationUnits BOOLEAN;");
                    alevdao.executeRaw("ALTER TABLE `aggravatingfactorhasrecord` ADD COLUMN medicationDose TEXT;");
                    alevdao.executeRaw("ALTER TABLE `aggravatingfactorhasrecord` ADD COLUMN medicationName TEXT;");
                } catch (SQLException e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what it
                }
            }
            if (oldVer < 23) {
                try {
                    Dao alevdao = getGenericDao(AlleviatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactor` ADD COLUMN medicationDoseValue TEXT;");
                    alevdao = getGenericDao(AggravatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `aggravatingfactor` ADD COLUMN medicationDoseValue TEXT;");
                } catch (SQLException e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what it
                }
            }
            if (oldVer < 24) {
                try {
                    Dao alevdao = getGenericDao(AlleviatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactor` ADD COLUMN isCurrent BOOLEAN;");
                    alevdao = getGenericDao(AggravatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `aggravatingfactor` ADD COLUMN isCurrent BOOLEAN;");
                } catch (SQLException e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what it
                }
            }
            // Adds a nullable endDate column to both factor tables. Rows that exist already have
            // no end date until addMedication sets one.
            if (oldVer < 25) {
                try {
                    Dao alevdao = getGenericDao(AlleviatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `alleviatingfactor` ADD COLUMN endDate BLOB;");
                    alevdao = getGenericDao(AggravatingFactor.class);
                    alevdao.executeRaw("ALTER TABLE `aggravatingfactor` ADD COLUMN endDate BLOB;");
                } catch (SQLException e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what it
                }
            }

            // This block runs only when upgrading from exactly version 17, after the columns above,
            // because getRecord and createRecord read and write the factor tables as mapped now.
            if (oldVer < 18 && oldVer == 17) {
                // fix record ids and records lost during the migration to version 17
                fixIds: try {
                    // Repairs the painrecord table when the legacy table's ids are not contiguous.
                    // It reads the ids and row count of the old table, then matches rows by
                    // creation time.
                    final Dao<PainRecord, Integer> recordDao = getGenericDao(PainRecord.class);
                    Dao oldRecordDao = getGenericDao(Record.class);
                    GenericRawResults<String[]> res = oldRecordDao.queryRaw("select max(id),count(*) from record;");
                    String[] row = res.getFirstResult();
                    // When max(id) equals count(*), for example 40 and 40, the repair is skipped.
                    // The later steps still run.
                    if (row.length < 2 || row[0].equals(row[1])) {
                        break fixIds;
                    }
                    // Both lists are read before the transaction, so the loops below see the
                    // tables as they were before any delete or renumbering.
                    final List<Record> records = oldRecordDao.queryForAll();
                    final List<PainRecord> newRecords = recordDao.queryForAll();
                    Log.i(TAG, "Fixing record IDs that occured during migration to ver 17...");
                    TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Each new row is matched to the legacy row with the same createDate
                            // in milliseconds. A match with a different id adds newId → oldId to
                            // fromTo. A row with no match is rebuilt in full by getRecord, set to
                            // id 0, and deleted so createRecord can store it again. maxId is the
                            // highest id seen.
                            List<PainRecord> notfoundRecords = new ArrayList<PainRecord>();
                            HashMap<Integer, Integer> fromTo = new HashMap<Integer, Integer>();
                            int maxId = 0;
                            for (int i = 0; i < newRecords.size(); i++) {
                                if (newRecords.get(i).id > maxId) {
                                    maxId = newRecords.get(i).id;
                                }
                                boolean found = false;
                                for (int j = 0; j < records.size(); j++) {
                                    long createDate = records.get(j).getCreateDate().getTime();
                                    if (newRecords.get(i).createDate == createDate) {
                                        if (newRecords.get(i).id != records.get(j).id) {
                                            fromTo.put(newRecords.get(i).id, records.get(j).id);
                                        }
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // recreate records missing from the old table later with a new id
                                    PainRecord record = getRecord(newRecords.get(i).id);
                                    notfoundRecords.add(record);
                                    record.id = 0;
                                    record.updateDate = Calendar.getInstance().getTimeInMillis();
                                    recordDao.deleteById(newRecords.get(i).id);
                                }
                            }
                            // Walks from maxId down to 0 and rewrites each id that has an entry in
                            // fromTo with one UPDATE. The join rows still hold the old numbers.
                            for (int i = maxId; i >= 0; i--) {
                                if (fromTo.containsKey(i)) {
                                    recordDao.updateRaw("update painrecord set id = " + String.valueOf(fromTo.get(i)) + " where id = " + i);
                                }
                            }
                            for (int i = 0; i < notfoundRecords.size(); i++) {
                                // createRecord stamps the current time as createDate and also
                                // inserts the record into the cached record list when one is loaded.
                                createRecord(notfoundRecords.get(i));
                            }
                            return null;
                        }
                    });


                } catch (Exception e) {
                    Log.e(TAG, "Exception in DataBaseHelper.onUpgrade()" + e.getMessage(), e);
                }
            }

            // Cuts each stored dose to its first space-separated word, so "200 mg" becomes "200"
            // and "200" stays as it is. The update is keyed by record_id and factor_id through raw
            // SQL. Any failure stops the step, and the rows already updated stay changed.
            if (oldVer < 26) {
                // keep only the first word of stored medication doses
                try {
                    Dao<AlleviatingFactorHasRecord, Integer> alevdao = getGenericDao(AlleviatingFactorHasRecord.class);
                    List<AlleviatingFactorHasRecord> allev = alevdao.queryForAll();
                    for (int index = 0; index < allev.size(); index++) {
                        if (allev.get(index).medicationDose != null && allev.get(index).medicationDose.split(" ").length >= 2) {
                            allev.get(index).medicationDose = allev.get(index).medicationDose.split(" ")[0];
                            alevdao.updateRaw("update alleviatingfactorhasrecord set medicationDose = ? where record_id = ? and factor_id = ?",
                                    allev.get(index).medicationDose, String.valueOf(allev.get(index).record.id), String.valueOf(allev.get(index).factor.id));
                        }
                    }
                    Dao<AggravatingFactorHasRecord, Integer> aggravdao = getGenericDao(AggravatingFactorHasRecord.class);
                    List<AggravatingFactorHasRecord> aggrav = aggravdao.queryForAll();
                    for (int index = 0; index < aggrav.size(); index++) {
                        if (aggrav.get(index).medicationDose != null && aggrav.get(index).medicationDose.split(" ").length >= 2) {
                            aggrav.get(index).medicationDose = aggrav.get(index).medicationDose.split(" ")[0];
                            aggravdao.updateRaw("update aggravatingfactorhasrecord set medicationDose = ? where record_id = ? and factor_id = ?",
                                    aggrav.get(index).medicationDose, String.valueOf(aggrav.get(index).record.id), String.valueOf(aggrav.get(index).factor.id));
                        }
                    }
                } catch (Exception e) {
                    //if it fails - something is wrong but it's a soft error - we cant think what it
                }
            }
            // Gives a new updateDate to every record linked to a factor whose name contains a
            // colon ("%:%"). getUnsyncedRecord selects rows with updateDate at or after its
            // timestamp, so these records are picked up again. The two statements read the clock
            // separately.
            if (oldVer < 27) {
                // mark records that use a factor/medication name containing a colon as updated
                try {
                    Dao dao = getGenericDao(PainRecord.class);
                    dao.executeRaw("update painrecord set updateDate = " + System.currentTimeMillis() + " where id in (select record_id from alleviatingfactorhasrecord where factor_id in (select id from alleviatingfactor where name like \"%:%\"))");
                    dao.executeRaw("update painrecord set updateDate = " + System.currentTimeMillis() + " where id in (select record_id from aggravatingfactorhasrecord where factor_id in (select id from aggravatingfactor where name like \"%:%\"))");
                } catch (Exception e) {
                    //if it fails - something is wrong but it's a soft error - we canithink what it
                }
            }

            if (oldVer < 28)
            {
                try {
                    // Creating the reminder table can fail when it already exists, and that
                    // exception is ignored.
                    TableUtils.createTable(connectionSource, Reminder.class);
                } catch (Exception e) {}

                // Same default as onCreate: an active reminder at 20:00 today, keeping the current
                // seconds and milliseconds, stored and then scheduled.
                Reminder reminder = new Reminder();
                Calendar calendarTime = Calendar.getInstance();
                calendarTime.set(Calendar.HOUR_OF_DAY, 20);//8PM
                calendarTime.set(Calendar.MINUTE, 0);
                reminder.reminderTime = calendarTime.getTimeInMillis();
                reminder.isActive = true;
                try {
                    getDao(Reminder.class).createOrUpdate(reminder);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                reminder.schedule(ManageMyPainHelper.getAppContext());
            }
            try {
                // Runs for every upgrade path. It stamps the custom-list time and broadcasts the
                // intent whose action is taken from a string resource. Any failure here is
                // swallowed.
                checkLastUpdateCustomLists();
                // Asks the sync side to run after an upgrade.
                if(context != null) {
                    Intent intent = new Intent(context.getString(R.string.force_sync_launch));
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * A generic method for getting the connection and DAO for the given class.
     *
     * @param type the OrmLite class
     * @return Dao<?, Integer> the DAO
     * @throws SQLException Exception thrown on DB/SQL errors
     */
    public Dao getGenericDao(Class type)
            throws SQLException {
        // The second-level map for this path is created on first use. The method is not
        // synchronized, while the cache is shared by every helper.
        if (!daoMap.containsKey(pathToDb)) {
            daoMap.put(pathToDb, new HashMap<String, Dao>());
        }

        Dao result;
        // DAOs are keyed by the fully qualified class name, so each class gets one DAO per path
        // until clearDaoMap empties that path's entries.
        if (daoMap.get(pathToDb).containsKey(type.getName())) {
            result = daoMap.get(pathToDb).get(type.getName());
        } else {
            result = DaoManager.createDao(getConnectionSource(), type);
            daoMap.get(pathToDb).put(type.getName(), result);
        }
        return result;
    }

    /**
     * Gets a full list of the object from the Database as stored in the given class.
     *
     * @param objectClass the class used to get the object type.
     * @return List<?> The object list.
     * @throws SQLException
     */
    public List getObjectList(Class objectClass) throws SQLException {
        // Rows come sorted by name in ascending order. If building or running that query throws,
        // for example because the class has no name column, all rows are returned in the order
        // queryForAll gives them. Callers that take get(0) of the user list rely on this order.
        List objectList;
        Dao objectDao = getGenericDao(objectClass);
        QueryBuilder qb = objectDao.queryBuilder();
        try {
            qb.orderBy("name", true);
            objectList = objectDao.query(qb.prepare());
        } catch (Exception ex) {
            objectList = getGenericDao(objectClass).queryForAll();
        }
        return objectList;
    }

    /**
     * Updates currently existing record using the record passed to the method as a parameter. This
     * saves all related entities for the record.
     *
     * @param record the record to update
     *               Constraint: The record needs to be an existing record in the DB.
     * @return true if the record updates successfully, false otherwise
     */
    public synchronized boolean updateRecord(PainRecord record) {
        // The row is updated first, then the filter values for a "Filter" record, then the old
        // join rows are deleted, the cached list entry is replaced, and the new join rows are
        // inserted. None of this runs in a transaction, so an early false return leaves the row
        // updated with its old join rows.
        try {
            Log.i(TAG, "Updating " + record.type + " " + record.id + " in local database with server ID of " + record.idOnServer);

            // insert / update record

            Dao recordDao = getGenericDao(PainRecord.class);

            Log.v(TAG, record.type + " has been updated with a timestamp of: " + record.getUpdateDate());
            recordDao.update(record);
            // insert / update filter operator value
            if (record.type.equalsIgnoreCase("Filter")) {
                if (!saveFilterValues(record)) {
                    return false;
                }
            }
            deleteMappingRecords(record);

            // The cached entry with the same id is replaced by the passed object, so the list
            // shows the update without a reload. Only the first entry with that id is replaced.
            if (record.type.equals("PainRecord") && ManageMyPainHelper.getInstance().getRecordList() != null) {
                // update Records in Cache
                List<PainRecord> recordList = ManageMyPainHelper.getInstance().getRecordList();
                for (int i = 0; i < recordList.size(); i++) {
                    if (recordList.get(i).id == record.id) {
                        ManageMyPainHelper.getInstance().getRecordList().set(i, record);
                        break;
                    }
                }
            }
            return saveMappingRecords(record);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes the record's rows, by record_id, from all six join tables. The first exception ends
     * the method and is only printed, so the tables after the failing one keep their rows.
     */
    public synchronized void deleteMappingRecords(PainRecord record) {
        try {
            Dao mappingDao = getGenericDao(LocationHasRecord.class);
            if (mappingDao != null) {
                DeleteBuilder deleteStmt = mappingDao.deleteBuilder();
                Where whereClause = deleteStmt.where();
                whereClause.eq("record_id", record.id);
                mappingDao.delete(deleteStmt.prepare());
            }

            mappingDao = getGenericDao(CharacterHasRecord.class);
            if (mappingDao != null) {
                DeleteBuilder deleteStmt = mappingDao.deleteBuilder();
                Where whereClause = deleteStmt.where();
                whereClause.eq("record_id", record.id);
                mappingDao.delete(deleteStmt.prepare());
            }

            mappingDao = getGenericDao(SymptomHasRecord.class);
            if (mappingDao != null) {
                DeleteBuilder deleteStmt = mappingDao.deleteBuilder();
                Where whereClause = deleteStmt.where();
                whereClause.eq("record_id", record.id);
                mappingDao.delete(deleteStmt.prepare());
            }

            mappingDao = getGenericDao(EnvironmentHasRecord.class);
            if (mappingDao != null) {
                DeleteBuilder deleteStmt = mappingDao.deleteBuilder();
                Where whereClause = deleteStmt.where();
                whereClause.eq("record_id", record.id);
                mappingDao.delete(deleteStmt.prepare());
            }

            mappingDao = getGenericDao(AlleviatingFactorHasRecord.class);
            if (mappingDao != null) {
                DeleteBuilder deleteStmt = mappingDao.deleteBuilder();
                Where whereClause = deleteStmt.where();
                whereClause.eq("record_id", record.id);
                mappingDao.delete(deleteStmt.prepare());
            }

            mappingDao = getGenericDao(AggravatingFactorHasRecord.class);
            if (mappingDao != null) {
                DeleteBuilder deleteStmt = mappingDao.deleteBuilder();
                Where whereClause = deleteStmt.where();
                whereClause.eq("record_id", record.id);
                mappingDao.delete(deleteStmt.prepare());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Save all the mapping entries for Record
     *
     * @param record the record object
     */
    private synchronized boolean saveMappingRecords(final PainRecord record) {
        // Inserts one join row per value in the record's six Hashtables, in the order location,
        // character, environment, alleviating, aggravating, symptom. It only inserts, so callers
        // must delete a record's old rows first, as updateRecord and saveOverlayRecord do. The
        // first SQLException returns false, and the rows inserted before it stay.
        try {
            // insert / update location
            Iterator<Location> iterator_loc = record.locationList.values().iterator();
            while (iterator_loc.hasNext()) {
                Location location = iterator_loc.next();

                LocationHasRecord locRec = new LocationHasRecord();
                locRec.record = record;
                locRec.location = location;
                getGenericDao(LocationHasRecord.class).create(locRec);
            }

            // insert / update character
            Iterator<Character> iterator_chr = record.characterList.values().iterator();
            while (iterator_chr.hasNext()) {
                Character character = iterator_chr.next();

                CharacterHasRecord chaRec = new CharacterHasRecord();
                chaRec.record = record;
                chaRec.character = character;
                getGenericDao(CharacterHasRecord.class).create(chaRec);
            }


            // insert / update Environment
            Iterator<Environment> iterator_env = record.environmentList.values().iterator();
            while (iterator_env.hasNext()) {
                Environment environment = iterator_env.next();

                EnvironmentHasRecord envRec = new EnvironmentHasRecord();
                envRec.record = record;
                envRec.environment = environment;
                getGenericDao(EnvironmentHasRecord.class).create(envRec);
            }

            // insert / update Alleviating Factor
            Iterator<AlleviatingFactor> iterator_allv_fac = record.alleviatingFactorList.values().iterator();
            while (iterator_allv_fac.hasNext()) {
                AlleviatingFactor factor = iterator_allv_fac.next();

                AlleviatingFactorHasRecord facRec = new AlleviatingFactorHasRecord();
                facRec.record = record;
                facRec.factor = factor;
                // Per-record details are copied from the factor object into the join row. For
                // alleviating factors these are effectiveness, mode, name and dose, so the row
                // keeps the name as it was when saved. For aggravating factors only the dose is
                // copied.
                facRec.isEffective = factor.isEffective;
                facRec.mode = factor.mode;
                facRec.medicationName = factor.name;
                facRec.medicationDose = factor.medicationDoseValue;
                getGenericDao(AlleviatingFactorHasRecord.class).create(facRec);
            }

            // insert / update Aggravating Factor
            Iterator<AggravatingFactor> iterator_aggrv_fac = record.aggravatingFactorList.values().iterator();
            while (iterator_aggrv_fac.hasNext()) {
                AggravatingFactor factor = iterator_aggrv_fac.next();

                AggravatingFactorHasRecord facRec = new AggravatingFactorHasRecord();
                facRec.record = record;
                facRec.factor = factor;
                facRec.medicationDose = factor.medicationDoseValue;
                getGenericDao(AggravatingFactorHasRecord.class).create(facRec);
            }

            // insert / update Symptom
            Iterator<Symptom> iterator_sym = record.symptomList.values().iterator();
            while (iterator_sym.hasNext()) {
                Symptom symptom = iterator_sym.next();

                SymptomHasRecord symRec = new SymptomHasRecord();
                symRec.record = record;
                symRec.symptom = symptom;
                getGenericDao(SymptomHasRecord.class).create(symRec);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;

        }
        return true;
    }

    /**
     * Replaces the record's filter values with those in its searchCriteria. All stored values for
     * the record id are deleted, then each value is linked to the record and its user and
     * inserted. A failure returns false, possibly after the delete has already run.
     */
    private synchronized boolean saveFilterValues(final PainRecord record) {
        try {
            Log.i(TAG, "Saving Filter");
            Dao<FilterOperatorValues, Integer> dao = getGenericDao(FilterOperatorValues.class);
            DeleteBuilder deleteStmt = dao.deleteBuilder();
            Where whereClause = deleteStmt.where();
            whereClause.eq("record_id", record.id);
            dao.delete(deleteStmt.prepare());
            Iterator<FilterOperatorValues> iterator_operator = record.searchCriteria.filterOperatorValues.iterator();
            while (iterator_operator.hasNext()) {
                FilterOperatorValues val = iterator_operator.next();
                val.record = record;
                val.user = record.user;
                dao.create(val);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates a new Record and saves all the related entities for the given record in the DB using the current timestamp as
     * the date to create the record for.
     *
     * @param record the record to save
     * @return true if the record saves successfully, false otherwise
     * Constraint: There must already be a user in the local DB
     */
    public synchronized boolean createRecord(PainRecord record) {
        // Stamps the record with the current time as both creation and update time.
        return createRecord(record, new Date().getTime());
    }

    /**
     * Make transational commits
     */
    public synchronized boolean fastCommitRecords(final List<PainRecord> records) {
        try {
            // All records share one transaction. An exception inside the loop is logged and rolls
            // the whole batch back, and false is returned.
            return TransactionManager.callInTransaction(getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            // The first user by getObjectList order owns every record in the
                            // batch. Returning false for an empty user list ends the transaction
                            // without an exception, having written nothing.
                            Dao<PainRecord, Integer> recordDao = getGenericDao(PainRecord.class);
                            List<User> usersList = getObjectList(User.class);
                            if (usersList.isEmpty()) {
                                Log.e(TAG, "users list is empty when creating record");
                                return false;
                            }

                            try {
                                for (int i = 0; i < records.size(); i++) {
                                    PainRecord record = records.get(i);
                                    record.user = usersList.get(0);
                                    // Unlike createRecord, this path sets no dates and saves no
                                    // filter values. It also leaves the cached record list and
                                    // totalResultCount unchanged.
                                    int id = recordDao.create(record);
                                    Log.i(TAG, "Creating PainRecord id " + id + " in local database");
                                    if (!saveMappingRecords(record)) {
                                        throw new SQLException("mapping rows of record " + record.id + " not saved");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception in DataBaseHelper.fastCommitRecords(): " + e.getMessage(), e);
                                throw e;
                            }

                            return true;
                        }

                    });
        } catch (Exception e) {
            Log.e(TAG, "Exception in DataBaseHelper.fastCommitRecords(): " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Creates a new Record and saves all the related entities for the given record in the DB using the given timestamp as
     * the date to create the record for.
     *
     * @param record     the record to save
     * @param createDate the timestamp to use when creating the record
     * @return true if the record saves successfully, false otherwise
     * Constraint: There must already be a user in the local DB
     */
    public synchronized boolean createRecord(PainRecord record, long createDate) {

        try {
            Log.i(TAG, "Creating PainRecord in local database");

            Dao<PainRecord, Integer> recordDao = getGenericDao(PainRecord.class);
            // Creation and update times are set to the same value. A later getUnsyncedRecord with
            // an earlier or equal timestamp therefore includes the record.
            record.setCreateDate(createDate);
            record.setUpdateDate(record.getCreateDate());
            Log.v(TAG, record.type + " has been created with a timestamp of " + createDate);
            List<User> usersList = getObjectList(User.class);
            if (usersList.isEmpty()) {
                Log.e(TAG, "users list is empty when creating record");
                return false;
            }
            record.user = usersList.get(0);
            recordDao.create(record);
            // insert / update filter operator value
            if (record.type.equalsIgnoreCase("Filter")) {
                if (!saveFilterValues(record)) {
                    return false;
                }
            }
            // A new "PainRecord" is also inserted into the cached list at the position the current
            // sort would give it. The sort key comes from sortByTable, and the direction is
            // ascending only when sortOrderTable gives "asc".
            if (record.type.equals("PainRecord") && ManageMyPainHelper.getInstance().getRecordList() != null) {
                //add record to list at proper position
                String sortBy = ManageMyPainHelper.getInstance().sortByTable.get(ManageMyPainHelper.getInstance().currentSortBy);
                boolean ascending = false;
                if (ManageMyPainHelper.getInstance().sortOrderTable.get(ManageMyPainHelper.getInstance().currentSortOrder).equalsIgnoreCase("asc")) {
                    ascending = true;
                }
                List<PainRecord> recordList = ManageMyPainHelper.getInstance().getRecordList();
                if (sortBy.equals("severity")) {
                    // If no entry satisfies the comparison, including when the cached list is
                    // empty, the record is appended to the cached list below.
                    for (int i = 0; i < recordList.size(); i++) {
                        if (ascending && record.severity <= recordList.get(i).severity) {
                            recordList.add(i, record);
                            break;
                        } else if (!ascending && record.severity >= recordList.get(i).severity) {
                            recordList.add(i, record);
                            break;
                        }
                    }
                } else if (sortBy.equals("recordTime")) {
                    // Compares time of day only, as seconds since local midnight. The raw offset
                    // excludes daylight saving. With offset +3,600,000 and a time of 22:30 UTC,
                    // (81,000,000 + 3,600,000) mod 86,400,000 / 1000 = 84,600 s, which is 23:30.
                    // Clones are changed, so the records' own dates stay as they are.
                    Calendar cal = Calendar.getInstance();
                    TimeZone currentTimeZone = cal.getTimeZone();
                    int offset = currentTimeZone.getRawOffset();
                    Date dateLeft = (Date) record.getRecordTime().clone();
                    dateLeft.setMonth(1);
                    int left = (int) ((dateLeft.getTime() + offset) % (24 * 60 * 60 * 1000) / 1000);
                    for (int i = 0; i < recordList.size(); i++) {
                        Date dateRight = (Date) recordList.get(i).getRecordTime().clone();
                        dateRight.setMonth(1);
                        int right = (int) ((dateRight.getTime() + offset) % (24 * 60 * 60 * 1000) / 1000);
                        if (ascending && left <= right) {
                            recordList.add(i, record);
                            break;
                        } else if (!ascending && left >= right) {
                            recordList.add(i, record);
                            break;
                        }
                    }
                } else if (sortBy.equals("lengthOfPainValue")) {
                    for (int i = 0; i < recordList.size(); i++) {
                        if (ascending && record.lengthOfPainValue <= recordList.get(i).lengthOfPainValue) {
                            recordList.add(i, record);
                            break;
                        } else if (!ascending && record.lengthOfPainValue >= recordList.get(i).lengthOfPainValue) {
                            recordList.add(i, record);
                            break;
                        }
                    }
                } else if (sortBy.equals("recordDate")) {
                    // The recordDate sort compares the full recordTime in milliseconds, so date
                    // and time of day both count.
                    for (int i = 0; i < recordList.size(); i++) {
                        if (ascending && record.getRecordTime().getTime() <= recordList.get(i).getRecordTime().getTime()) {
                            recordList.add(i, record);
                            break;
                        } else if (!ascending && record.getRecordTime().getTime() >= recordList.get(i).getRecordTime().getTime()) {
                            recordList.add(i, record);
                            break;
                        }
                    }
                }
                // When no loop inserted the record, because no entry met the comparison or sortBy
                // matched none of the four keys, it is appended at the end.
                if (!recordList.contains(record)) {
                    recordList.add(record);
                }
                ManageMyPainHelper.getInstance().totalResultCount = ManageMyPainHelper.getInstance().totalResultCount + 1;
                // In the lite version the cache holds at most 10 entries. An eleventh entry causes
                // the last one to be removed, and that can be the record just appended.
                if(ManageMyPainHelper.getInstance().isLiteVersion()) {
                    if (ManageMyPainHelper.getInstance().getRecordList().size() > 10) {
                        ManageMyPainHelper.getInstance().getRecordList().remove(ManageMyPainHelper.getInstance().getRecordList().size() - 1);
                    }
                }
            }

            // save mapping records
            return saveMappingRecords(record);
        } catch (Exception e) {
            // Any exception, including one thrown after the row was stored, returns false and
            // leaves the message in record.error for the caller.
            Log.e(TAG, "Exception in DataBaseHelper.createRecord(): " + e.getMessage(), e);
            record.error = e.getMessage();
        }

        return false;
    }

    /**
     * Copys a record and creates it using the createRecord() method.
     *
     * @param record The record to copy
     * @return true if the record saves successfully, false otherwise
     */
    public synchronized boolean cloneRecord(PainRecord record) {
        // The copy keeps the source record's creation time, and its update time is set to that
        // same value.
        return createRecord(record, record.getCreateDate());
    }

    /**
     * Stores the server ID of the given record.
     *
     * @param record the record to assign the server ID to
     * @param server_id ID from the server
     */
    public synchronized void assignServerId(PainRecord record, int server_id) {

        // Writes the whole row again with the new server id. A failure is logged and stored in
        // record.error, and the caller gets no return value.
        try {
            Dao recordDao = getGenericDao(PainRecord.class);

            record.idOnServer = server_id;
            recordDao.update(record);

        } catch (SQLException e) {
            Log.e(TAG, "Exception in DataBaseHelper.assignServerId: " + e.getMessage(), e);
            record.error = e.getMessage();
        }
    }

    /**
     * Gets a list of mappings between the given record and the given object class in the mapping table.
     *
     * @param record      thr record to use to build the mapping
     * @param tableObject the mapping table class
     * @return List<Composit> the composite mapping class
     */
    private synchronized List getMappingList(PainRecord record, Class tableObject, PainRecord record2) {
        // Returns the join rows whose record_id is the record's id. A query failure returns an
        // empty list, so the record then looks as if it had no entries of that kind.
        List compositList;

        try {
            Dao mappingDao = getGenericDao(tableObject);
            QueryBuilder queryBuilder = mappingDao.queryBuilder();
            Where whereClause = queryBuilder.where();
            whereClause.eq("record_id", record.id);

            compositList = mappingDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
            compositList = new ArrayList();
        }

        return compositList;
    }

    /**
     * Gets a list of the given class from the DB using the mapping list given.
     *
     * @param mapping_list the list of mappings (LocationHasRecord, CharacterHasRecord, Symptom Factors, etc)
     * @param field_type   the field to use from the position in the mapping list
     * @return Hashtable<Integer, Object> the resultant list of fields
     */
    private synchronized Hashtable populateRecordCompositList(List mapping_list, int field_type) {
        // Turns join rows into a Hashtable of the entries they reference, keyed by entry id.
        // field_type picks the join class: 0 location, 1 character, 2 symptom, 3 alleviating, 4
        // aggravating, 5 environment. These are the codes getRecord passes.
        Iterator mapping_it = mapping_list.iterator();

        Hashtable<Integer, Object> object_list = new Hashtable<Integer, Object>();
        while (mapping_it.hasNext()) {

            // iterate over the field of the mapping list
            // from location, environment, symptom, etc. (Eg: LocationHasRecord, CharacterHasRecord, Symptomp Factors, etc)
            switch (field_type) {
                // Saved fields, Locations, Characters, Modifying factors
                case 0:
                    LocationHasRecord locationHasRecord = (LocationHasRecord) mapping_it.next();
                    try {
                        // The foreign object on a join row holds only its id until refresh loads
                        // the rest of its row from the entry table. An entry that fails to refresh
                        // is left out of the result.
                        getGenericDao(Location.class).refresh(locationHasRecord.location);
                        object_list.put(locationHasRecord.location.getId(), locationHasRecord.location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    CharacterHasRecord obj_chr = (CharacterHasRecord) mapping_it.next();
                    try {
                        getGenericDao(Character.class).refresh(obj_chr.character);
                        object_list.put(obj_chr.character.getId(), obj_chr.character);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    break;
                case 2:
                    SymptomHasRecord obj_sym = (SymptomHasRecord) mapping_it.next();
                    try {
                        getGenericDao(Symptom.class).refresh(obj_sym.symptom);
                        object_list.put(obj_sym.symptom.getId(), obj_sym.symptom);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    AlleviatingFactorHasRecord obj_fac = (AlleviatingFactorHasRecord) mapping_it.next();
                    try {
                        getGenericDao(AlleviatingFactor.class).refresh(obj_fac.factor);
                        // The per-record values stored in the join row overwrite the factor's own
                        // fields. The returned factor thus shows how it was used in this record,
                        // which is the data saveMappingRecords reads back.
                        obj_fac.factor.isEffective = obj_fac.isEffective;
                        obj_fac.factor.medicationDoseValue = obj_fac.medicationDose;
                        obj_fac.factor.mode = obj_fac.mode;
                        object_list.put(obj_fac.factor.getId(), obj_fac.factor);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    AggravatingFactorHasRecord obj_aggrv_fac = (AggravatingFactorHasRecord) mapping_it.next();
                    try {
                        getGenericDao(AggravatingFactor.class).refresh(obj_aggrv_fac.factor);
                        obj_aggrv_fac.factor.medicationDoseValue = obj_aggrv_fac.medicationDose;
                        object_list.put(obj_aggrv_fac.factor.getId(), obj_aggrv_fac.factor);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    EnvironmentHasRecord obj_env = (EnvironmentHasRecord) mapping_it.next();
                    try {
                        getGenericDao(Environment.class).refresh(obj_env.environment);
                        object_list.put(obj_env.environment.getId(), obj_env.environment);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }

        return object_list;
    }

    /**
     * This method builds a Record object from the DB values.
     *
     * @param recordId the ID of the record to build
     * @return Record the hydrated object
     */
    public synchronized PainRecord getRecord(int recordId) {
        // Loads the record by id, then fills its six entry lists from the join tables. For a
        // "Filter" record it also builds a SearchCriteria from its stored filter values. Returns
        // null when no row has that id or when a database error occurs.
        try {
            Dao recordDao = getGenericDao(PainRecord.class);

            PainRecord record = (PainRecord) recordDao.queryForId(recordId);
            if (record != null) {
                // fetch location
                List mappingList = getMappingList(record, LocationHasRecord.class, null);
                // create the composit list
                record.locationList = populateRecordCompositList(mappingList, 0);

                // create character Composit
                mappingList = getMappingList(record, CharacterHasRecord.class, null);
                // create the composit list
                record.characterList = populateRecordCompositList(mappingList, 1);

                // create environment Composit
                mappingList = getMappingList(record, EnvironmentHasRecord.class, null);
                // create the composit list
                record.environmentList = populateRecordCompositList(mappingList, 5);

                // create alleviating factor Composit
                mappingList = getMappingList(record, AlleviatingFactorHasRecord.class, null);
                // create the composit list
                record.alleviatingFactorList = populateRecordCompositList(mappingList, 3);

                // create aggravating factor Composit
                mappingList = getMappingList(record, AggravatingFactorHasRecord.class, null);
                // create the composit list
                record.aggravatingFactorList = populateRecordCompositList(mappingList, 4);

                // create symptom Composit
                mappingList = getMappingList(record, SymptomHasRecord.class, null);
                // create the composit list
                record.symptomList = populateRecordCompositList(mappingList, 2);

                if (record.type.equalsIgnoreCase("Filter")) {
                    Dao<FilterOperatorValues, Integer> dao = getGenericDao(FilterOperatorValues.class);
                    List<FilterOperatorValues> listFilterOperatorValues = dao.queryForEq("record_id", record.id);
                    SearchCriteria searchCriteria = new SearchCriteria();
                    searchCriteria.filterOperatorValues = listFilterOperatorValues;
                    record.searchCriteria = searchCriteria;
                }
            }
            return record;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Used to get a list of the unsynchronized records from the local DB.
     *
     * @param timestamp the timestamp of the server to match to records
     * @return List<Record> the list of records to sync
     */
    public synchronized List<PainRecord> getUnsyncedRecord(Timestamp timestamp) {
        // Reads every record row, keeps those of type "PainRecord", and with a timestamp keeps
        // only those whose updateDate is at or after it. For timestamp 1000, rows with 999, 1000
        // and 1001 yield the last two. Each kept record is then rebuilt through getRecord, at one
        // query plus six join queries per record.
        try {
            Log.i(TAG, "Getting unsynchronized Records from local database");

            Dao recordDao = getGenericDao(PainRecord.class);

            // Reads the database version for the log line only.
            Log.d(TAG, "Database Version is " + this.getReadableDatabase().getVersion());

            List<PainRecord> list;
            List<PainRecord> records = recordDao.queryForAll();
            list = new ArrayList<PainRecord>();
            if (timestamp != null) {
                for (int i = 0; i < records.size(); i++) {
                    if (records.get(i) != null && records.get(i).type != null && records.get(i).type.equals("PainRecord")) {
                        if (records.get(i).getUpdateDate() >= timestamp.getTime()) {
                            list.add(getRecord(records.get(i).id));
                        }
                    }
                }
            } else {
                for (int i = 0; i < records.size(); i++) {
                    if (records.get(i) != null && records.get(i).type != null && records.get(i).type.equals("PainRecord")) {
                        list.add(getRecord(records.get(i).id));
                    }
                }
            }
            Log.v(TAG, "Number of unsychronized local Records: " + list.size());
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts the number of PainRecords in the local DB.
     *
     * @return integer count value of the number of records
     */
    public synchronized int getTotalResultCount() {
        try {
            Dao<PainRecord, Integer> dao;
            dao = getGenericDao(PainRecord.class);
            // count(*) comes back as text and is parsed. Records of other types, such as filters
            // or the overlay, are not counted.
            GenericRawResults<String[]> rawResults = dao.queryRaw("Select count(*) from painrecord where type = 'PainRecord'");

            List<String[]> results = rawResults.getResults();

            if (results.size() > 0) {
                return Integer.parseInt(results.get(0)[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the id of the entry with the given name in the given table. If no entry is found, a new one is
     * inserted and its id is returned. Unknown tables give -1.
     *
     * @param tbl_name  the name of the list table, Ex: symptom, char, etc
     * @param fieldName the name of the entry
     * @return int the id of the entry
     */
    public synchronized int getFieldId(String tbl_name, String fieldName) {
        // Looks up the entry without a type condition.
        return getFieldId(tbl_name, fieldName, null);
    }

    /**
     * Only the six list tables named by string resources are accepted, and the table name is
     * concatenated into the SQL only after that check. The name is matched with SQLite "=", which
     * is case-sensitive. A missing entry is inserted as visible and not system default, then
     * queried again for its new id. A database error returns -1.
     */
    public synchronized int getFieldId(String tbl_name, String fieldName, String factorType) {
        try {
            String sql = "Select id from " + tbl_name + " where name=?";
            String sql1 = sql + " AND type=?";
            String sql_field_insert;

            Class db_class;
            if (tbl_name.equals(context.getString(R.string.database_table_locations))) {
                db_class = Location.class;
            } else if (tbl_name.equals(context.getString(R.string.database_table_environments))) {
                db_class = Environment.class;
            } else if (tbl_name.equals(context.getString(R.string.database_table_symptoms))) {
                db_class = Symptom.class;
            } else if (tbl_name.equals(context.getString(R.string.database_table_characteristics))) {
                db_class = Character.class;
            } else if (tbl_name.equals(context.getString(R.string.database_table_alleviating_factors))) {
                db_class = AlleviatingFactor.class;
            } else if (tbl_name.equals(context.getString(R.string.database_table_aggravating_factors))) {
                db_class = AggravatingFactor.class;
            } else {
                return -1;
            }

            GenericRawResults<String[]> rawResults;
            if (factorType != null) {
                rawResults = getGenericDao(db_class).queryRaw(sql1, fieldName, factorType);
            } else {
                rawResults = getGenericDao(db_class).queryRaw(sql, fieldName);
            }

            List<String[]> results = rawResults.getResults();

            if (results.size() > 0) {
                return Integer.parseInt(results.get(0)[0]);
            } else {
                // insert new entry
                if (!tbl_name.equals(context.getString(R.string.database_table_factors)) && factorType == null) {
                    // Without a factor type the insert leaves out the type column. With one, the
                    // column is filled and the re-query below also matches on it.
                    sql_field_insert = "insert into " + tbl_name + "(name, show, systemDefault) values(?, 1, 0)";
                    getGenericDao(db_class).executeRaw(sql_field_insert, fieldName);
                } else {
                    sql_field_insert = "insert into " + tbl_name + "(name, show, systemDefault, type) values(?, 1, 0, ?)";
                    getGenericDao(db_class).executeRaw(sql_field_insert, fieldName, factorType);
                }

                // get the new row's id
                rawResults = factorType != null ? getGenericDao(db_class).queryRaw(sql1, fieldName, factorType)
                        : getGenericDao(db_class).queryRaw(sql, fieldName);
                results = rawResults.getResults();
                // After a successful insert the re-query finds at least the new row, and the first
                // matching id is returned.
                return Integer.parseInt(results.get(0)[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a user_preferences_record holding all entries of the custom lists.
     */
    public synchronized PainRecord getCustomLists() {

        //set up record object
        PainRecord record = new PainRecord();

        //set type to user_preferences_record
        record.type = "user_preferences_record";

        //create lists of all the custom list choices.
        try {
            // Builds a "user_preferences_record" whose six lists hold every row of the matching
            // tables, keyed by id. A database error returns the record with the lists filled so
            // far, and the remaining lists keep the values a new PainRecord has.
            Dao<Location, Integer> daoLocation = getDao(Location.class);
            List<Location> listLocation = daoLocation.queryForAll();
            Hashtable<Integer, Location> tblLocationSelectedList = new Hashtable<Integer, Location>();
            Iterator<Location> iterator_location = listLocation.iterator();
            while (iterator_location.hasNext()) {
                Location location = iterator_location.next();
                tblLocationSelectedList.put(location.getId(), location);
            }


            Dao<AlleviatingFactor, Integer> daoAlleviatingFactor = getDao(AlleviatingFactor.class);
            List<AlleviatingFactor> listAlleviatingFactor = daoAlleviatingFactor.queryForAll();
            Hashtable<Integer, AlleviatingFactor> tblAlleviatingFactorSelectedList = new Hashtable<Integer, AlleviatingFactor>();
            Iterator<AlleviatingFactor> iterator_alleviating = listAlleviatingFactor.iterator();
            while (iterator_alleviating.hasNext()) {
                AlleviatingFactor alleviatingFactor = iterator_alleviating.next();
                tblAlleviatingFactorSelectedList.put(alleviatingFactor.getId(), alleviatingFactor);
            }


            Dao<AggravatingFactor, Integer> daoAggravatingFactor = getDao(AggravatingFactor.class);
            List<AggravatingFactor> listAggravatingFactor = daoAggravatingFactor.queryForAll();
            Hashtable<Integer, AggravatingFactor> tblAggravatingFactorSelectedList = new Hashtable<Integer, AggravatingFactor>();
            Iterator<AggravatingFactor> iterator_aggravating = listAggravatingFactor.iterator();
            while (iterator_aggravating.hasNext()) {
                AggravatingFactor aggravatingFactor = iterator_aggravating.next();
                tblAggravatingFactorSelectedList.put(aggravatingFactor.getId(), aggravatingFactor);
            }

            Dao<Character, Integer> daoCharacter = getDao(Character.class);
            List<Character> listCharacter = daoCharacter.queryForAll();
            Hashtable<Integer, Character> tblCharacterSelectedList = new Hashtable<Integer, Character>();
            Iterator<Character> iterator_character = listCharacter.iterator();
            while (iterator_character.hasNext()) {
                Character character = iterator_character.next();
                tblCharacterSelectedList.put(character.getId(), character);
            }


            Dao<Symptom, Integer> daoSymptom = getDao(Symptom.class);
            List<Symptom> listSymptom = daoSymptom.queryForAll();
            Hashtable<Integer, Symptom> tblSymptomSelectedList = new Hashtable<Integer, Symptom>();
            Iterator<Symptom> iterator_Symptom = listSymptom.iterator();
            while (iterator_Symptom.hasNext()) {
                Symptom symptom = iterator_Symptom.next();
                tblSymptomSelectedList.put(symptom.getId(), symptom);
            }

            Dao<Environment, Integer> daoEnvironment = getDao(Environment.class);
            List<Environment> listEnvironment = daoEnvironment.queryForAll();
            Hashtable<Integer, Environment> tblEnvironmentSelectedList = new Hashtable<Integer, Environment>();
            Iterator<Environment> iterator_Environment = listEnvironment.iterator();
            while (iterator_Environment.hasNext()) {
                Environment environment = iterator_Environment.next();
                tblEnvironmentSelectedList.put(environment.getId(), environment);
            }

            // build corresponding record
            record.locationList = tblLocationSelectedList;
            record.alleviatingFactorList = tblAlleviatingFactorSelectedList;
            record.aggravatingFactorList = tblAggravatingFactorSelectedList;
            record.characterList = tblCharacterSelectedList;
            record.symptomList = tblSymptomSelectedList;
            record.environmentList = tblEnvironmentSelectedList;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return record;
    }

    /**
     * Merges the lists of an incoming preferences record into the six local tables. Names are
     * matched ignoring case. A matched local row takes the incoming entry's values under the local
     * id. With overwrite set, local entries that are not system default and have no match are
     * deleted. Incoming entries that matched nothing are created.
     */
    public synchronized void updateCustomLists(PainRecord record, boolean overwrite) {
        try {
            Dao<Location, Integer> locationDao = getDao(Location.class);
            List<Location> localLocations = locationDao.queryForAll();
            String tbl_name = context.getString(R.string.database_table_locations);
            for (Location localLocation : localLocations) {
                boolean removeLocation = true;
                // The incoming Hashtables are read with integer keys 0 to size − 1, so the caller
                // must key them that way. A missing key yields null here.
                for (int i = 0; i < record.locationList.size(); i++) {
                    Location location = record.locationList.get(i);
                    if (localLocation.name.equalsIgnoreCase(location.name)) {
                        // getFieldId finds the local row by its exact stored name, and the
                        // incoming entry is saved under that id. Local "Head" with id 3 and
                        // incoming "head" give an update of row 3 with the name "head".
                        location.id = getFieldId(tbl_name, localLocation.name);
                        locationDao.update(location);

                        Log.v(TAG, "Updating value in " + tbl_name + " Table = " + localLocation.name);
                        removeLocation = false;
                        break;
                    }
                }
                if (removeLocation && !localLocation.systemDefault && overwrite) {
                    // remove value from location table
                    locationDao.delete(localLocation);
                    Log.v(TAG, "Deleting value in " + tbl_name + " Table = " + localLocation.name);
                }
            }
            // localLocations was read before any delete in the first pass, so an incoming name
            // whose local row was deleted above still counts as existing and is not created again.
            for (int i = 0; i < record.locationList.size(); i++) {
                boolean addLocation = true;
                Location location = record.locationList.get(i);
                for (Location localLocation : localLocations) {
                    if (localLocation.name.equalsIgnoreCase(location.name)) {
                        addLocation = false;
                    }
                }
                if (addLocation) {
                    // insert value in location table
                    locationDao.create(location);
                    Log.v(TAG, "Adding value in " + tbl_name + " Table = " + location.name);
                }
            }
            Dao<Symptom, Integer> symptomDao = getDao(Symptom.class);
            List<Symptom> localSymptoms = symptomDao.queryForAll();
            tbl_name = context.getString(R.string.database_table_symptoms);

            for (Symptom localSymptom : localSymptoms) {
                boolean removeSymptom = true;
                for (int i = 0; i < record.symptomList.size(); i++) {
                    Symptom symptom = record.symptomList.get(i);
                    if (localSymptom.name.equalsIgnoreCase(symptom.name)) {
                        symptom.id = getFieldId(tbl_name, localSymptom.name);
                        symptomDao.update(symptom);
                        Log.v(TAG, "Updating value in " + tbl_name + " Table = " + localSymptom.name);
                        removeSymptom = false;
                        break;
                    }
                }
                if (removeSymptom && !localSymptom.systemDefault && overwrite) {
                    // remove value from symptom table
                    symptomDao.delete(localSymptom);
                    Log.v(TAG, "Deleting value in " + tbl_name + " Table = " + localSymptom.name);
                }
            }
            for (int i = 0; i < record.symptomList.size(); i++) {
                boolean addSymptom = true;
                Symptom symptom = record.symptomList.get(i);
                for (Symptom localSymptom : localSymptoms) {
                    if (localSymptom.name.equalsIgnoreCase(symptom.name)) {
                        addSymptom = false;
                    }
                }
                if (addSymptom) {
                    // insert into symptom table
                    symptomDao.create(symptom);
                    Log.v(TAG, "Adding value in " + tbl_name + " Table = " + symptom.name);
                }

            }
            Dao<Character, Integer> characterDao = getDao(Character.class);
            List<Character> localCharacters = characterDao.queryForAll();
            tbl_name = context.getString(R.string.database_table_characteristics);
            for (Character localCharacter : localCharacters) {
                boolean removeCharacter = true;
                for (int i = 0; i < record.characterList.size(); i++) {
                    Character character = record.characterList.get(i);
                    if (localCharacter.name.equalsIgnoreCase(character.name)) {
                        character.id = getFieldId(tbl_name, localCharacter.name);
                        characterDao.update(character);
                        Log.v(TAG, "Updating value in " + tbl_name + " Table = " + localCharacter.name);
                        removeCharacter = false;
                        break;
                    }
                }

                if (removeCharacter && !localCharacter.systemDefault && overwrite) {
                    // remove value from Character table
                    characterDao.delete(localCharacter);
                    Log.v(TAG, "Deleting value in " + tbl_name + " Table = " + localCharacter.name);
                }
            }
            for (int i = 0; i < record.characterList.size(); i++) {
                boolean addCharacter = true;
                Character character = record.characterList.get(i);
                for (Character localCharacter : localCharacters) {
                    if (localCharacter.name.equalsIgnoreCase(character.name)) {
                        addCharacter = false;
                    }
                }
                if (addCharacter) {
                    // insert into character table
                    characterDao.create(character);
                    Log.v(TAG, "Adding value in " + tbl_name + " Table = " + character.name);
                }

            }
            Dao<AlleviatingFactor, Integer> alevDao = getDao(AlleviatingFactor.class);
            List<AlleviatingFactor> localAlevs = alevDao.queryForAll();
            tbl_name = context.getString(R.string.database_table_alleviating_factors);

            for (AlleviatingFactor localAlev : localAlevs) {
                boolean removeAlev = true;
                for (int i = 0; i < record.alleviatingFactorList.size(); i++) {
                    AlleviatingFactor alev = record.alleviatingFactorList.get(i);
                    if (localAlev.name.equalsIgnoreCase(alev.name)) {
                        alev.id = getFieldId(tbl_name, localAlev.name);
                        alevDao.update(alev);
                        Log.v(TAG, "Updating value in " + tbl_name + " Table = " + localAlev.name);
                        removeAlev = false;
                        break;
                    }
                }
                if (removeAlev && !localAlev.systemDefault && overwrite) {
                    // remove value from alleviating factor table
                    alevDao.delete(localAlev);
                    Log.v(TAG, "Deleting value in " + tbl_name + " Table = " + localAlev.name);
                }
            }
            for (int i = 0; i < record.alleviatingFactorList.size(); i++) {
                boolean addAlevName = true;
                AlleviatingFactor factor = record.alleviatingFactorList.get(i);
                for (AlleviatingFactor localFactorName : localAlevs) {
                    if (localFactorName.name.equalsIgnoreCase(factor.name)) {
                        addAlevName = false;
                    }
                }
                if (addAlevName) {
                    // insert into alleviating factor table
                    alevDao.create(factor);
                    Log.v(TAG, "Adding value in " + tbl_name + " Table = " + factor.name);
                }

            }

            Dao<AggravatingFactor, Integer> aggravDao = getDao(AggravatingFactor.class);
            List<AggravatingFactor> localAggravs = aggravDao.queryForAll();
            tbl_name = context.getString(R.string.database_table_aggravating_factors);

            for (AggravatingFactor localAggrav : localAggravs) {
                boolean removeFactor = true;
                for (int i = 0; i < record.aggravatingFactorList.size(); i++) {
                    AggravatingFactor factor = record.aggravatingFactorList.get(i);
                    if (localAggrav.name.equalsIgnoreCase(factor.name)) {
                        factor.id = getFieldId(tbl_name, localAggrav.name);
                        aggravDao.update(factor);
                        Log.v(TAG, "Updating value in " + tbl_name + " Table = " + localAggrav.name);
                        removeFactor = false;
                        break;
                    }
                }
                if (removeFactor && !localAggrav.systemDefault && overwrite) {
                    // remove value from aggravating factor table
                    aggravDao.delete(localAggrav);
                    Log.v(TAG, "Deleting value in " + tbl_name + " Table = " + localAggrav.name);
                }
            }
            for (int i = 0; i < record.aggravatingFactorList.size(); i++) {
                boolean addAggravName = true;
                AggravatingFactor factor = record.aggravatingFactorList.get(i);
                for (AggravatingFactor localFactorName : localAggravs) {
                    if (localFactorName.name.equalsIgnoreCase(factor.name)) {
                        addAggravName = false;
                    }
                }
                if (addAggravName) {
                    // insert into aggravating factor table
                    aggravDao.create(factor);
                    Log.v(TAG, "Adding value in " + tbl_name + " Table = " + factor.name);

                }
            }
            Dao<Environment, Integer> environmentDao = getDao(Environment.class);
            List<Environment> existingEnvironment = environmentDao.queryForAll();
            tbl_name = context.getString(R.string.database_table_environments);
            for (Environment existingEnv : existingEnvironment) {
                boolean removeEnvironment = true;
                for (int i = 0; i < record.environmentList.size(); i++) {
                    Environment environment = record.environmentList.get(i);
                    if (existingEnv.name.equalsIgnoreCase(environment.name)) {
                        environment.id = getFieldId(tbl_name, existingEnv.name);
                        environmentDao.update(environment);
                        Log.v(TAG, "Updating value in " + tbl_name + " Table = " + existingEnv.name);
                        removeEnvironment = false;
                        break;
                    }
                }
                if (removeEnvironment && !existingEnv.systemDefault && overwrite) {
                    // remove value from environment table
                    environmentDao.delete(existingEnv);
                    Log.v(TAG, "Deleting value in " + tbl_name + " Table = " + existingEnv.name);
                }
            }
            for (int i = 0; i < record.environmentList.size(); i++) {
                boolean addEnvironment = true;
                Environment environment = record.environmentList.get(i);
                for (Environment existingEnv : existingEnvironment) {
                    if (existingEnv.name.equalsIgnoreCase(environment.name)) {
                        addEnvironment = false;
                    }
                }
                if (addEnvironment) {
                    // insert into environment table
                    environmentDao.create(environment);
                    Log.v(TAG, "Adding value in " + tbl_name + " Table = " + environment.name);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save the overlay record that may have changed or never been created.
     */
    public synchronized boolean saveOverlayRecord(PainRecord record) {
        // Keeps a single "Overlay" record. When one exists, its id is reused, the row is updated
        // and its join rows are cleared. Otherwise a new row is created. The join rows are then
        // inserted from the record's lists. Any exception, including one from an empty user table,
        // is logged, stored in record.error and returns false.
        try {
            Log.i(TAG, "Creating PainRecord in local database");
            Dao dao = getGenericDao(PainRecord.class);
            List<PainRecord> listRecords = dao.queryForEq("type", "Overlay");
            record.type = "Overlay";
            List<User> usersList = getObjectList(User.class);
            record.user = usersList.get(0);
            if (listRecords.size() > 0) {
                Log.v(TAG, record.type + " has been updated with a timestamp of: " + record.getUpdateDate());
                record.id = listRecords.get(0).id;
                dao.update(record);
                deleteMappingRecords(record);
            } else {
                Log.v(TAG, record.type + " has been created with a timestamp of " + record.getCreateDate());
                dao.create(record);
            }
            return saveMappingRecords(record);
        } catch (Exception e) {
            Log.e(TAG, "Exception in DataBaseHelper.createRecord(): " + e.getMessage(), e);
            record.error = e.getMessage();
            return false;
        }
    }

    /**
     * The date and time that the custom list has added / changed / deleted
     */
    private void checkLastUpdateCustomLists() {
        // Stores the current time through AccountsUtil, using the context this helper was created
        // with.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        Log.i(TAG, "Set current time in last updated custom lists: " + currentTime);
        AccountsUtil.setLastUpdatedCustomLists(context, currentTime);
    }

    /**
     * Clears out the cached DAOs of this database.
     */
    public synchronized void clearDaoMap() {
        // Only this path's cached DAOs are cleared, so helpers for other files keep theirs.
        if (daoMap != null && daoMap.containsKey(pathToDb)) {
            daoMap.get(pathToDb).clear();
        }
    }

    /**
     * Closes the helper of the app's database and forgets it, so that the next getHelper opens
     * the file anew (a restore replaces it).
     */
    public static synchronized void closeHelper() {
        // The helper is removed from the map before close, so the next getHelper builds a new one,
        // whose constructor also clears the cached DAOs for this path.
        DataBaseHelper helper = INSTANCES != null ? INSTANCES.remove(DATABASE_NAME) : null;
        if (helper != null)
            helper.close();
    }
}
