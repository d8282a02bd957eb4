/*
 * Replaces any profile mediator with a new one built around the notification body. Removing first
 * matters, because otherwise the facade would keep the old mediator bound to an earlier screen.
 */
package com.calrinor.mmp.main.controller;

import com.calrinor.mmp.main.view.MyProfileActivityMediator;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * load_my_profile_screen_notification: sets up the profile screen (its mediator fetches the
 * completeness and draws the sections).
 */
public class LoadMyProfileScreenCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		getFacade().removeMediator(MyProfileActivityMediator.class.getName());
		getFacade().registerMediator(new MyProfileActivityMediator(MyProfileActivityMediator.class.getName(), notification.getBody()));
	}
}
