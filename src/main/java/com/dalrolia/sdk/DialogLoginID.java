/*
 * A dialog for signing in with a user name and password. The login button checks that both fields
 * are filled, then posts them with the client and device ids; an answer holding access_token saves
 * the token and opens DialogMain with the same mListener. Any other answer shows the server's own
 * error text, while a network or JSON failure shows a fixed retry message. The Back button and the
 * back key both dismiss this dialog and ask Gosu to show the login again. mListener is passed
 * along unchanged and is told the result only further down the chain.
 */
package com.dalrolia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolia.sdk.asyntasks.AsyncTaskEntry;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntryDelegate;
import com.dalrolia.sdk.object.OnSingleClickListener;
import com.dalrolia.sdk.utils.CommonUtilities;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Login with an ID account: user name and password to the ID server, then the saved-token path of DialogMain. */
public class DialogLoginID extends Dialog {

	/**
	 * The game implements this to hear the result of a login; among the classes shown,
	 * DialogSecurity calls onLoginSuccessful and this class calls neither method itself.
	 */
	public interface OnLoginListener {
		void onLoginSuccessful(String userID, String userName, String accessToken);

		void onLoginFailed();
	}

	public interface OnLogoutListener {
		void onLogoutSuccessful();

		void onLogoutFailed();
	}

	private Context mContext;
	private OnLoginListener mListener;
	private EditText edtUserName, edtPassword;

	public DialogLoginID(Context context, OnLoginListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable d = new ColorDrawable(Color.WHITE);
		// Alpha 0 makes the window background fully transparent, so only the rounded panel built
		// in createDialog is seen.
		d.setAlpha(0);
		this.getWindow().setBackgroundDrawable(d);
		setContentView(createDialog());

		// Only the key-up of back is handled and consumed, so back() runs once per press and the
		// dialog's own back handling does not also act on that event.
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// the back key goes back to the login dialog
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					back();
					return true;
				}
				return false;
			}
		});
		this.setCanceledOnTouchOutside(false);
	}

	private LinearLayout createDialog() {
		boolean en = GosuSDKUtils.checkLanguage();
		int padding = (int) CommonUtilities.convertDpToPixel(20, mContext);
		int radius = (int) CommonUtilities.convertDpToPixel(5, mContext);
		// The width is the shorter screen side less 60dp, so the panel fits either orientation;
		// for a 1080 by 1920 screen at 420 dpi, 60dp is 157.5 px cast to 157, giving 923.
		int dialogWidth = Math.min(GosuSDKConstant.sizeWidth, GosuSDKConstant.sizeHeight)
				- (int) CommonUtilities.convertDpToPixel(60, mContext);

		LinearLayout layout = new LinearLayout(mContext);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(1, Color.parseColor(GosuSDKConstant.color_border));
		gradientDrawable.setCornerRadius(radius);
		gradientDrawable.setColor(Color.parseColor(GosuSDKConstant.color_bg));
		layout.setBackground(gradientDrawable);
		layout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setMinimumWidth(dialogWidth);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding / 2, padding, padding / 2);

		TextView mTitle = new TextView(mContext);
		mTitle.setText(en ? "Login with ID" : "Đăng nhập tài khoản ID");
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		mTitle.setTextColor(Color.parseColor(GosuSDKConstant.color_black));
		mTitle.setPadding(0, 0, 0, padding / 2);
		layout.addView(mTitle);

		edtUserName = new EditText(mContext);
		// The views get fixed ids 1 to 4 (name, password, login, back) so they can be looked up
		// with findViewById.
		edtUserName.setId(1);
		edtUserName.setHint(en ? "User name" : "Tên tài khoản");
		edtUserName.setSingleLine(true);
		layout.addView(edtUserName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		edtPassword = new EditText(mContext);
		edtPassword.setId(2);
		edtPassword.setHint(en ? "Password" : "Mật khẩu");
		edtPassword.setSingleLine(true);
		edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(edtPassword, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		GradientDrawable gradientDrawable_id = new GradientDrawable();
		gradientDrawable_id.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable_id.setCornerRadius(radius);
		gradientDrawable_id.setColor(Color.parseColor(GosuSDKConstant.color_yellow));

		Button btnLogin = new Button(mContext);
		btnLogin.setId(3);
		LinearLayout.LayoutParams paramsLogin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsLogin.setMargins(0, padding / 2, 0, 0);
		btnLogin.setLayoutParams(paramsLogin);
		btnLogin.setBackground(CommonUtilities.makeDrawableSelector(gradientDrawable_id, gradientDrawable_id));
		btnLogin.setText(en ? "Login" : "Đăng nhập");
		// A null transformation keeps the label in the case it was written in instead of the
		// button's default all caps.
		btnLogin.setTransformationMethod(null);
		btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		btnLogin.setTypeface(null, Typeface.BOLD);
		btnLogin.setTextColor(Color.parseColor(GosuSDKConstant.color_white));
		btnLogin.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The user name is trimmed but the password is taken as typed, so spaces inside a
				// password count, and a name of only spaces counts as empty.
				String userName = edtUserName.getText().toString().trim();
				String password = edtPassword.getText().toString();
				if (userName.length() == 0 || password.length() == 0) {
					if (GosuSDKUtils.checkLanguage()) {
						Gosu.mGosu.showConfirmDialog("Error!", "Please enter your user name and password.");
					} else {
						Gosu.mGosu.showConfirmDialog("Thông báo!", "Vui lòng nhập tên tài khoản và mật khẩu.");
					}
					return;
				}
				callLoginID(userName, password);
			}
		});
		layout.addView(btnLogin);

		Button btnBack = new Button(mContext);
		btnBack.setId(4);
		btnBack.setBackgroundColor(Color.TRANSPARENT);
		btnBack.setText(en ? "Back" : "Quay lại");
		btnBack.setTransformationMethod(null);
		btnBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		btnBack.setTextColor(Color.parseColor(GosuSDKConstant.color_gray));
		btnBack.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				back();
			}
		});
		layout.addView(btnBack);
		return layout;
	}

	/** Back to the login dialog, through Gosu so that it gets the Activity's results again. */
	private void back() {
		// Dismissing before showLogin keeps the two dialogs from being on screen together.
		dismiss();
		Gosu.mGosu.showLogin(mListener);
	}

	private void callLoginID(String userName, String password) {
		AsyncTaskEntryDelegate observer = new AsyncTaskEntryDelegate() {
			@Override
			public void onStart(int url_stat) {
				// The loading dialog shown here is hidden again first thing in both onSuccess and
				// onFailure.
				Gosu.mGosu.showLoadingDialog(mContext, true);
			}

			@Override
			public void onSuccess(int url_stat, String result) {
				Gosu.mGosu.showLoadingDialog(mContext, false);
				try {
					JSONObject json = new JSONObject(result);
					// Success is judged only by the presence of access_token in the answer.
					if (json.has("access_token")) {
						GosuSDKUtils.saveAccessToken(mContext, json.getString("access_token"));
						// The token is saved and this dialog dismissed before DialogMain starts,
						// so the next step sees the new token and only one login dialog is up.
						dismiss();
						// the saved-token path: freshtoken, profile, DialogSecurity
						new DialogMain(mContext, mListener).showDialog();
					} else {
						// error_description is preferred, then error, and the message is empty
						// when the answer has neither, since optString defaults to "".
						Gosu.mGosu.showConfirmDialog(GosuSDKUtils.checkLanguage() ? "Error!" : "Thông báo!",
								json.optString("error_description", json.optString("error")));
					}
				} catch (JSONException e) {
					// A malformed answer is treated like a network failure: onFailure hides the
					// loading dialog again and shows the retry message.
					onFailure(url_stat, e.getMessage());
				}
			}

			@Override
			public void onFailure(int url_stat, String msg) {
				Gosu.mGosu.showLoadingDialog(mContext, false);
				if (GosuSDKUtils.checkLanguage()) {
					Gosu.mGosu.showConfirmDialog("Error!", "Can't login with ID account, please try again.");
				} else {
					Gosu.mGosu.showConfirmDialog("Thông báo!", "Không thể đăng nhập tài khoản ID, vui lòng thử lại.");
				}
			}
		};
		final AsyncTaskEntry response = new AsyncTaskEntry(observer);
		// Request code 5 is only echoed back as url_stat to the observer; the body is the
		// form-encoded string from getLoginIDParams.
		response.executePost(5, "https://id.login-portal.example/auth/login", GosuSDKUtils.getLoginIDParams(userName, password, mContext));
	}
}
