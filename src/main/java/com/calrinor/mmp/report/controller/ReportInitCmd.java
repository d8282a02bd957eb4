/*
 * Prepares the report screen in a fixed order: it sets up the results, fetches the records,
 * replaces the mediator and then draws the layout.
 */
package com.calrinor.mmp.report.controller;

import com.calrinor.mmp.report.ReportCreatorActivity;
import com.calrinor.mmp.report.ReportFacade;
import com.calrinor.mmp.report.view.ReportCreatorActivityMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Sets up the report screen (the notification's body): loads the record list if it is missing or
 * marked for reload, registers a new ReportCreatorActivityMediator in place of any earlier one (a
 * second registration under the same name would be ignored) and lays the screen out.
 */
public class ReportInitCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		ReportCreatorActivity activity = (ReportCreatorActivity) notification.getBody();
		((ReportFacade) getFacade()).initResults(activity);
		sendNotification("fetch_record_notification", activity);
		// Removing first lets the new mediator, which is bound to this activity, take the name.
		getFacade().removeMediator(ReportCreatorActivityMediator.class.getName());
		ReportCreatorActivityMediator mediator = new ReportCreatorActivityMediator(ReportCreatorActivityMediator.class.getName(), activity);
		getFacade().registerMediator(mediator);
		// Runs after registration, so the mediator can already be reached through the facade while
		// it lays out.
		mediator.initLayout();
	}
}
