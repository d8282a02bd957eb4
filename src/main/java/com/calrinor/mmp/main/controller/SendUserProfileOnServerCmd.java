/*
 * The body must be a Context. Registering the proxy under its class name is this command's only
 * step; any upload work belongs to the proxy once it is registered.
 */
package com.calrinor.mmp.main.controller;

import android.content.Context;

import com.calrinor.mmp.main.model.SendUserProfileOnServerProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * send_user_profile_on_server_notification: uploads the stored profile; the screen that sent it
 * closes once it is sent.
 */
public class SendUserProfileOnServerCmd extends SimpleCommand {

	@Override
	public void execute(INotification notification) {
		getFacade().registerProxy(new SendUserProfileOnServerProxy(SendUserProfileOnServerProxy.class.getName(),
				(Context) notification.getBody()));
	}
}
