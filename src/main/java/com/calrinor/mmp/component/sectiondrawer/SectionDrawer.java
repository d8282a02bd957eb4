/*
 * Draws a screen's rows into a layout through one shared drawer per subclass. getInstance builds
 * the drawer on first request and caches it, and the two short drawSection overloads fill in nulls
 * before calling the subclass's full drawSection.
 */
package com.calrinor.mmp.component.sectiondrawer;

import android.app.Activity;
import android.widget.LinearLayout;

import com.calrinor.mmp.db.dao.PainRecord;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a screen's accordion (one row per section) into a container. One drawer per class,
 * shared by the screens that use it.
 */
public abstract class SectionDrawer {

	/**
	 * Keyed by the exact class asked for, so each subclass gets its own single instance; entries
	 * are added once and never removed.
	 */
	private static final Map<Class<?>, SectionDrawer> instances = new HashMap<Class<?>, SectionDrawer>();

	/**
	 * Synchronized so that two first requests cannot build two drawers. A class without an
	 * accessible no-argument constructor fails here with an IllegalStateException wrapping the
	 * cause.
	 */
	public static synchronized <T extends SectionDrawer> T getInstance(Class<T> cls) {
		SectionDrawer drawer = instances.get(cls);
		if (drawer == null) {
			try {
				drawer = cls.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			instances.put(cls, drawer);
		}
		return cls.cast(drawer);
	}

	/**
	 * Draws into accordion_layout, for a screen without a mediator or record.
	 */
	public void drawSection(Activity activity, LinearLayout accordion_layout) {
		drawSection(activity, accordion_layout, null, null, false);
	}

	/**
	 * Draws into the activity's accordion_ll.
	 */
	public void drawSection(Activity activity, Mediator activityMediator, PainRecord record, boolean isFilter) {
		drawSection(activity, null, activityMediator, record, isFilter);
	}

	/**
	 * Draws the sections into accordion_layout (the activity's accordion_ll when null) for the
	 * screen's mediator; record is the record or filter the sections edit, isFilter tells which.
	 */
	public abstract void drawSection(Activity activity, LinearLayout accordion_layout, Mediator activityMediator,
			PainRecord record, boolean isFilter);
}
