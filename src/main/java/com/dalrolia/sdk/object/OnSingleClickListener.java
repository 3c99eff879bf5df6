/*
 * onClick is final and forwards to onSingleClick only when at least 1000 ms of elapsedRealtime
 * have passed since the last forwarded click, the first click always passing; a dropped click does
 * not reset the time, and each listener instance keeps its own.
 */
package com.dalrolia.sdk.object;

import android.os.SystemClock;
import android.view.View;

/** A click listener that drops a second click that comes too soon after the first. */
public abstract class OnSingleClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_INTERVAL = 1000;
	private long mLastClickTime = 0;

	public abstract void onSingleClick(View v);

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (mLastClickTime != 0 && now - mLastClickTime < MIN_CLICK_INTERVAL)
			return;
		mLastClickTime = now;
		onSingleClick(v);
	}
}
