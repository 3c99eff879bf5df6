/*
 * A Service that puts one round Ads button in an overlay window at the top left of the screen;
 * instance holds the running service, set in onCreate and cleared in onDestroy. A tap hides the
 * button and asks Gosu to play its loaded ad, handing over callback, whose onAdsClosed shows the
 * button again. removeButton nulls mButton after taking the view off the window, so a second
 * removal or a late onAdsClosed does nothing.
 */
package com.dalrolia.sdk;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrolia.sdk.object.OnSingleClickListener;
import com.dalrolia.sdk.utils.CommonUtilities;

/** The floating button over the game; a tap shows the ad loaded with loadGosuAds, and does nothing while none is. */
public class FloatingView extends Service {
	public static FloatingView instance;

	private WindowManager mWindowManager;
	private TextView mButton;

	public interface FloatingCallbackListener {
		void onAdsClosed();
	}

	private FloatingCallbackListener callback = new FloatingCallbackListener() {
		@Override
		public void onAdsClosed() {
			if (mButton != null)
				mButton.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		int size = (int) CommonUtilities.convertDpToPixel(56, this);

		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(Color.parseColor("#E65100"));
		shape.setStroke(2, Color.WHITE);

		mButton = new TextView(this);
		mButton.setText("Ads");
		mButton.setTextColor(Color.WHITE);
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mButton.setTypeface(null, Typeface.BOLD);
		mButton.setGravity(Gravity.CENTER);
		mButton.setBackground(shape);
		mButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The check comes before hiding, so the button stays visible when there is nothing
				// to show.
				if (Gosu.mGosu.dgGosuAds == null)
					return;
				mButton.setVisibility(View.GONE);
				Gosu.mGosu.showGosuAdsForFloating(callback);
			}
		});

		// TYPE_APPLICATION_OVERLAY is used from Android O on and TYPE_PHONE before it;
		// FLAG_NOT_FOCUSABLE lets key input go on to the game underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.START;
		params.x = 0;
		// Placed two button sizes down; for example, 56dp at 160 dpi is 56 px, so y is 112.
		params.y = size * 2;
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowManager.addView(mButton, params);
	}

	private void removeButton() {
		if (mButton != null) {
			mWindowManager.removeView(mButton);
			mButton = null;
		}
	}

	public void removeFloating() {
		removeButton();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// also called directly by Gosu.gosuSDKOnDestroy, so it may run twice; stop so a new start adds the button again
		removeButton();
		instance = null;
		stopSelf();
		super.onDestroy();
	}
}
