package com.calrinor.mmp.exim.controller;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.calrinor.mmp.R;
import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.exim.view.ExImPopUpActivityMediator;
import com.calrinor.mmp.main.model.PainManagementProxy;
import com.calrinor.mmp.util.Util;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Backup and restore (appHelper.eximType "Export" or "Import"). Export copies the database to
 * external storage under backup_location, named as the backup made before an upgrade; Import
 * copies the popup's selectedFilePath over the database and reloads the records, but only when
 * that file is an SQLite database. The popup shows the outcome and closes when it succeeded.
 */
public class ExImCmd extends SimpleCommand {

	private static final String TAG = "ExIm";

	@Override
	public void execute(INotification notification) {
		ManageMyPainHelper appHelper = ManageMyPainHelper.getInstance();
		ExImPopUpActivityMediator mediator = (ExImPopUpActivityMediator) getFacade()
				.retrieveMediator(ExImPopUpActivityMediator.class.getName());
		File database = appHelper.getDatabasePath(DataBaseHelper.DATABASE_NAME);
		boolean done = true;
		String message;
		try {
			if ("Export".equals(appHelper.eximType)) {
				File exportDir = new File(Environment.getExternalStorageDirectory()
						+ appHelper.getString(R.string.backup_location));
				exportDir.mkdirs();
				Calendar date = Calendar.getInstance();
				File file = new File(exportDir, new SimpleDateFormat("yyyy-MM-dd").format(date.getTime())
						+ "-ManageMyPainBackup-" + new SimpleDateFormat("HH_mm_ss").format(date.getTime()) + ".db");
				// Closing writes everything into the database file before it is copied.
				DataBaseHelper.closeHelper();
				Util.copyFile(database, file);
				message = appHelper.getString(R.string.exim_backup_success, file.getPath());
			} else if (!isDatabase(new File(mediator.selectedFilePath))) {
				done = false;
				message = appHelper.getString(R.string.exim_restore_not_database);
			} else {
				DataBaseHelper.closeHelper();
				Util.copyFile(new File(mediator.selectedFilePath), database);
				message = appHelper.getString(R.string.exim_restore_success);
			}
		} catch (Exception e) {
			Log.e(TAG, "backup or restore failed", e);
			done = false;
			message = appHelper.getString(R.string.exim_error);
		}
		// The proxies read through the helper they were made with: give them the reopened one.
		PainManagementProxy proxy = new PainManagementProxy(PainManagementProxy.class.getName(), appHelper);
		getFacade().registerProxy(proxy);
		appHelper.painManagementProxy = proxy;
		if (done && "Import".equals(appHelper.eximType)) {
			appHelper.calendarRecord = null;
			appHelper.setCurrentFilter(null);
			sendNotification("fetch_pain_record_notification");
		}
		Toast.makeText(mediator.getActivity(), message, Toast.LENGTH_LONG).show();
		if (done)
			mediator.getActivity().finish();
	}

	/**
	 * Whether the file starts with the header every SQLite database file starts with.
	 */
	private static boolean isDatabase(File file) throws Exception {
		byte[] header = new byte[16];
		InputStream in = new FileInputStream(file);
		try {
			return in.read(header) == 16 && new String(header, "US-ASCII").equals("SQLite format 3\u0000");
		} finally {
			in.close();
		}
	}
}
