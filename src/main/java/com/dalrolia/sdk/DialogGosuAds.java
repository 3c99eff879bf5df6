/*
 * Plays one ad from a GosuAdsObj full screen and reports to the game's OnGosuAdsListener. A tap on
 * the video opens the ad's link and reports a click, and playing to the end reports completion.
 * The Close button stops playback, dismisses the dialog and reports the close. The layout is built
 * in the constructor, but the video only gets its URI and starts in showDialogReward; onPause and
 * onResume pause and restart it only while the dialog is showing.
 */
package com.dalrolia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dalrolia.sdk.object.GosuAdsObj;
import com.dalrolia.sdk.object.OnSingleClickListener;
import com.dalrolia.sdk.utils.CommonUtilities;
import com.dalrolia.sdk.utils.GosuSDKUtils;

public class DialogGosuAds extends Dialog {
	// codes passed to the listener: 1 = clicked / watched to the end
	private static final int CODE_CLICK = 1;
	private static final int CODE_COMPLETED = 1;

	/**
	 * Set from outside before a floating show; the close handler clears it before calling it, so
	 * it fires at most once per setting, and a later close of an ad shown some other way does not
	 * call it.
	 */
	public static FloatingView.FloatingCallbackListener floatingCallback;

	private Context mContext;
	private GosuAdsObj mAds;
	private Gosu.OnGosuAdsListener mListener;
	private VideoView mVideo;

	public DialogGosuAds(Context context, GosuAdsObj ads, Gosu.OnGosuAdsListener listener) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mContext = context;
		mAds = ads;
		mListener = listener;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createDialog());
		// Neither back nor an outside touch dismisses it, so within this class the Close button is
		// the only way out and the only place onGosuAdsClose and floatingCallback fire.
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	private View createDialog() {
		RelativeLayout layout = new RelativeLayout(mContext);
		layout.setBackgroundColor(Color.BLACK);

		mVideo = new VideoView(mContext);
		RelativeLayout.LayoutParams paramsVideo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsVideo.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideo.setLayoutParams(paramsVideo);
		mVideo.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The link is opened before the listener hears of the click; OnSingleClickListener
				// drops a repeat tap within a second, so one quick double tap opens the link once.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAds.getLink())));
				mListener.onGosuAdsClick(CODE_CLICK, mAds.getMessage(), mAds.getLogo());
			}
		});
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mListener.onGosuAdsCompleted(CODE_COMPLETED, mAds.getMessage(), mAds.getLogo());
			}
		});
		layout.addView(mVideo);

		Button btnClose = new Button(mContext);
		RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int margin = (int) CommonUtilities.convertDpToPixel(10, mContext);
		paramsClose.setMargins(margin, margin, margin, margin);
		btnClose.setLayoutParams(paramsClose);
		btnClose.setText(GosuSDKUtils.checkLanguage() ? "Close" : "Đóng");
		btnClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		btnClose.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				mVideo.stopPlayback();
				dismiss();
				mListener.onGosuAdsClose();
				if (floatingCallback != null) {
					FloatingView.FloatingCallbackListener callback = floatingCallback;
					floatingCallback = null;
					callback.onAdsClosed();
				}
			}
		});
		layout.addView(btnClose);
		return layout;
	}

	public void showDialogReward() {
		mVideo.setVideoURI(Uri.parse(mAds.getVideo()));
		mVideo.start();
		show();
	}

	public void onPause() {
		if (isShowing())
			mVideo.pause();
	}

	public void onResume() {
		if (isShowing())
			mVideo.start();
	}
}
