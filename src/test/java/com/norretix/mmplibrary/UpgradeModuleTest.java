/*
 * Tests the module a React Native host calls to read an older install: whether an account exists,
 * its token and username, and an export of all records to a JSON file. The call helper passes a
 * promise that keeps the resolved value, then runs the main looper so that work posted there
 * finishes first. The main test builds the library's tables by hand and stores records. It then
 * checks the module before and after an account and a profile exist. The other tests cover a
 * failing token request, a context with no activity, and the profile's height and birthday.
 */
package com.norretix.mmplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.norretix.mmplibrary.data.AccountsUtil;
import com.norretix.mmplibrary.data.Constants;
import com.norretix.mmplibrary.data.DataBaseHelper;
import com.norretix.mmplibrary.data.UserProfile;
import com.norretix.mmplibrary.data.apiobject.ApiUserObject;
import com.norretix.mmplibrary.data.dao.AggravatingFactor;
import com.norretix.mmplibrary.data.dao.AlleviatingFactor;
import com.norretix.mmplibrary.data.dao.Character;
import com.norretix.mmplibrary.data.dao.CharacterHasRecord;
import com.norretix.mmplibrary.data.dao.IneffectiveFactor;
import com.norretix.mmplibrary.data.dao.Location;
import com.norretix.mmplibrary.data.dao.PainRecord;
import com.norretix.mmplibrary.data.dao.interfaces.IBaseDataAware;
import com.norretix.mmplibrary.data.entity.DosageTypes;
import com.norretix.mmplibrary.data.entity.Medication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Plays the React Native host: builds the module on a running activity and calls its methods with
 * promises, over a database in the library's own schema. The host is not this app, so a plain
 * Application runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeModuleTest {

    /**
     * Resolves through a lambda that keeps the value, and idling the main looper runs any work the
     * module posted there. If nothing resolves, the helper returns "unresolved", which fails any
     * check made on it.
     */
    private static Object call(Consumer<Promise> method) {
        Object[] result = {"unresolved"};
        method.accept(value -> result[0] = value);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Sets the name and returns the same object, so an item can be built and named in one
     * expression.
     */
    private static <T extends IBaseDataAware> T field(T item, String name) {
        item.name = name;
        return item;
    }

    /**
     * getRecords resolves with the path of the file it wrote, which must sit directly in the
     * activity's files directory. The file holds a single JSON array of records.
     */
    private static JsonArray export(UpgradeModule module, Activity activity) throws Exception {
        File file = new File((String) call(module::getRecords));
        assertEquals(activity.getFilesDir(), file.getParentFile());
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonArray();
    }

    @Test
    public void hostReadsTheOldInstall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);

        // The schema is made by hand: the pain record table, plus each field type's table and its
        // table linking it to records.
        DataBaseHelper db = DataBaseHelper.getHelper(context);
        ConnectionSource source = db.getConnectionSource();
        TableUtils.createTable(source, PainRecord.class);
        for (Class<? extends IBaseDataAware> type : Constants.FieldTypes) {
            TableUtils.createTable(source, type);
            TableUtils.createTable(source, type.newInstance().getHasRecordClass());
        }
        Location back = field(new Location(), "Back");
        // A default, shown location with fid 11, which comes back in the preferences export below.
        back.show = back.systemDefault = true;
        back.fid = 11;
        db.getDao(Location.class).create(back);
        PainRecord record = new PainRecord();
        record.setType(Constants.RecordType.PainRecord);
        record.severity = 7;
        record.note = "after walk";
        record.createDate = 1500000000000L;
        record.locationList.add(back);
        // A character named "null", which the export treats as broken, as checked below.
        record.characterList.add(field(new Character(), "null"));
        AlleviatingFactor rest = field(new AlleviatingFactor(), "Rest");
        rest.medicationDoseValue = "2";
        record.alleviatingFactorList.add(rest);
        record.ineffectiveFactorList.add(field(new IneffectiveFactor(), "Ice"));
        record.aggravatingFactorList.add(field(new AggravatingFactor(), "Walking"));
        db.getDao(PainRecord.class).create(record);
        // Writes the link rows for the record's lists and returns true when it succeeds.
        assertTrue(db.saveMappingRecords(record));
        // A deleted record and a filter record are also stored. The first export holds only two
        // entries, the pain record and the preferences, so neither of these adds a pain record of
        // its own.
        PainRecord deleted = new PainRecord();
        deleted.deletedFlag = true;
        PainRecord filter = new PainRecord();
        filter.setType(Constants.RecordType.Filter);
        db.getDao(PainRecord.class).create(deleted);
        db.getDao(PainRecord.class).create(filter);

        UpgradeModule module = new UpgradeModule(context);
        // With no account yet, the module reports no upgrade and no token, and the username is
        // still the "loading..." text.
        assertEquals(false, call(module::isUpgrade));
        assertEquals(null, call(module::getToken));
        assertEquals("loading...", call(module::getUsername));
        JsonArray records = export(module, activity);
        assertEquals(2, records.size());
        assertEquals("user_preferences_record", records.get(1).getAsJsonObject().get("record_type").getAsString());

        // The device id is stored both in the default preferences and on the account.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("DEVICE_ID", 42L).commit();
        ApiUserObject user = new ApiUserObject();
        user.username = "alice";
        user.token = "tok-1";
        AccountsUtil.createAccount(context, user, "42");
        UserProfile profile = new UserProfile();
        Medication medication = new Medication();
        medication.setGenericName("Ibuprofen");
        medication.setBrandName("Advil");
        medication.setForm(DosageTypes.TABLETS);
        profile.addMedication(medication);
        AccountsUtil.setUserProfile(context, profile);

        // The account now exists, so the token and username come from it. The export gains a third
        // entry, the profile, placed after the records and preferences.
        assertEquals(true, call(module::isUpgrade));
        assertEquals("tok-1", call(module::getToken));
        assertEquals("alice", call(module::getUsername));
        records = export(module, activity);
        assertEquals(3, records.size());
        JsonObject pain = records.get(0).getAsJsonObject();
        assertEquals("pain_record", pain.get("record_type").getAsString());
        // time_offset is taken from the output itself, so only the other fields are fixed. The
        // ineffective factor is exported as an alleviating factor with effectiveness 0, and the
        // character list comes out empty.
        assertEquals("{\"time_offset\":" + pain.getAsJsonObject("content").get("time_offset")
                + ",\"timing\":1500000000000,\"device_id\":\"0\",\"pain_record_type\":\"PainRecord\","
                + "\"pain_duration\":0,\"severity\":7,\"location\":[\"Back\"],\"symptom\":[],\"character\":[],"
                + "\"alleviating_factor\":[{\"value\":\"Rest\",\"effectiveness\":1,\"dosage\":\"2\"},"
                + "{\"value\":\"Ice\",\"effectiveness\":0}],\"aggravating_factor\":[{\"value\":\"Walking\"}],"
                + "\"environment\":[],\"meaningful_activities\":[],\"deleted\":0,\"notes\":\"after walk\","
                + "\"custom_keys\":{}}", pain.get("content").toString());
        // The character named "null" is broken: its links are dropped from its own table.
        assertEquals(0, db.getDao(CharacterHasRecord.class).countOf());
        // Preferences list each field value with its fid, its type, a value_type of "default" for
        // system values and isShow 1 for shown ones.
        JsonObject prefs = records.get(1).getAsJsonObject().getAsJsonObject("content");
        assertEquals("{\"fid\":11,\"type\":\"location\",\"value\":\"Back\",\"value_type\":\"default\",\"isShow\":1}",
                prefs.getAsJsonArray("location").get(0).toString());
        assertEquals(2, prefs.getAsJsonArray("alleviating_factor").size());
        // Alleviating and ineffective factors share this one list and differ only in their type
        // field.
        for (JsonElement factor : prefs.getAsJsonArray("alleviating_factor"))
            assertEquals(factor.getAsJsonObject().get("value").getAsString().equals("Ice") ? "ineffective_factor"
                    : "alleviating_factor", factor.getAsJsonObject().get("type").getAsString());
        JsonObject exported = records.get(2).getAsJsonObject();
        assertEquals("user_profile_record", exported.get("record_type").getAsString());
        // The medication's generic name is exported as common_name, and the tablets form as
        // "tablets".
        JsonObject med = exported.getAsJsonObject("content").getAsJsonArray("medications").get(0).getAsJsonObject();
        assertEquals("Ibuprofen", med.get("common_name").getAsString());
        assertEquals("tablets", med.get("dosage_units").getAsString());
    }

    @Test
    public void hostGetsNoTokenWhenTheRequestFails() {
        // A context on the bare application, with no activity attached.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // No token is stored and no authenticator answers: the account manager fails the request.
        shadowOf(AccountManager.get(context)).addAccount(new Account("bob", AccountsUtil.ACCOUNT_TYPE));
        // The token request fails, but the promise still resolves, with null.
        assertEquals(null, call(new UpgradeModule(context)::getToken));
    }

    @Test
    public void hostExportsWithNoActivityAttached() {
        Application application = RuntimeEnvironment.getApplication();
        // With no activity attached, the file still goes to the application's files directory.
        File file = new File((String) call(new UpgradeModule(new ReactApplicationContext(application))::getRecords));
        assertEquals(application.getFilesDir(), file.getParentFile());
        assertTrue(file.isFile());
    }

    @Test
    public void hostGetsTheStoredProfile() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ApiUserObject user = new ApiUserObject();
        user.username = "alice";
        AccountsUtil.createAccount(application, user, "42");
        UserProfile profile = new UserProfile();
        // Birthday month 4 is exported as May, so months count from zero. The height keeps its
        // fraction.
        profile.setHeight(172.5);
        profile.setBirthday(1980, 4, 14);
        AccountsUtil.setUserProfile(application, profile);
        File file = new File((String) call(new UpgradeModule(new ReactApplicationContext(application))::getRecords));
        JsonArray records = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonArray();
        // The profile is the last entry of the export.
        JsonObject content = records.get(records.size() - 1).getAsJsonObject().getAsJsonObject("content");
        assertEquals(172.5, content.get("height").getAsDouble(), 0);
        assertEquals("14-May-1980", content.get("birth_date").getAsString());
    }
}
