/*
 * Runs the app's start under Robolectric with native graphics and saves the screen it reaches as a
 * PNG image. shot lays out the window's root view at a fixed 480 by 800 pixels, draws it into a
 * bitmap of that size and compresses it to the file.
 */
package com.calrinor.mmp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (not a test: it asserts nothing) and writes the screen it
 * reaches to target/start.png. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

	@Test
	public void start() throws Exception {
		shot(startApp(), "target/start.png");
	}

	/**
	 * Draws the activity's window at 480x800 into a PNG file.
	 */
	public static void shot(Activity activity, String file) throws Exception {
		View v = activity.getWindow().getDecorView().getRootView();
		// The root view is measured and laid out at exactly the bitmap's size before drawing, so
		// it fills the 480x800 bitmap.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
