/*
 * Holds, for the app's lifetime, the state its screens share and the helpers they call. onCreate
 * must run first: it publishes the instance through getInstance, loads the app properties that
 * getProperty, the field-key lookups and the section indicator tags read, fills the sort tables
 * and their defaults, and registers the force-sync receiver. Record screens load recordList under
 * currentFilter and the chosen sort, and setCurrentFilter raises forceUpdateRecordList so the next
 * fetch reloads. An edit screen copies a record with populateTargetRecord and later asks
 * isValidRecord whether the edit holds anything to save.
 */
package com.calrinor.mmp.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.AggravatingFactor;
import com.calrinor.mmp.db.dao.AggravatingFactorHasRecord;
import com.calrinor.mmp.db.dao.AlleviatingFactor;
import com.calrinor.mmp.db.dao.AlleviatingFactorHasRecord;
import com.calrinor.mmp.db.dao.Character;
import com.calrinor.mmp.db.dao.CharacterHasRecord;
import com.calrinor.mmp.db.dao.Environment;
import com.calrinor.mmp.db.dao.EnvironmentHasRecord;
import com.calrinor.mmp.db.dao.Location;
import com.calrinor.mmp.db.dao.LocationHasRecord;
import com.calrinor.mmp.db.dao.PainRecord;
import com.calrinor.mmp.db.dao.Symptom;
import com.calrinor.mmp.db.dao.SymptomHasRecord;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.util.LangMap;
import com.norretix.mmplibrary.data.dao.ModuleAccess;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * The application: holds the state the screens share (the loaded record list, the current filter
 * and sort, the record and list being edited) and the app's settings.
 */
public class ManageMyPainHelper extends Application {

	private static final String TAG = "ManageMyPainHelper";

	/**
	 * Set in onCreate; getInstance returns null until the application has been created.
	 */
	private static ManageMyPainHelper instance;

	/**
	 * Published together with instance, so code without a Context of its own can reach resources.
	 */
	private static Context appContext;

	/**
	 * Keys and values of the raw app resource; stays empty when loading fails, and getProperty
	 * then returns null for every key.
	 */
	private final Properties properties = new Properties();

	/**
	 * The records of the last fetch; null until a screen stores a list, and read by
	 * setViewRecordsHeader and fineTuneRecordList.
	 */
	private List<PainRecord> recordList;

	private PainRecord currentFilter;

	/**
	 * Millis of the last local change, written only by updateLastChangeTime.
	 */
	private long lastChangeTime;

	public PainManagementProxy painManagementProxy;

	/** Refetch the record list on the next fetch. */
	public boolean forceUpdateRecordList;

	/** Fetch without the stored filter. */
	public boolean removeFilter;

	/** Number of records the last fetch matched, before the lite cap. */
	public int totalResultCount;

	/** The results tab to open (0 summary ... 4 records). */
	public int targetTabIndex;

	public PainRecord currentRecord;

	/** The overlay whose items the calendar marks. */
	public PainRecord calendarRecord;

	/** The field (getProperty key value) whose list is being modified. */
	public String currentField;

	public List currentFieldDataSource;

	public List<Object> updatedFieldDataSource = new ArrayList<Object>();

	public List<String> alleviatingTopFactors = new ArrayList<String>();

	/** "Import" or "Export". */
	public String eximType;

	/**
	 * Module access rows by name, built by populateModuleAccessTable; null before its first call.
	 */
	public Map<String, ModuleAccess> moduleAccessTable;

	/** Sort label -> record column, and order label -> "asc"/"desc". */
	public Map<String, String> sortByTable = new HashMap<String, String>();
	/**
	 * Both tables are keyed by labels passed through LangMap.getMap, so a lookup must map its
	 * label the same way to find an entry.
	 */
	public Map<String, String> sortOrderTable = new HashMap<String, String>();
	/**
	 * Keys into sortByTable and sortOrderTable; onCreate starts them at the date-created label and
	 * the descending label.
	 */
	public String currentSortBy;
	public String currentSortOrder;

	public static ManageMyPainHelper getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		// A missing or unreadable resource is only logged, so the app still starts, with no
		// properties.
		try {
			InputStream in = getResources().openRawResource(R.raw.app);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "cannot read the app properties", e);
		}
		// Each sort label maps to the record column it orders by; date created maps to recordDate,
		// the same column SearchCriteria orders by by default.
		sortByTable.put(LangMap.getMap(getString(R.string.data_sort_by_date_created_label)), "recordDate");
		sortByTable.put(LangMap.getMap(getString(R.string.data_sort_by_pain_duration_label)), "lengthOfPainValue");
		sortByTable.put(LangMap.getMap(getString(R.string.data_sort_by_severity_label)), "severity");
		sortByTable.put(LangMap.getMap(getString(R.string.data_sort_by_time_of_day_label)), "recordTime");
		sortOrderTable.put(LangMap.getMap(getString(R.string.data_sort_by_descending_label)), "desc");
		sortOrderTable.put(LangMap.getMap(getString(R.string.data_sort_by_ascending_label)), "asc");
		currentSortBy = LangMap.getMap(getString(R.string.data_sort_by_date_created_label));
		currentSortOrder = LangMap.getMap(getString(R.string.data_sort_by_descending_label));
		// A database upgrade asks for a sync (DataBaseHelper.onUpgrade sends force_sync_launch).
		BroadcastReceiver forceSync = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AccountsUtil.forceSync(context);
			}
		};
		IntentFilter filter = new IntentFilter(getString(R.string.force_sync_launch));
		// The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33 and limits the
		// receiver to broadcasts from this app; older releases only have the two-argument form.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(forceSync, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(forceSync, filter);
	}

	/**
	 * Reads the properties loaded in onCreate; null for an unknown key or when loading failed.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * The lite edition is every build whose package name lacks "full"; it shows at most
	 * Settings.noOfRecords records.
	 */
	public boolean isLiteVersion() {
		return !getPackageName().contains("full");
	}

	/**
	 * This install's device id, made once and kept in the default preferences.
	 */
	public long getDeviceIdLong() {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 means no id has been made yet; it can never be a stored id, because the mask below
		// keeps every stored id non-negative.
		long id = prefs.getLong("DEVICE_ID", -1);
		if (id == -1) {
			// Masking with Long.MAX_VALUE clears the sign bit: a drawn -5 becomes
			// 9223372036854775803, so the id always lies in 0..Long.MAX_VALUE.
			id = new Random().nextLong() & Long.MAX_VALUE;
			// commit writes synchronously, so the id is stored before it is returned and every
			// later call reads the same value.
			prefs.edit().putLong("DEVICE_ID", id).commit();
		}
		return id;
	}

	/**
	 * The owner of the local data (the first user row).
	 */
	public User getDefaultUser() {
		try {
			// An empty user table makes get(0) throw; that and any database error end in null, so
			// callers must check the result.
			return (User) DataBaseHelper.getHelper(this).getObjectList(User.class).get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<PainRecord> getRecordList() {
		return recordList;
	}

	public void setRecordList(List<PainRecord> recordList) {
		this.recordList = recordList;
	}

	public PainRecord getCurrentFilter() {
		return currentFilter;
	}

	/**
	 * Sets (or with null drops) the filter the record list is fetched through; the next fetch
	 * reloads the list.
	 */
	public void setCurrentFilter(PainRecord filter) {
		currentFilter = filter;
		// Only a real filter clears removeFilter; dropping the filter with null leaves
		// removeFilter as it was.
		if (filter != null)
			removeFilter = false;
		// Set in both cases, so the next fetch reloads even when the filter was only dropped.
		forceUpdateRecordList = true;
	}

	public boolean isFilterApplied() {
		return currentFilter != null;
	}

	public void populateModuleAccessTable() {
		moduleAccessTable = new HashMap<String, ModuleAccess>();
		try {
			// Rows are keyed by name, so a later row with the same name replaces an earlier one;
			// on an error the table keeps the rows put so far and is never null.
			for (Object row : DataBaseHelper.getHelper(this).getObjectList(ModuleAccess.class))
				moduleAccessTable.put(((ModuleAccess) row).name, (ModuleAccess) row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the local data as changed since the last sync.
	 */
	public void setChanged(boolean changed) {
		// false leaves lastChangeTime untouched; only a change moves it forward.
		if (changed)
			updateLastChangeTime();
	}

	public void updateLastChangeTime() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * The list item class for a field key (the values of the location ... aggravating_factor
	 * properties).
	 */
	public Class getCurrentClassObject(String field) {
		// Same order as the keys in fieldIndex; a field that matches no key resolves to the last
		// entry, AggravatingFactor.
		Class[] classes = {Location.class, Symptom.class, Character.class, Environment.class, AlleviatingFactor.class, AggravatingFactor.class};
		return classes[fieldIndex(field)];
	}

	/**
	 * The table linking records to the items of a field.
	 */
	public Class getCurrentMappingClassObject(String field) {
		// Parallel to getCurrentClassObject: the same field gives the table linking records to
		// that item class.
		Class[] classes = {LocationHasRecord.class, SymptomHasRecord.class, CharacterHasRecord.class, EnvironmentHasRecord.class,
				AlleviatingFactorHasRecord.class, AggravatingFactorHasRecord.class};
		return classes[fieldIndex(field)];
	}

	/**
	 * Finds field among the six field keys by comparing it, ignoring case, with each key's
	 * property value; a field that matches none gives 5, the aggravating factor slot, so the array
	 * lookups that use it never go out of bounds.
	 */
	private int fieldIndex(String field) {
		String[] keys = {"location", "symptom", "character", "environment", "alleviating_factor", "aggravating_factor"};
		for (int i = 0; i < keys.length; i++) {
			if (getProperty(keys[i]).equalsIgnoreCase(field))
				return i;
		}
		return keys.length - 1;
	}

	/**
	 * Copies the record's values and item lists into target, so later edits of the record can be
	 * told apart.
	 */
	public PainRecord populateTargetRecord(PainRecord record, PainRecord target) {
		target.id = record.id;
		target.idOnServer = record.idOnServer;
		target.type = record.type;
		target.severity = record.severity;
		target.createDate = record.createDate;
		target.updateDate = record.updateDate;
		target.recordTime = record.recordTime;
		target.lengthOfPainType = record.lengthOfPainType;
		target.lengthOfPainUnit = record.lengthOfPainUnit;
		target.lengthOfPainValue = record.lengthOfPainValue;
		target.note = record.note;
		target.deviceId = record.deviceId;
		target.user = record.user;
		target.searchCriteria = record.searchCriteria;
		// The four plain item tables are new Hashtables holding the same item objects; that is
		// enough because isValidRecord compares only their key sets.
		target.locationList = new Hashtable<Integer, Location>(record.locationList);
		target.symptomList = new Hashtable<Integer, Symptom>(record.symptomList);
		target.characterList = new Hashtable<Integer, Character>(record.characterList);
		target.environmentList = new Hashtable<Integer, Environment>(record.environmentList);
		// The factor tables hold each factor's clone() instead of the record's own objects, so
		// later edits of the record's factors do not reach the copy that sameFactors compares
		// dose, effectiveness and mode against.
		target.alleviatingFactorList = new Hashtable<Integer, AlleviatingFactor>();
		for (AlleviatingFactor factor : record.alleviatingFactorList.values())
			target.alleviatingFactorList.put(factor.id, factor.clone());
		target.aggravatingFactorList = new Hashtable<Integer, AggravatingFactor>();
		for (AggravatingFactor factor : record.aggravatingFactorList.values())
			target.aggravatingFactorList.put(factor.id, factor.clone());
		return target;
	}

	/**
	 * Whether the record holds something to save: for a new record (oldRecord null) any entered
	 * value, for an edited one any value that differs from oldRecord.
	 */
	public boolean isValidRecord(boolean isUpdate, PainRecord record, PainRecord oldRecord) {
		// A new record is compared against a fresh PainRecord, so any value that differs from its
		// defaults counts as entered.
		if (oldRecord == null)
			oldRecord = new PainRecord();
		// Each OR stops at the first difference, and the time counts only for an update. The item
		// key sets are compared before sameFactors runs, so when sameFactors is reached both
		// factor tables hold the same ids.
		return record.severity != oldRecord.severity
				|| record.lengthOfPainValue != oldRecord.lengthOfPainValue
				|| !same(record.lengthOfPainType, oldRecord.lengthOfPainType)
				|| !same(record.note, oldRecord.note)
				|| (isUpdate && !same(record.recordTime, oldRecord.recordTime))
				|| !sameItems(record.locationList, oldRecord.locationList)
				|| !sameItems(record.symptomList, oldRecord.symptomList)
				|| !sameItems(record.characterList, oldRecord.characterList)
				|| !sameItems(record.environmentList, oldRecord.environmentList)
				|| !sameItems(record.aggravatingFactorList, oldRecord.aggravatingFactorList)
				|| !sameItems(record.alleviatingFactorList, oldRecord.alleviatingFactorList)
				|| !sameFactors(record.alleviatingFactorList, oldRecord.alleviatingFactorList)
				|| !sameFactors(record.aggravatingFactorList, oldRecord.aggravatingFactorList);
	}

	/**
	 * null and the empty string count as equal either way: same(null, "") and same("", null) are
	 * true, same("a", null) is false.
	 */
	private static boolean same(Object a, Object b) {
		return a == null ? b == null || "".equals(b) : a.equals(b) || ("".equals(a) && b == null);
	}

	private static boolean sameItems(Hashtable<Integer, ?> a, Hashtable<Integer, ?> b) {
		// Only the item ids matter: tables keyed {1, 4} and {4, 1} are the same, and a different
		// item under the same id is not seen.
		return a.keySet().equals(b.keySet());
	}

	private static boolean sameFactors(Hashtable<Integer, ? extends com.calrinor.mmp.db.dao.MedicationFactor> a,
			Hashtable<Integer, ? extends com.calrinor.mmp.db.dao.MedicationFactor> b) {
		// Walks a's ids and looks each up in b; the key sets already matched, so y is found. The
		// dose is compared for both kinds, effectiveness and mode only for alleviating factors.
		for (Integer id : a.keySet()) {
			com.calrinor.mmp.db.dao.MedicationFactor x = a.get(id), y = b.get(id);
			if (!same(x.medicationDoseValue, y.medicationDoseValue)
					|| (x instanceof AlleviatingFactor && (((AlleviatingFactor) x).isEffective != ((AlleviatingFactor) y).isEffective
							|| ((AlleviatingFactor) x).mode != ((AlleviatingFactor) y).mode)))
				return false;
		}
		return true;
	}

	public void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a view there is no window token, so nothing is hidden.
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Analytics of a tap on a control of a screen.
	 */
	public void sendClick(Activity activity, String label) {
		// Only writes a verbose log line with the screen's class name and the label.
		Log.v(TAG, "click " + activity.getClass().getSimpleName() + ": " + label);
	}

	/**
	 * Analytics of a chosen menu option.
	 */
	public void sendOptionSelect(Activity activity, String label) {
		Log.v(TAG, "option " + activity.getClass().getSimpleName() + ": " + label);
	}

	/**
	 * Fills a record list header: the filter label (its bar coloured when a filter applies), the
	 * number of records found, and the lite warning with its line when the list is capped.
	 */
	public void setViewRecordsHeader(TextView filterTv, TextView countTv, TextView liteWarningTv, View line) {
		// Label and bar colour both follow isFilterApplied, so a null currentFilter shows the
		// no-filter label on the not-applied colour.
		filterTv.setText(isFilterApplied() ? R.string.filter_apply_record_label : R.string.filter_no_record_label);
		((View) filterTv.getParent()).setBackgroundColor(getResources().getColor(
				isFilterApplied() ? R.color.filter_applied_color : R.color.filter_not_applied_color));
		// getQuantityString picks the plural form for totalResultCount and also formats that count
		// into the text.
		countTv.setText(getResources().getQuantityString(R.plurals.records_found_label, totalResultCount, totalResultCount));
		// The warning shows only when the lite cap cut the list: 120 matched with 100 loaded shows
		// it, 80 matched with 80 loaded hides it, and a null list hides it.
		int lite = isLiteVersion() && recordList != null && totalResultCount > recordList.size() ? View.VISIBLE : View.GONE;
		liteWarningTv.setVisibility(lite);
		line.setVisibility(lite);
	}

	/**
	 * The "auth" token of the user's account, or null without an account or token. Blocks: call
	 * it off the main thread.
	 */
	public String getToken() {
		// Only the first account of the app's type is used.
		Account[] accounts = AccountManager.get(this).getAccountsByType(AccountsUtil.ACCOUNT_TYPE);
		try {
			// With notifyAuthFailure true, AccountManager posts a notification when the user must
			// sign in again; any exception while waiting for the token ends as null.
			return accounts.length == 0 ? null : AccountManager.get(this).blockingGetAuthToken(accounts[0], "auth", true);
		} catch (Exception e) {
			Log.e(TAG, "cannot get the account's token", e);
			return null;
		}
	}

	/** The open create/edit record screen's mediator, told when a list it shows changes. */
	public com.calrinor.mmp.main.view.CreatePainRecordActivityMediator createRecordMediator;

	public void datasetChanged() {
		// Nothing is told while createRecordMediator is null.
		if (createRecordMediator != null)
			createRecordMediator.datasetChanged();
	}

	/**
	 * The operator spinners' label of a stored filter operator ("==", ">", "<", "><"); "All" for
	 * none.
	 */
	public String getReverseOperator(String operator) {
		// Operators and labels are parallel arrays: "><" gives the in-between label, and null or
		// any other string falls through to the All label.
		String[] operators = { "==", ">", "<", "><" };
		int[] labels = { R.string.equal_spinner_label, R.string.greater_spinner_label, R.string.less_spinner_label,
				R.string.in_between_spinner_label };
		for (int i = 0; i < operators.length; i++) {
			if (operators[i].equals(operator))
				return getString(labels[i]);
		}
		return getString(R.string.all_spinner_label);
	}

	/**
	 * This app's page in the store it is built for (target_market_string).
	 */
	public String getMarketUrl() {
		String market = getString(R.string.target_market_string);
		// The T store URL takes no argument; the Amazon and Google Play URLs are formats filled
		// with the package name, Google Play serving any other market.
		if (market.equals(getString(R.string.market_tstore_korea)))
			return getString(R.string.tstorekr_market_app_url);
		return getString(market.equals(getString(R.string.market_amazon)) ? R.string.amazon_market_app_url
				: R.string.google_play_market_app_url, getPackageName());
	}

	/**
	 * The records of the list that hold the item named fieldName of the field fieldClass (a field
	 * key value, e.g. "Location"); for alleviating factors isEffective, when set, must match too.
	 */
	public List<PainRecord> fineTuneRecordList(String fieldClass, String fieldName, Boolean isEffective) {
		List<PainRecord> list = new ArrayList<PainRecord>();
		// Precondition: recordList has been loaded.
		for (PainRecord record : recordList) {
			// Same order as fieldIndex, so the field key picks the matching table; an unknown
			// field searches the aggravating factors.
			Hashtable<Integer, ?>[] lists = new Hashtable[] { record.locationList, record.symptomList, record.characterList,
					record.environmentList, record.alleviatingFactorList, record.aggravatingFactorList };
			for (Object item : lists[fieldIndex(fieldClass)].values()) {
				// Items match by exact, case-sensitive name; a null isEffective skips the check,
				// and the check never applies to non-alleviating items.
				if (((com.calrinor.mmp.db.dao.interfaces.IBaseDataAware) item).getName().equals(fieldName) && (isEffective == null
						|| !(item instanceof AlleviatingFactor) || ((AlleviatingFactor) item).isEffective == isEffective)) {
					list.add(record);
					// break adds each record at most once, even when several of its items match.
					break;
				}
			}
		}
		return list;
	}

	/**
	 * The title of a field (a getProperty field value) as its record section shows it; any other
	 * text (a list that is no field) as it is.
	 */
	public String getHeaderInLocalLanguage(String field, boolean isPlural) {
		String[] keys = { "location", "symptom", "character", "environment", "alleviating_factor", "aggravating_factor" };
		int[] titles = { R.string.record_section_location, R.string.record_section_symptom, R.string.record_section_character,
				R.string.record_section_environment, R.string.record_section_alleviating, R.string.record_section_aggravating };
		for (int i = 0; i < keys.length; i++) {
			// Same keys and order as fieldIndex, but an unmatched field is returned unchanged
			// instead of falling back.
			if (getProperty(keys[i]).equalsIgnoreCase(field))
				return getString(titles[i]);
		}
		return field;
	}
}
