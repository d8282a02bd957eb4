/*
 * Two scale animations that open and close an accordion panel vertically. The hide records itself
 * in the panel's tag and the show clears that tag, so a show started while a hide is pending
 * cancels the delayed hiding.
 */
package com.calrinor.mmp.component;

import android.view.View;
import android.view.animation.ScaleAnimation;

/**
 * Opening and closing of an accordion panel: the panel unrolls from, or rolls up to, its top edge.
 */
public class AccordionAnimation {

	/**
	 * Shows the panel at once (its content is laid out at its own height) and unrolls it. height
	 * and offset (the panel's height, the screen bottom of a fixed header) are not needed for that.
	 */
	public static class ScaleAnimToShow extends ScaleAnimation {
		public ScaleAnimToShow(int duration, View view, int height, int offset) {
			// Y scales from 0 to 1 about the default pivot (0,0), so the panel grows down from its
			// top edge.
			super(1f, 1f, 0f, 1f);
			setDuration(duration);
			view.setTag(null);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rolls the panel up and hides it once the time has passed, unless it was shown again (the
	 * panel's tag marks the hide under way).
	 */
	public static class ScaleAnimToHide extends ScaleAnimation {
		public ScaleAnimToHide(int duration, final View view) {
			super(1f, 1f, 1f, 0f);
			setDuration(duration);
			setFillAfter(true);
			view.setTag(this);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					// A later hide or a show replaced the tag, so this hide no longer applies.
					if (view.getTag() == ScaleAnimToHide.this) {
						view.setVisibility(View.GONE);
						view.clearAnimation();
					}
				}
			}, duration);
		}
	}
}
