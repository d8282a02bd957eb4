package com.calrinor.mmp.results.controller;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Placeholder: issue 6 completes this command.
 */
public class ChartInitCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
	}
}
