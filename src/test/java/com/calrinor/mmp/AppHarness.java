package com.calrinor.mmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calrinor.mmp.db.DataBaseHelper;
import com.calrinor.mmp.main.MainActivity;
import com.calrinor.mmp.main.SplashActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: each test starts from a new process state (no facades, no open
 * database) and can start the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	@Before
	public void resetProcessState() throws Exception {
		Facade.removeCore("main_module");
		Facade.removeCore("report_module");
		Field instances = DataBaseHelper.class.getDeclaredField("INSTANCES");
		instances.setAccessible(true);
		instances.set(null, null);
	}

	/**
	 * Starts the launcher and returns the home screen it opens once the records are loaded.
	 */
	protected MainActivity startApp() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return Robolectric.buildActivity(MainActivity.class, waitForStartedActivity(splash)).setup().get();
	}

	/**
	 * Runs the main looper until the activity starts another one (from any thread), and returns
	 * its intent.
	 */
	protected Intent waitForStartedActivity(Activity activity) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(10);
		}
		throw new AssertionError("no activity started by " + activity);
	}
}
