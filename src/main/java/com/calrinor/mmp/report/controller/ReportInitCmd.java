package com.calrinor.mmp.report.controller;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Placeholder: issue 11 completes this command.
 */
public class ReportInitCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
	}
}
