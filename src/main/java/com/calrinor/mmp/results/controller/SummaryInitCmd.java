/*
 * Sending this notification has no effect: execute reads neither the notification nor its body.
 */
package com.calrinor.mmp.results.controller;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * summary_init_notification (ReportFacade.startSummaryActivity). The summary tab sets itself up
 * from its own handler, so nothing is left for this command to do.
 */
public class SummaryInitCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
	}
}
