/*
 * View helpers: dp to pixels scaled by densityDpi over 160, so 10dp is 30 px at 480 dpi, and a
 * two-state selector drawable.
 */
package com.dalrolia.sdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

public class CommonUtilities {

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	public static StateListDrawable makeDrawableSelector(Drawable normal, Drawable pressed) {
		StateListDrawable selector = new StateListDrawable();
		// The pressed state must be added before the empty state set, which matches every state
		// and would otherwise always win.
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] {}, normal);
		return selector;
	}
}
