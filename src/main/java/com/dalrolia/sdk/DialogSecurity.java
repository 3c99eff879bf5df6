/*
 * Ends a login. show() checks GosuSDKConstant.SmsStatus and either displays a notice with one
 * Continue button or skips it. Both ways end in goOn, which dismisses the dialog and calls
 * onLoginSuccessful with the user id and name held in GosuSDKConstant and the access token read
 * back from preferences. Those statics and the saved token must be set before show() is called,
 * because goOn reads them at that moment and not at construction.
 */
package com.dalrolia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolia.sdk.DialogLoginID.OnLoginListener;
import com.dalrolia.sdk.object.OnSingleClickListener;
import com.dalrolia.sdk.utils.CommonUtilities;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;

/** The last step of every login: a notice when no phone secures the account, then the game is told. */
public class DialogSecurity extends Dialog {

	private Context mContext;
	private OnLoginListener mListener;

	public DialogSecurity(Context context, OnLoginListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable d = new ColorDrawable(Color.WHITE);
		d.setAlpha(0);
		// A transparent window background, so only the rounded panel shows.
		this.getWindow().setBackgroundDrawable(d);
		setContentView(createDialog());
		// Neither back nor an outside touch dismisses it, so the user can only leave through
		// Continue, which reaches the listener.
		setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	private LinearLayout createDialog() {
		boolean en = GosuSDKUtils.checkLanguage();
		int padding = (int) CommonUtilities.convertDpToPixel(20, mContext);

		LinearLayout layout = new LinearLayout(mContext);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(1, Color.parseColor(GosuSDKConstant.color_border));
		gradientDrawable.setCornerRadius(CommonUtilities.convertDpToPixel(5, mContext));
		gradientDrawable.setColor(Color.parseColor(GosuSDKConstant.color_bg));
		layout.setBackground(gradientDrawable);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(mContext);
		title.setText(en ? "Secure your account" : "Bảo mật tài khoản");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		title.setTypeface(null, Typeface.BOLD);
		title.setTextColor(Color.parseColor(GosuSDKConstant.color_black));
		layout.addView(title);

		TextView message = new TextView(mContext);
		message.setText(en ? "No phone number secures this account yet. Add one to keep your account safe."
				: "Tài khoản chưa được bảo mật bằng số điện thoại. Hãy thêm số điện thoại để bảo vệ tài khoản.");
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		message.setTextColor(Color.parseColor(GosuSDKConstant.color_black));
		message.setPadding(0, padding / 2, 0, padding / 2);
		layout.addView(message);

		GradientDrawable gradientDrawable_btn = new GradientDrawable();
		gradientDrawable_btn.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable_btn.setCornerRadius(CommonUtilities.convertDpToPixel(5, mContext));
		gradientDrawable_btn.setColor(Color.parseColor(GosuSDKConstant.color_yellow));

		Button btnContinue = new Button(mContext);
		// The same drawable for pressed and normal, so the button keeps one look when pressed.
		btnContinue.setBackground(CommonUtilities.makeDrawableSelector(gradientDrawable_btn, gradientDrawable_btn));
		btnContinue.setText(en ? "Continue" : "Tiếp tục");
		btnContinue.setTransformationMethod(null);
		btnContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		btnContinue.setTypeface(null, Typeface.BOLD);
		btnContinue.setTextColor(Color.parseColor(GosuSDKConstant.color_white));
		btnContinue.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				goOn();
			}
		});
		layout.addView(btnContinue);
		return layout;
	}

	/** Shows the notice when no phone secures the account (SmsStatus 0), else goes on at once. */
	@Override
	public void show() {
		// Any other value, such as 1, skips the notice and no window appears; goOn's dismiss then
		// runs on a dialog that was never shown.
		if (GosuSDKConstant.SmsStatus == 0) {
			super.show();
		} else {
			goOn();
		}
	}

	private void goOn() {
		// dismiss comes before the callback so the game's code runs with this dialog already gone;
		// getAccessToken gives "" when no token was saved.
		dismiss();
		mListener.onLoginSuccessful(GosuSDKConstant.response_userid, GosuSDKConstant.username,
				GosuSDKUtils.getAccessToken(mContext));
	}
}
