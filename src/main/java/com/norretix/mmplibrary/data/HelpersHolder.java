/*
 * Chooses and wraps the database helper for one database: either an SQLCipher-backed helper that
 * is reached only through reflection, or a plain UnsecureHelper. The constructor picks one from
 * the encryption key, whether a readable unencrypted file already exists, the reminders flag and
 * the encryption setting, and records the choice in isSecureHelperUsed. getConnectionSource,
 * getDao and getVersion then forward to whichever helper was built. When writeDB is true no helper
 * is built, so those methods need an instance created with writeDB false.
 */
package com.norretix.mmplibrary.data;

import android.content.Context;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.norretix.mmplibrary.UpgradeModule;
import com.norretix.mmplibrary.data.unsecure.UnsecureHelper;
import com.norretix.mmpupgradelibrary.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;

public class HelpersHolder {

	private static final String TAG = HelpersHolder.class.getName();

	/**
	 * Database cipher secure helper
	 */
	public Object secureHelper;
	public UnsecureHelper unsecureHelper;
	public String securePassword;

	/**
	 * True if the cipher secure helper is used
	 */
	public boolean isSecureHelperUsed;

	/**
	 * This version is passed to whichever helper is built, including for the reminders database.
	 */
	public static final int DATABASE_VERSION = 53;
	public static final int REMINDERS_DATABASE_VERSION = 1;

	public HelpersHolder(DataBaseHelper parent, Context context, String databaseName, boolean isReminders,
			boolean writeDB) {
		securePassword = UpgradeModule.getEncryptionKey(context);
		String secureDB = databaseName;
		// A name that does not start with "/" is resolved under the app's databases directory; an
		// absolute path is used as given.
		if (!(databaseName == null) && !secureDB.startsWith("/"))
			secureDB = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/databases/"
					+ databaseName;
		File file = new File(secureDB);

		/**
		 * Check if we have non-encrypted database exists
		 */
		boolean isSecureDBExists = (file.exists() && !DataBaseHelper.isDatabaseEncryptedOrCorrupted(secureDB));

		if (!writeDB) {
			// The cipher helper is chosen only when all four conditions hold: this is not the
			// reminders database, a key is set, no readable plain file is present, and encryption
			// is enabled. In every other case the else branch opens the file unencrypted, so an
			// existing plain database stays plain.
			if (!isReminders && securePassword != null && !isSecureDBExists && Util.isDbEncryptionEnabled()) {
				boolean isDBEncryptionEnabled = Util.isDbEncryptionEnabled();
				if (isDBEncryptionEnabled) {
					// The native libraries are loaded before the helper is built; a failure here
					// is only logged, so it shows up later when the helper is constructed or used.
					try {
						Class sqLiteSecureDatabaseClass = Class.forName("net.sqlcipher.database.SQLiteDatabase");
						Method loadLibsMethod = sqLiteSecureDatabaseClass.getMethod("loadLibs", Context.class);
						loadLibsMethod.invoke(null, context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				/**
				 * Load cipher database
				 */
				isSecureHelperUsed = true;
				Class<?> sqLiteSecureDatabaseClass;
				Class<?> cursorFactoryClass;
				try {
					sqLiteSecureDatabaseClass = Class.forName("net.sqlcipher.database.SQLiteDatabase");
					cursorFactoryClass = Class.forName("net.sqlcipher.database.SQLiteDatabase$CursorFactory");
					// The cipher classes are named only as strings, so this class compiles without
					// them on the classpath. The constructor is matched on the exact parameter
					// list below, and a null cursor factory is passed to it.
					Constructor<?> secureHelperClassConstructor = Class.forName("com.calrinor.mmp.db.cipher.SecureHelper").getConstructor(
							String.class,
							DataBaseHelper.class,
							Context.class,
							String.class,
							cursorFactoryClass,
							int.class, // database version
							int.class); // ORMLite config resource
					secureHelper = secureHelperClassConstructor.newInstance(securePassword, parent, context, databaseName, null, DATABASE_VERSION, R.raw.ormlite_config);
				} catch (Exception e) {
					e.printStackTrace();
					// Without its helper the database cannot be opened at all.
					throw new RuntimeException(e);
				}
			} else {
				/**
				 * Reminders helper, an existing plain database, no password defined or encryption
				 * disabled - load unsecured helper
				 */
				unsecureHelper = new UnsecureHelper(parent, context, databaseName, null, DATABASE_VERSION,
						R.raw.ormlite_config);
			}
		}
	}

	public ConnectionSource getConnectionSource() {
		// The methods are looked up by name at runtime. A renamed or changed signature on the
		// cipher helper shows up only as a logged exception and a null result, or an SQLException
		// from getDao.
		if (isSecureHelperUsed) {
			try {
				Class secureHelper_class = secureHelper.getClass();
				Method secureHelper_getConnectionSource = secureHelper_class.getMethod("getConnectionSource");
				return (ConnectionSource) secureHelper_getConnectionSource.invoke(secureHelper);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return unsecureHelper.getConnectionSource();
		}
	}

	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		if (isSecureHelperUsed) {
			try {
				Class secureHelper_class = secureHelper.getClass();
				// Any reflection failure, including an exception thrown inside the helper's own
				// getDao, is wrapped in an SQLException, so callers handle one exception type for
				// both helpers.
				Method secureHelper_getDao = secureHelper_class.getMethod("getDao", new Class[] { Class.class });
				return (D) secureHelper_getDao.invoke(secureHelper, new Object[] { clazz });
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e);
			}
		} else {
			return unsecureHelper.getDao(clazz);
		}

	}

	public int getVersion() {
		String tempSecure = securePassword;
		// The cipher database is opened with the stored key before its version is read; any
		// failure along the way returns 0.
		if (isSecureHelperUsed) {
			try {
				Class secureHelper_class = secureHelper.getClass();
				Method secureHelper_getReadableDatabase = secureHelper_class.getMethod("getReadableDatabase",
						String.class);
				Object db = secureHelper_getReadableDatabase.invoke(secureHelper, tempSecure);
				Class db_class = db.getClass();
				Method db_getVersion = db_class.getMethod("getVersion");
				return (Integer) db_getVersion.invoke(db);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return unsecureHelper.getReadableDatabase().getVersion();
		}
	}
}
