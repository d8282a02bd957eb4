/*
 * Gives every Robolectric test the same setup. Before each test the PureMVC cores and the cached
 * database helper are dropped, and after each test any started test server is stopped. startApp
 * goes through the launcher to the home screen, and waitFor and waitForStartedActivity run the
 * main looper while other threads finish their work.
 */
package com.calrinor.mmp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calrinor.mmp.application.ManageMyPainHelper;
import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.main.MainActivity;
import com.calrinor.mmp.main.SplashActivity;
import com.calrinor.mmp.stubserver.AppServer;
import com.calrinor.mmp.sync.AccountsUtil;
import com.calrinor.mmp.sync.network.NetworkWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: each test starts from a new process state (no facades, no open
 * database) and can start the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	@Before
	public void resetProcessState() throws Exception {
		// PureMVC multicore keeps each core statically under its key, so without removal a test
		// would inherit the previous test's mediators and proxies.
		Facade.removeCore("main_module");
		Facade.removeCore("report_module");
		// Reflection sets the private static INSTANCES to null, so no helper left by an earlier
		// test is reused.
		Field instances = DataBaseHelper.class.getDeclaredField("INSTANCES");
		instances.setAccessible(true);
		instances.set(null, null);
	}

	/** The server stand-in a test started (startServer); it stops after the test. */
	protected AppServer server;

	/**
	 * Starts the server stand-in with the user ann (password secret) and points the app's
	 * server_url at it; with signIn, ann's account is added as the login screen adds it.
	 */
	protected void startServer(boolean signIn) throws Exception {
		server = new AppServer(0);
		server.addUser("ann", "secret", "ann@example.com");
		ManageMyPainHelper app = ManageMyPainHelper.getInstance();
		Field properties = ManageMyPainHelper.class.getDeclaredField("properties");
		properties.setAccessible(true);
		((Properties) properties.get(app)).setProperty("server_url", server.getUrl());
		if (signIn)
			AccountsUtil.createAccount(app, NetworkWorker.getInstance(app).login("ann", "secret"));
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Runs the main looper, its clock going on, until the condition holds (work on other threads
	 * included); fails after about ten seconds.
	 */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round sleeps 10 ms so other threads can progress, then runs main-looper work and
		// moves its clock 10 ms so delayed posts come due; 1000 rounds give about ten seconds.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Evaluates the condition once more, so the test fails here when the rounds run out.
		assertTrue(done.call());
	}

	/**
	 * Starts the launcher and returns the home screen it opens once the records are loaded.
	 */
	protected MainActivity startApp() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Builds the home screen from the intent the splash screen started, not from a plain
		// launch.
		return Robolectric.buildActivity(MainActivity.class, waitForStartedActivity(splash)).setup().get();
	}

	/**
	 * Runs the main looper until the activity starts another one (from any thread), and returns
	 * its intent.
	 */
	protected Intent waitForStartedActivity(Activity activity) throws Exception {
		for (int i = 0; i < 1000; i++) {
			// idle runs only tasks already due and does not move the clock; the sleep below gives
			// background threads time to start the next screen.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(10);
		}
		throw new AssertionError("no activity started by " + activity);
	}
}
