/*
 * The notification body must be a Context. On every run, ProfileOptionsProxy.tempProfile is
 * replaced by the account's stored profile, so unsaved edits to it are dropped.
 */
package com.calrinor.mmp.main.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrinor.mmp.main.model.CompletenessProxy;
import com.calrinor.mmp.settings.ProfileOptionsProxy;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.util.GeneralUtils;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * fetch_completeness_notification: the profile being edited starts as the account's; online it is
 * fetched from the server (CompletenessProxy), offline the stored completeness is answered.
 */
public class FetchCompletenessCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		Context context = (Context) notification.getBody();
		ProfileOptionsProxy.tempProfile = AccountsUtil.getUserProfile(context);
		if (GeneralUtils.isInternet(context)) {
			CompletenessProxy proxy = new CompletenessProxy(CompletenessProxy.class.getName(), context);
			// Registered on the facade before updateCompleteness runs. A proxy registered earlier
			// under the same name is replaced.
			getFacade().registerProxy(proxy);
			proxy.updateCompleteness();
		} else if (ProfileOptionsProxy.tempProfile != null) {
			// Posted, as the screen's mediator asks before it is registered.
			final int completeness = ProfileOptionsProxy.tempProfile.getCompleteness();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					sendNotification("fetch_completeness_result_notification", completeness);
				}
			});
		}
	}
}
