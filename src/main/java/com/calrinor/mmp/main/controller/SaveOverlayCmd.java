/*
 * The body must be a PainRecord. It is written directly through DataBaseHelper rather than the
 * record proxy, and the same object is returned as the result's body.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.db.dao.PainRecord;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Stores the overlay record of the notification (the one overlay row, changed now) and answers
 * overlay_default_result_notification with type "true" or "false".
 */
public class SaveOverlayCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		PainRecord overlay = (PainRecord) notification.getBody();
		// Stamped before saving, in milliseconds since the epoch, so the stored row carries the
		// time of this save.
		overlay.setUpdateDate(System.currentTimeMillis());
		boolean stored = DataBaseHelper.getHelper(ManageMyPainHelper.getAppContext()).saveOverlayRecord(overlay);
		sendNotification("overlay_default_result_notification", overlay, String.valueOf(stored));
	}
}
