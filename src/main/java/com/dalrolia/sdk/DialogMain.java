/*
 * Shows a non-cancelable login dialog that offers Facebook, Google, ID-account and guest play, and
 * drives each choice to a saved access token followed by a profile fetch. Facebook and Google
 * first sign in on the device, then trade that identity with the ID server for a token; guest play
 * registers directly, and showDialog refreshes a stored token instead of showing anything. Every
 * successful path ends in getIDProfile, which fills the static GosuSDKConstant user fields,
 * persists them through GosuSDKUtils, dismisses this dialog and opens DialogSecurity. The host
 * activity must forward its onActivityResult to checkFBCallbackManagerResult, or neither social
 * login can complete.
 */
package com.dalrolia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.dalrolia.sdk.DialogLoginID.OnLoginListener;
import com.dalrolia.sdk.DialogLoginID.OnLogoutListener;
import com.dalrolia.sdk.DialogWebview.OpenIDListener;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntry;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntryDelegate;
import com.dalrolia.sdk.object.OnSingleClickListener;
import com.dalrolia.sdk.utils.CommonUtilities;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;
import com.dalrolia.sdk.utils.OtherService;
import com.dalrolia.sdk.utils.ServiceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole view tree is built in code. mContext must be an Activity, because every login path
 * casts it to Activity for runOnUiThread or startActivityForResult.
 */
public class DialogMain extends Dialog {
	
	private Context mContext;
	private LinearLayout mDialog;
	private TextView mTitle;	
	private Button btnF, btnLogin, btnPlaynow;
	/**
	 * Pixel size set by SwitchScreen and read by createDialog; the dialog is always square because
	 * the height is copied from the width.
	 */
	private int dialogHeight, dialogWidth;
	/**
	 * Kept for the whole lifetime of the dialog and handed on to DialogLoginID, DialogSecurity,
	 * Gosu.mGosu.showLogin and the profile task, so every later screen reports to the same caller.
	 */
	private OnLoginListener mListener;
	
	/*---------------------------- Begin init Google params ----------------------------*/
	private GoogleSignInClient mGoogleSignInClient;
	/*---------------------------- End init Google params ------------------------------*/

	private OpenIDListener loginGGCallback = new OpenIDListener() {
		
		// link_redirect is ignored. The callback only posts getIDProfile to the UI thread, so it
		// relies on a token already saved by an earlier step.
		@Override
		public void loginGGFinished(String link_redirect) {
			((Activity) mContext).runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					getIDProfile();
				}
			});
		}

	};

	
	public DialogMain(Context context, OnLoginListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		// requestWindowFeature has to run before setContentView, which is why it comes first in
		// the constructor.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An alpha-0 window background lets only the rounded GradientDrawable of mDialog show, so
		// the dialog's corners stay visible.
		Drawable d = new ColorDrawable(Color.WHITE);
	    d.setAlpha(0);
		this.getWindow().setBackgroundDrawable(d);
		
		/*---------------------------- Facebook ----------------------------*/
		fbCallbackManager = CallbackManager.Factory.create();
		
		// Sizing has to happen before createDialog, because every LayoutParams there is computed
		// from dialogWidth and dialogHeight.
		SwitchScreen(GosuSDKConstant.sizeWidth, GosuSDKConstant.sizeHeight);		
		createDialog();
		
		setContentView(mDialog);
		
		// Returning true on the back key's ACTION_UP consumes it before the dialog's own key
		// handling. Every other key and action falls through with false.
		this.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// swallow the back key so the dialog can't be dismissed
				if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_UP) {
				    return true;
				}
				return false;
			}
		});
		// With back and outside touches blocked, the dialog only goes away when a login path calls
		// dismiss or showDialog toggles it.
		this.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Tablets get half the shorter side plus 60dp. Phones get the width minus 60dp in portrait, or
	 * the height minus 30dp in landscape. At density 3, a 1080x1920 portrait phone gives 1080 -
	 * 180 = 900 px, and a 1920x1080 landscape phone gives 1080 - 90 = 990 px.
	 */
	public void SwitchScreen(int screenWidth, int screenHeight) {
		if(GosuSDKUtils.isTablet(mContext)){
			
			dialogWidth = (Math.min(screenWidth, screenHeight)) / 2 + (int) CommonUtilities.convertDpToPixel(60, mContext);
		}else{
			if (screenWidth < screenHeight) {
				dialogWidth = screenWidth - (int) CommonUtilities.convertDpToPixel(60, mContext);
			} else {
				dialogWidth = screenHeight - (int) CommonUtilities.convertDpToPixel(30, mContext);
			}
			
		}
		// Calling SwitchScreen after createDialog only changes these fields; the views already
		// built keep their old LayoutParams.
		dialogHeight = dialogWidth;
	}

	/**
	 * Splits dialogHeight into sixths: a header of one sixth, the social block of 3.5 sixths and
	 * the play-now block of 1.5 sixths. With dialogHeight 900 that is 150 + 525 + 225 = 900.
	 */
	public void createDialog(){
		// create view main
		mDialog = new LinearLayout(mContext);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // A 1 px border in color_border with 5dp rounded corners frames the whole dialog.
        gradientDrawable.setStroke(1, Color.parseColor(GosuSDKConstant.color_border));
        gradientDrawable.setCornerRadius(CommonUtilities.convertDpToPixel(5, mContext));
        gradientDrawable.setColor(Color.parseColor(GosuSDKConstant.color_bg));
		
		mDialog.setOrientation(LinearLayout.VERTICAL);
		mDialog.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams paramsGP = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
		mDialog.setLayoutParams(paramsGP);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// here I'm setting it as deprecated...
			mDialog.setBackgroundDrawable(gradientDrawable);
		} else {
			// set added in API 16...
			mDialog.setBackground(gradientDrawable);
		}
		
		// Any exception while building, such as a bad color string in Color.parseColor or an
		// IOException while closing an icon stream, is only printed. mDialog already exists by
		// then, so setContentView still receives whatever was added before the failure.
		try {
			LinearLayout childDialog = new LinearLayout(mContext);
			LinearLayout.LayoutParams paramsBL = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
			paramsBL.setMargins(0, 0, 0, 0);
			childDialog.setLayoutParams(paramsBL);
			childDialog.setOrientation(LinearLayout.VERTICAL);
			mDialog.addView(childDialog);

			// create layout Title
			int header = dialogHeight / 6;
			LinearLayout layout_header = new LinearLayout(mContext);
			LinearLayout.LayoutParams paramsHeader = new LinearLayout.LayoutParams(dialogWidth, header);
			paramsHeader.setMargins(0, 0, 0, 0);
			layout_header.setLayoutParams(paramsHeader);
			layout_header.setGravity(Gravity.CENTER);
			childDialog.addView(layout_header);

			mTitle = new TextView(mContext);
			LinearLayout.LayoutParams mTitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mTitle.setLayoutParams(mTitleLayoutParams);
			mTitle.setText(GosuSDKUtils.checkLanguage() ? "Login" : "Đăng Nhập");
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			mTitle.setTypeface(null,Typeface.NORMAL);
			mTitle.setTextColor(Color.parseColor(GosuSDKConstant.color_black));
			layout_header.addView(mTitle);
			
			/* ============================= LAYOUT LOGIN SOCIAL ===================================== */
			
			int buttonPadding = (int) CommonUtilities.convertDpToPixel(30, mContext);
			// With header 150: sMarginV = 30 and sHeight = 120. Each row sits sMarginV/2 below the
			// row above it and keeps a full sMarginV below itself.
			int sMarginV = header / 5;
			// At density 3 buttonPadding is 90 px, so a 900 px dialog gives rows 720 px wide,
			// inset 90 px on each side.
			int sWidth = dialogWidth - buttonPadding * 2;
			int sHeight = header - sMarginV;
			int sBGRadius = (int) CommonUtilities.convertDpToPixel(5, mContext);
			
			LinearLayout layout_login_other = new LinearLayout(mContext);
			// 150 * 3.5 = 525; the cast to int truncates any fraction left by odd header sizes.
			LinearLayout.LayoutParams paramsLoginOther = new LinearLayout.LayoutParams(dialogWidth, (int) (header * 3.5));
			paramsLoginOther.setMargins(0, 0, 0, 0);
			layout_login_other.setLayoutParams(paramsLoginOther);
			layout_login_other.setOrientation(LinearLayout.VERTICAL);
			layout_login_other.setGravity(Gravity.CENTER_HORIZONTAL);
			childDialog.addView(layout_login_other);
			
			/* ============================= Login Facebook =============================== */
			
			GradientDrawable gradientDrawable_fb = new GradientDrawable();
            gradientDrawable_fb.setShape(GradientDrawable.RECTANGLE);        	        	
        	gradientDrawable_fb.setCornerRadius(sBGRadius);		
        	gradientDrawable_fb.setColor(Color.parseColor(GosuSDKConstant.color_facebook));
			
			RelativeLayout layout_login_fb = new RelativeLayout(mContext);
			LinearLayout.LayoutParams paramsLoginF = new LinearLayout.LayoutParams(sWidth, sHeight);
			paramsLoginF.setMargins(0, sMarginV / 2, 0, sMarginV);
			layout_login_fb.setLayoutParams(paramsLoginF);
			layout_login_fb.setBackground(CommonUtilities.makeDrawableSelector(gradientDrawable_fb, gradientDrawable_fb));
			layout_login_other.addView(layout_login_fb);
			
			// Create image Facebook login
			Bitmap bitmap_fb;
			// Icons are looked up in the class's package resources, then in the app assets, then
			// in R.drawable. A missing classpath resource yields a null stream, which
			// try-with-resources accepts and decodeStream turns into a null bitmap, so control
			// falls through to the next source.
			try (InputStream in = getClass().getResourceAsStream("icons/gss_ic_fb.png")) {
				bitmap_fb = BitmapFactory.decodeStream(in);
			}
			if (bitmap_fb == null) {
				// An IOException from a missing asset is swallowed on purpose, so the R.drawable
				// fallback below still runs.
				try (InputStream in = getContext().getAssets().open("gss_ic_fb.png")) {
					bitmap_fb = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// not in the assets either: the drawable below
				}
			}

			if (null == bitmap_fb) {
				// Last source. It only runs when both stream lookups gave null.
				bitmap_fb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_ic_fb);
			}
			ImageView img_fb = new ImageView(mContext);
			// The icon is shrunk by twice the corner radius and inset by one radius, so it stays
			// inside the rounded background. With sHeight 120 and radius 15 px the icon is 90 px.
			int sizeFbImage = sHeight - sBGRadius * 2;
			RelativeLayout.LayoutParams paramsIFacebook = new RelativeLayout.LayoutParams(sizeFbImage, sizeFbImage);
    		paramsIFacebook.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		paramsIFacebook.addRule(RelativeLayout.CENTER_VERTICAL);
    		paramsIFacebook.setMargins(sBGRadius, 0, 0, 0);
			img_fb.setPadding(0, 0, 0, 0);
			img_fb.setLayoutParams(paramsIFacebook);
			img_fb.setImageBitmap(bitmap_fb);
			layout_login_fb.addView(img_fb);
			
			// Button login facebook
			btnF = new Button(mContext);
			btnF.setId(1);
			// The transparent button covers only the right sWidth - sHeight pixels, leaving an
			// sHeight-wide strip on the left for the icon. With the numbers above that is 600 px.
			RelativeLayout.LayoutParams paramsBF = new RelativeLayout.LayoutParams(sWidth - sHeight, sHeight);
			paramsBF.addRule(RelativeLayout.CENTER_VERTICAL);
			paramsBF.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnF.setLayoutParams(paramsBF);
			btnF.setBackgroundColor(Color.TRANSPARENT);
			btnF.setText(GosuSDKUtils.checkLanguage() ? "Login with Facebook" : "Đăng nhập bằng Facebook");
			// A null transformation method turns off Button's default all-caps text, so the label
			// shows as written.
			btnF.setTransformationMethod(null);
			btnF.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			btnF.setTypeface(null,Typeface.BOLD);
			btnF.setTextColor(Color.parseColor(GosuSDKConstant.color_white));
			btnF.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					// The click only marks the user as non-guest and starts the Facebook flow; the
					// dialog stays up until the profile fetch dismisses it.
					LoginFacebook();
				}
			});
			layout_login_fb.addView(btnF);
			
			/* ================================ Login Google ============================== */
			
			GradientDrawable gradientDrawable_gg = new GradientDrawable();
            gradientDrawable_gg.setShape(GradientDrawable.RECTANGLE);        	        	
            gradientDrawable_gg.setCornerRadius(sBGRadius);		
            gradientDrawable_gg.setColor(Color.parseColor(GosuSDKConstant.color_google));
			
			RelativeLayout layout_login_gg = new RelativeLayout(mContext);
			LinearLayout.LayoutParams paramsLoginGG = new LinearLayout.LayoutParams(sWidth, sHeight);
			paramsLoginGG.setMargins(0, sMarginV / 2, 0, sMarginV);
			layout_login_gg.setLayoutParams(paramsLoginGG);
			layout_login_gg.setBackground(CommonUtilities.makeDrawableSelector(gradientDrawable_gg, gradientDrawable_gg));
			layout_login_other.addView(layout_login_gg);
			
			// Create image Google login
			Bitmap bitmap_gg;
			try (InputStream in = getClass().getResourceAsStream("icons/gss_ic_gg.png")) {
				bitmap_gg = BitmapFactory.decodeStream(in);
			}
			if (bitmap_gg == null) {
				try (InputStream in = getContext().getAssets().open("gss_ic_gg.png")) {
					bitmap_gg = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// not in the assets either: the drawable below
				}
			}
			if (null == bitmap_gg) {
				bitmap_gg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_ic_gg);
			}
			ImageView img_gg = new ImageView(mContext);
			// Unlike the Facebook icon, the Google icon is only 3 px shorter than the row and has
			// no left inset: 117 px for a 120 px row.
			int sizeGGImage = sHeight - 3;
			RelativeLayout.LayoutParams paramsIGG = new RelativeLayout.LayoutParams(sizeGGImage, sizeGGImage);
			paramsIGG.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsIGG.addRule(RelativeLayout.CENTER_VERTICAL);
			paramsIGG.setMargins(0, 0, 0, 0);
			img_gg.setPadding(0, 0, 0, 0);
			img_gg.setLayoutParams(paramsIGG);
			img_gg.setImageBitmap(bitmap_gg);
			layout_login_gg.addView(img_gg);
			
			// Button login google
			Button btnG = new Button(mContext);
			btnG.setId(2);
			RelativeLayout.LayoutParams paramsBG = new RelativeLayout.LayoutParams(sWidth - sHeight, sHeight);
			paramsBG.addRule(RelativeLayout.CENTER_VERTICAL);
			paramsBG.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnG.setLayoutParams(paramsBG);
			btnG.setBackgroundColor(Color.TRANSPARENT);
			btnG.setText(GosuSDKUtils.checkLanguage() ? "Login with Google" : "Đăng nhập bằng Google");
			btnG.setTransformationMethod(null);
			btnG.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			btnG.setTypeface(null,Typeface.BOLD);
			btnG.setTextColor(Color.parseColor(GosuSDKConstant.color_white));
			btnG.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					LoginGoogle();
				}
			});
			layout_login_gg.addView(btnG);
			
			/* ================================ Login ID ==================================== */
			
			View line = new View(mContext);
			LinearLayout.LayoutParams paramsViewSpace = new LinearLayout.LayoutParams(dialogWidth, 1);
			paramsViewSpace.setMargins(0, sMarginV/2, 0, sMarginV);
			line.setLayoutParams(paramsViewSpace);
			line.setBackgroundColor(Color.parseColor(GosuSDKConstant.color_border));
			layout_login_other.addView(line);
			
			GradientDrawable gradientDrawable_id = new GradientDrawable();
            gradientDrawable_id.setShape(GradientDrawable.RECTANGLE);        	        	
            gradientDrawable_id.setCornerRadius(sBGRadius);		
            gradientDrawable_id.setColor(Color.parseColor(GosuSDKConstant.color_yellow));
			
			// Full row width and no icon, so the label is centered across the whole yellow
			// background.
			btnLogin = new Button(mContext);
			btnLogin.setId(3);
			LinearLayout.LayoutParams paramsBID = new LinearLayout.LayoutParams(sWidth, sHeight);
			paramsBID.setMargins(0, sMarginV / 2, 0, sMarginV);
			btnLogin.setLayoutParams(paramsBID);
			btnLogin.setPadding(0, 0, 0, 0);
			btnLogin.setBackground(CommonUtilities.makeDrawableSelector(gradientDrawable_id, gradientDrawable_id));
			btnLogin.setText(GosuSDKUtils.checkLanguage() ? "Login with ID" : "Tài khoản ID");
			btnLogin.setTransformationMethod(null);
			btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			btnLogin.setTypeface(null,Typeface.BOLD);
			btnLogin.setTextColor(Color.parseColor(GosuSDKConstant.color_white));
			btnLogin.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					LoginID();
				}
			});
			layout_login_other.addView(btnLogin);
			
			/* ================================ Play Now ==================================== */
			
			LinearLayout layout_playnow = new LinearLayout(mContext);
			// The last 1.5 sixths of the dialog are padded by buttonPadding on both sides, and the
			// button inside is centered and wraps its text.
			LinearLayout.LayoutParams paramsPN = new LinearLayout.LayoutParams(dialogWidth, (int) (header * 1.5));
			layout_playnow.setLayoutParams(paramsPN);
			layout_playnow.setOrientation(LinearLayout.VERTICAL);
			layout_playnow.setGravity(Gravity.CENTER);
			layout_playnow.setPadding(buttonPadding, 0, buttonPadding, 0);
			childDialog.addView(layout_playnow);
			
			btnPlaynow = new Button(mContext);
			btnPlaynow.setId(4);
			LinearLayout.LayoutParams paramsBPlayNow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsBPlayNow.setMargins(0, sMarginV / 2, 0, sMarginV);
			btnPlaynow.setPadding(0, 0, 0, 0);
			btnPlaynow.setLayoutParams(paramsBPlayNow);
			btnPlaynow.setBackgroundColor(Color.TRANSPARENT);
			btnPlaynow.setText(GosuSDKUtils.checkLanguage() ? "Play as Guest" : "Chơi ngay");
			btnPlaynow.setTransformationMethod(null);
			btnPlaynow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			btnPlaynow.setTypeface(null,Typeface.BOLD);
			btnPlaynow.setTextColor(Color.parseColor(GosuSDKConstant.color_gray));
			btnPlaynow.setSelected(true);
			btnPlaynow.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					PlayNow();
				}
			});
			layout_playnow.addView(btnPlaynow);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When a token is already saved, the dialog is not shown; callRefreshToken either goes on to
	 * the profile fetch or logs out and calls showLogin. Without a token the call toggles
	 * visibility, so calling it while the dialog is showing dismisses it. getAccessToken must not
	 * return null, since its length is read.
	 */
	public void showDialog() {
		
		if (GosuSDKUtils.getAccessToken(mContext).length() > 0) {
			callRefreshToken();
		} else {
			if (!isShowing()) {
				show();
			}else{
				dismiss();
			}
		}

	}
	
	/**
	 * isGuest is cleared before anything else, because the profile step later persists it. An
	 * existing Facebook token skips the login UI and goes straight to the Graph profile request.
	 */
	private void LoginFacebook(){
		GosuSDKConstant.isGuest = false;
		((Activity) mContext).runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				if(AccessToken.getCurrentAccessToken() == null){
					Gosu.mGosu.showLoadingDialog(mContext, true);
					showFacebookDialog();
				}else{
					getFBProfile(AccessToken.getCurrentAccessToken());
				}
			}
		});
	}
	
	/**
	 * Clears isGuest, then starts the Google flow on the UI thread; the result comes back through
	 * checkFBCallbackManagerResult.
	 */
	private void LoginGoogle(){
		GosuSDKConstant.isGuest = false;
		((Activity) mContext).runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				showGGDialog();
			}
		});		
	}
	
	/**
	 * The dialog is dismissed before DialogLoginID opens, and the same listener is handed over; no
	 * network call happens here.
	 */
	private void LoginID() {
		dismiss();
		GosuSDKConstant.isGuest = false;
		new DialogLoginID(mContext, mListener).show();
	}
	
	/**
	 * isGuest is set to true here and persisted later by both callPlayNow and the profile task.
	 */
	private void PlayNow(){
		GosuSDKConstant.isGuest = true;		
		((Activity) mContext).runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				callPlayNow();
			}
		});		
	}
	
	/*---------------------------- Begin Facebook Login ----------------------------*/
	CallbackManager fbCallbackManager = null;
	/**
	 * Created lazily by showFacebookDialog and never added to a layout. It only triggers the
	 * Facebook login through performClick, while fbCallbackManager above receives the results.
	 */
	LoginButton fbBtnLogin = null;
	
		
	/*---------------------------- End Facebook Login ------------------------------*/
	
	
	/*---------------------------- Begin Google Login ----------------------------*/
	
	private void showGGDialog(){
		// A cached Google account skips the sign-in UI. Otherwise the client asks for the email,
		// because checkLoginGoogle refuses an account without one, and the sign-in intent is
		// started with SIGNIN_GG_RQ_CODE so checkFBCallbackManagerResult can recognize its result.
		GoogleSignInAccount googleAcc = GoogleSignIn.getLastSignedInAccount(mContext);
		if (googleAcc != null) {
			checkLoginGoogle(googleAcc);
		} else {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();
			mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
	        
	        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
	        ((Activity) mContext).startActivityForResult(signInIntent, GosuSDKConstant.SIGNIN_GG_RQ_CODE);
		}
	}
	
	/**
	 * getResult throws ApiException when sign-in failed, so a reached checkLoginGoogle always has
	 * an account.
	 */
	private void handleSignInGG(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			checkLoginGoogle(account);
			
			// Signed in successfully, show authenticated
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			e.printStackTrace();
			// Status code 12501 returns silently; every other failure code shows the localized
			// error dialog.
			if(e.getStatusCode() == 12501){
				return;
			}
			if (GosuSDKUtils.checkLanguage()) {
				Gosu.mGosu.showConfirmDialog("Error!",
						"Can't sigin with Google, please try again.");
			} else {
				Gosu.mGosu.showConfirmDialog("Lỗi!",
						"Không thể login với Google, vui lòng thử lại sau.");
			}
		}
	}
	
	/*---------------------------- End Google Login ----------------------------*/

	public void checkFBCallbackManagerResult (int requestCode, int resultCode, Intent data){
		// The host activity must call this from onActivityResult. The Google request code is
		// handled first and returns early; every other code goes to the Facebook callback manager.
		// resultCode is not checked for Google, because a failed intent shows up as the task's
		// ApiException.
		if (requestCode == GosuSDKConstant.SIGNIN_GG_RQ_CODE) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInGG(task);
			return;
		}
		if (fbCallbackManager != null) {
    		fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    	}
	}
	
	/**
	 * The LoginButton permissions ask for public_profile and email, and "rerequest" makes the
	 * login ask again for permissions that were declined earlier.
	 */
	private void showFacebookDialog(){
		if (fbBtnLogin == null) {
			fbBtnLogin = new LoginButton(mContext);
			fbBtnLogin.setPermissions(Arrays.asList("public_profile", "email"));
			fbBtnLogin.setAuthType("rerequest");
		}
		
		new Thread(new Runnable() {
			public void run() {
				fbBtnLogin.performClick();
				fbBtnLogin.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
				    @Override
				    public void onSuccess(LoginResult loginResult) {
					    // Success is judged by the global current token, not by loginResult; when
					    // it is null the user only sees an error.
					    if(AccessToken.getCurrentAccessToken() != null){
					    	Gosu.mGosu.showLoadingDialog(mContext, false);
					    	getFBProfile(AccessToken.getCurrentAccessToken());
					    }else{
					    	if (GosuSDKUtils.checkLanguage()) {
								Gosu.mGosu.showConfirmDialog("Error!",
										"Can't login with facebook.");
							} else {
								Gosu.mGosu.showConfirmDialog("Thông báo!",
										"Không thể đăng nhập bằng tài khoản facebook.");
							}
					    }
				    }

				    @Override
				    public void onCancel() {
				    	// Cancelling hides the loading dialog and shows no message, so the user
				    	// stays on this dialog.
				    	Gosu.mGosu.showLoadingDialog(mContext, false);
				    }

				    @Override
				    public void onError(FacebookException exception) {
				    	Gosu.mGosu.showLoadingDialog(mContext, false);
				    	Log.e("FacebookException", exception.toString());
				    	if (GosuSDKUtils.checkLanguage()) {
							Gosu.mGosu.showConfirmDialog("Error!",
									"Can't login with facebook. " + exception.getMessage());
						} else {
							Gosu.mGosu.showConfirmDialog("Thông báo!",
									"Không thể đăng nhập bằng tài khoản facebook. " + exception.getMessage());
						}
				        
				    }
				});
			}
		}).start();		
    }
	
	/**
	 * The Graph "me" response is URL-encoded as UTF-8 and then Base64-encoded before it goes to
	 * the ID server. For example {"id":"1"} first becomes %7B%22id%22%3A%221%22%7D and is then
	 * Base64-encoded.
	 */
	private void getFBProfile(AccessToken accessToken){
		GraphRequest request = GraphRequest.newMeRequest(
			accessToken,
			new GraphRequest.GraphJSONObjectCallback() {
				@Override
			    public void onCompleted(JSONObject object, GraphResponse response) {
					try {
						if(object != null){
							String profile = URLEncoder.encode(object.toString(), "UTF-8");
							// After URL encoding the string is pure ASCII, so the default charset
							// used by getBytes does not change the bytes. Base64.DEFAULT adds line
							// breaks to long output.
							String result = Base64.encodeToString(profile.getBytes(),Base64.DEFAULT);
															
							checkFacebookLogin(result);
							
							
						}else{
							if (GosuSDKUtils.checkLanguage()) {
								Gosu.mGosu.showConfirmDialog("Error!",
										"Can't get Facebook data.");
							} else {
								Gosu.mGosu.showConfirmDialog("Thông báo!",
										"Không thể truy cập thông tin tài khoản Facebook.");
							}
						}
					} catch (Exception e) {
						if (GosuSDKUtils.checkLanguage()) {
							Gosu.mGosu.showConfirmDialog("Error!",
									"Can't get Facebook data.");
						} else {
							Gosu.mGosu.showConfirmDialog("Thông báo!",
									"Không thể truy cập thông tin tài khoản Facebook.");
						}
					}					
				}
		});
		Bundle parameters = new Bundle();
		// Only these fields are requested, so the encoded profile holds at most id, name, email
		// and the two business-scoped id fields.
		parameters.putString("fields", "id,name,email,token_for_business,ids_for_business");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	/**
	 * The server replies with JSON holding code, message and data, and only code 1 counts as
	 * success. The loading dialog is hidden before parsing; getIDProfile then runs on its own
	 * thread without showing it again.
	 */
	private void checkLoginGoogle(GoogleSignInAccount account) {
		AsyncTaskEntryDelegate observer = new AsyncTaskEntryDelegate() {
			@Override
			public void onStart(int url_stat) {
				Gosu.mGosu.showLoadingDialog(mContext, true);	
			}
			@Override
			public void onSuccess(int url_stat, String result) {
				Gosu.mGosu.showLoadingDialog(mContext, false);
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					String message = json.getString("message");					
					
					switch (code) {
					case 1:							
						JSONObject data = json.getJSONObject("data");						
						String access_token = data.getString("access_token");
						// org.json's getString never returns null; a JSON null comes back as the
						// text "null", which is why that literal is checked. A missing key throws
						// and lands in the JSONException branch.
						if (access_token == null || access_token.equals("null") || access_token.length() == 0) {							
							Gosu.mGosu.showConfirmDialog("Error",
									message + " - access_token null");
						} else {				
							GosuSDKUtils.saveAccessToken(mContext, access_token);
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getIDProfile();
								}
							});
							
						}
						break;						
					default:
						// Any code other than 1 shows the server's message with the code in the
						// title, for example "Error 3".
						Gosu.mGosu.showConfirmDialog("Error " + code,
								message);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Gosu.mGosu.showLoadingDialog(mContext, false);
					if (GosuSDKUtils.checkLanguage()) {
						Gosu.mGosu.showConfirmDialog("Error!",
								"Can't login Google account on server ID.");
					} else {
						Gosu.mGosu.showConfirmDialog("Thông báo!",
								"Không thể đăng nhập bằng tài khoản Google trên máy chủ ID.");
					}
				}
				
			}
			
			@Override
			public void onFailure(int url_stat, String msg) {
				Gosu.mGosu.showLoadingDialog(mContext, false);
				if (GosuSDKUtils.checkLanguage()) {
					Gosu.mGosu.showConfirmDialog("Error!",
							"Can't login Google account on server ID.");
				} else {
					Gosu.mGosu.showConfirmDialog("Thông báo!",
							"Không thể đăng nhập bằng tài khoản Google trên máy chủ ID.");
				}
			}
		};
		// An empty email is rejected before any request is made, with the same message as a failed
		// sign-in.
		String email = account.getEmail();
		if(email == null || email.length() == 0){
			if (GosuSDKUtils.checkLanguage()) {
				Gosu.mGosu.showConfirmDialog("Error!",
						"Can't sigin with Google, please try again.");
			} else {
				Gosu.mGosu.showConfirmDialog("Lỗi!",
						"Không thể login với Google, vui lòng thử lại sau.");
			}
		}else{
			final AsyncTaskEntry mAsync = new AsyncTaskEntry(observer);
			mAsync.setContentType("application/json");
			// The first argument is a request id (Facebook 0, Google 1, guest 2, refresh 3)
			// returned as url_stat; none of these callbacks read it.
			mAsync.executeGet(1,"https://id.login-portal.example/account/CheckLoginGoogle?" + GosuSDKUtils.getGoogleLoginParams(email,mContext),"");
		}
	}
	
	/**
	 * Unlike the Google path, the body here is a bare JSON object with access_token, and null or
	 * "-1" means failure. On success the loading dialog stays visible until GetProfileAsyncTask
	 * hides it.
	 */
	private void checkFacebookLogin(String profile) {
		AsyncTaskEntryDelegate observer = new AsyncTaskEntryDelegate() {
			@Override
			public void onStart(int url_stat) {
				Gosu.mGosu.showLoadingDialog(mContext, true);	
			}
			@Override
			public void onSuccess(int url_stat, String result) {
				try {
					if (result == null || result.equalsIgnoreCase("-1")) {
						Gosu.mGosu.showLoadingDialog(mContext, false);
						if (GosuSDKUtils.checkLanguage()) {
							Gosu.mGosu.showConfirmDialog("Error!",
									"Can't login Facebook account on server ID.");
						} else {
							Gosu.mGosu.showConfirmDialog("Thông báo!",
									"Không thể đăng nhập bằng tài khoản Facebook trên máy chủ ID.");
						}
					} else {
						JSONObject data = new JSONObject(result);
						String access_token = data.getString("access_token");
						// The "null" check covers a JSON null coerced to text by getString.
						if (access_token.equals("null") || access_token.length() <= 0) {
							Gosu.mGosu.showLoadingDialog(mContext, false);
							if (GosuSDKUtils.checkLanguage()) {
								Gosu.mGosu.showConfirmDialog("Error!",
										"Can't login Facebook account on server ID.");
							} else {
								Gosu.mGosu.showConfirmDialog("Thông báo!",
										"Không thể đăng nhập bằng tài khoản Facebook trên máy chủ ID.");
							}
							
						} else {							
							GosuSDKUtils.saveAccessToken(mContext, access_token);
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getIDProfile();
								}
							});
							
						}
					}
				} catch (JSONException e) {
					Gosu.mGosu.showLoadingDialog(mContext, false);
					if (GosuSDKUtils.checkLanguage()) {
						Gosu.mGosu.showConfirmDialog("Error!",
								"Can't login Facebook account on server ID.");
					} else {
						Gosu.mGosu.showConfirmDialog("Thông báo!",
								"Không thể đăng nhập bằng tài khoản Facebook trên máy chủ ID.");
					}
				}
			}
			
			@Override
			public void onFailure(int url_stat, String msg) {
				Gosu.mGosu.showLoadingDialog(mContext, false);
				if (GosuSDKUtils.checkLanguage()) {
					Gosu.mGosu.showConfirmDialog("Error!",
							"Can't login Facebook account on server ID.");
				} else {
					Gosu.mGosu.showConfirmDialog("Thông báo!",
							"Không thể đăng nhập bằng tài khoản Facebook trên máy chủ ID.");
				}
			}
		};
		final AsyncTaskEntry mAsync = new AsyncTaskEntry(observer);
		mAsync.executePost(0,"https://id.login-portal.example/Account/CheckLoginFacebook?",GosuSDKUtils.getFacebookLoginParams(profile,mContext));
	}
	
	/**
	 * A body of "-7" is routed to onFailure, so it shows the same retry message as a network
	 * failure. An unparseable body calls onLoginFailed and hides the loader without any dialog.
	 */
	private void callPlayNow() {
		AsyncTaskEntryDelegate observer = new AsyncTaskEntryDelegate() {
			@Override
			public void onStart(int url_stat) {
				Gosu.mGosu.showLoadingDialog(mContext, true);	
			}
			@Override
			public void onSuccess(int url_stat,String jString) {
				if (!jString.equals("-7")) {
					try {
						JSONObject jObject = new JSONObject(jString);										
						String access_token = jObject.getString("access_token");
						
						GosuSDKUtils.saveAccessToken(mContext, access_token);
						// The guest flag is saved with the token right away, before the profile
						// step saves it again.
						GosuSDKUtils.saveFlagGuest(mContext, GosuSDKConstant.isGuest);
						
						((Activity) mContext).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								getIDProfile();
							}
						});
						
					} catch (JSONException e) {
						mListener.onLoginFailed();
						Gosu.mGosu.showLoadingDialog(mContext, false);
					}
				} else {
					onFailure(url_stat, jString);
				}
			}
			@Override
			public void onFailure(int url_stat, String msg) {
				Gosu.mGosu.showLoadingDialog(mContext, false);
				if (GosuSDKUtils.checkLanguage()) {
					Gosu.mGosu.showConfirmDialog("Error!",
							"Play as guest fail, please try again.");
				} else {
					Gosu.mGosu.showConfirmDialog("Thông báo!",
							"Lỗi chơi ngay, vui lòng thử lại.");
				}
			}
		};		
		final AsyncTaskEntry mAsync = new AsyncTaskEntry(observer);
		mAsync.executePost(2,"https://id.login-portal.example/Account/RegisterForMobile?",GosuSDKUtils.getParamPlayNow(mContext));
	}
	
	/**
	 * Any outcome other than a parseable body without the invalid_token or time_out markers logs
	 * out, and on a successful logout shows the login again with the same listener. A failed
	 * logout does nothing, which can leave the user with no dialog.
	 */
	private void callRefreshToken(){
		 AsyncTaskEntryDelegate observer = new AsyncTaskEntryDelegate() {
				
				@Override
				public void onStart(int url_stat) {
					Gosu.mGosu.showLoadingDialog(mContext, true);	
				}
				
				@Override
				public void onSuccess(int url_stat, String jString) {
					
					Gosu.mGosu.showLoadingDialog(mContext, false);
					try {
						
						// The markers are matched as substrings of the raw body before any JSON
						// parsing, so an error body never reaches the parser.
						if ((!jString.contains("invalid_token")) && (!jString.contains("time_out"))) {
							JSONObject jObject = new JSONObject(jString);										
					        String access_Token = jObject.getString("access_token");
					        GosuSDKUtils.saveAccessToken(mContext, access_Token);
					        ((Activity) mContext).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									getIDProfile();
								}
							});							
											
						} else {
							Gosu.mGosu.logOut(new OnLogoutListener() {
								
								@Override
								public void onLogoutSuccessful() {
									Gosu.mGosu.showLogin(mListener);
								}
								
								@Override
								public void onLogoutFailed() {
									
								}
							});							
						}
					} catch (JSONException e) {
						Gosu.mGosu.logOut(new OnLogoutListener() {
							
							@Override
							public void onLogoutSuccessful() {
								Gosu.mGosu.showLogin(mListener);
							}
							
							@Override
							public void onLogoutFailed() {
								
							}
						});						
					}catch (Exception ex) {
						Gosu.mGosu.logOut(new OnLogoutListener() {
							
							@Override
							public void onLogoutSuccessful() {
								Gosu.mGosu.showLogin(mListener);
							}
							
							@Override
							public void onLogoutFailed() {
								
							}
						});
					}
					
				}
				
				@Override
				public void onFailure(int url_stat, String msg) {
					
					Gosu.mGosu.showLoadingDialog(mContext, false);
					Gosu.mGosu.logOut(new OnLogoutListener() {
						
						@Override
						public void onLogoutSuccessful() {
							Gosu.mGosu.showLogin(mListener);
						}
						
						@Override
						public void onLogoutFailed() {
							
						}
					});
				}
			};
			final AsyncTaskEntry mAsync = new AsyncTaskEntry(observer);
			mAsync.executePost(3,"https://id.login-portal.example/auth/freshtoken?", GosuSDKUtils.getParamRefreshToken(mContext));
	}
	
	//get userinfo ID
	private String http_result = "";
	/**
	 * THREAD_POOL_EXECUTOR lets the profile fetch run in parallel with other AsyncTasks instead of
	 * waiting behind the serial default executor.
	 */
	private void getIDProfile(){
		new GetProfileAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mListener);
	}
	
	/**
	 * doInBackground does a blocking GET and stores the body in the shared http_result field
	 * rather than returning it; the listener passes through untouched. onPostExecute runs on the
	 * UI thread and hides the loading dialog left by the login paths.
	 */
	private class GetProfileAsyncTask extends AsyncTask<OnLoginListener, OnLoginListener, OnLoginListener>{
		@Override
		protected OnLoginListener doInBackground(OnLoginListener... params) {
			String url = "https://id.login-portal.example/auth/profile2?";
			final String param = GosuSDKUtils.getProfileParam(mContext);
			http_result = ServiceHelper.get(url, param, "text/plain; charset=utf-8");
			
			return params[0];
		}

		@Override
		protected void onPostExecute(OnLoginListener listener) {
			Gosu.mGosu.showLoadingDialog(mContext, false);
			// An empty body skips both parsing and tracking and only shows the localized failure
			// message.
			if(http_result.length()>0){
				Activity main = ((Activity) mContext);
				// A token the server rejects here triggers the same logout-then-showLogin route as
				// a failed refresh.
				if ((http_result.contains("invalid_token")) || (http_result.contains("time_out"))) {
					Gosu.mGosu.logOut(new OnLogoutListener() {
						
						@Override
						public void onLogoutSuccessful() {
							Gosu.mGosu.showLogin(mListener);
						}
						
						@Override
						public void onLogoutFailed() {
							
						}
					});					
				}else{
				
				try {
					JSONObject jObject = new JSONObject(http_result);												
					// The parsed fields go into static GosuSDKConstant values and are persisted
					// along with the login and guest flags, so they outlive this dialog. A missing
					// key throws before isLogin is set.
					GosuSDKConstant.response_userid = jObject.getString("UserID");	
					GosuSDKConstant.username = jObject.getString("UserName");
					GosuSDKConstant.SmsStatus = jObject.getInt("SmsStatus");
					GosuSDKConstant.isLogin = true;
					
					GosuSDKUtils.saveFlagLogin(mContext, GosuSDKConstant.isLogin);
					GosuSDKUtils.saveFlagGuest(mContext, GosuSDKConstant.isGuest);
					GosuSDKUtils.saveUserName(mContext, GosuSDKConstant.username);
					
					main.runOnUiThread(new Runnable() {											
						@Override
						public void run() {
							dismiss();	
							
							// inLoginForm is set just before DialogSecurity opens with the same
							// listener, after this dialog is dismissed.
							GosuSDKConstant.inLoginForm = true;
							new DialogSecurity(mContext, mListener).show();
						}
					});
				} catch (JSONException e) {
					// A parse failure notifies the listener and shows the Vietnamese message
					// whatever the language setting.
					mListener.onLoginFailed();
					Gosu.mGosu.showConfirmDialog("Thông báo!",
							"Xảy ra lỗi trong quá trình xử lý dữ liệu, vui lòng thử lại.");
				}
				}
				// App-open tracking runs for every non-empty body, including the logout and
				// parse-failure branches, and always passes three empty strings.
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OtherService otherService = new OtherService(mContext);
						otherService.gosuTrackingAppOpen("", "", "");
					}
				});

			}else{
				if (GosuSDKUtils.checkLanguage()) {
					Gosu.mGosu.showConfirmDialog("Fail!",
							"Can't process data on SDK.");
				} else {
					Gosu.mGosu.showConfirmDialog("Thông báo!",
							"Xảy ra lỗi trong quá trình xử lý dữ liệu, vui lòng thử lại.");
				}				
			}
			super.onPostExecute(listener);
		}
		
	}
}
