/*
 * Stores the reminder's time and on/off state; schedule turns them into an alarm. The alarm
 * changes only when schedule is called again.
 */
package com.calrinor.mmp.db.dao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calrinor.mmp.main.SplashActivity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The daily reminder to record pain; when active it opens the app at reminderTime each day.
 */
@DatabaseTable
public class Reminder implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int id;

	@DatabaseField
	public long reminderTime;

	@DatabaseField
	public boolean isActive;

	/**
	 * Sets (or, when inactive, cancels) the daily alarm that opens the app.
	 */
	public void schedule(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The id is the request code, so each reminder has its own pending intent, and a later
		// call with the same id updates it rather than adding another.
		PendingIntent intent = PendingIntent.getActivity(context, id, new Intent(context, SplashActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Cancelling first means a changed time, or a switch to inactive, leaves no earlier alarm
		// behind.
		alarmManager.cancel(intent);
		if (isActive)
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, reminderTime, AlarmManager.INTERVAL_DAY, intent);
	}
}
