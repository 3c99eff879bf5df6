/*
 * Posts the vendor's tracking events to one fixed endpoint through AsyncTaskEntry, building the
 * form with GosuSDKUtils.getTrackingParams and the kind "open" or "install". App-open calls fire
 * and forget with no delegate; the install call adds a delegate that records the installed flag
 * from the reply.
 */
package com.dalrolia.sdk.utils;

import android.content.Context;

import com.dalrolia.sdk.asyntasks.AsyncTaskEntry;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntryDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/** The vendor's own tracking: app opens and the first-run install. */
public class OtherService {
	private static final String TRACKING_URL = "https://pay.vendor.example/api/tracking";
	private final Context mContext;

	public OtherService(Context context) {
		mContext = context;
	}

	public void gosuTrackingAppOpen(String category, String action, String label) {
		new AsyncTaskEntry(null).executePost(0, TRACKING_URL,
				GosuSDKUtils.getTrackingParams(mContext, "open", category, action, label));
	}

	/** Tracks the install; once the server took it, getFlagInstalled is true and it is not tracked again. */
	public void gosuTrackingInstallUser() {
		AsyncTaskEntryDelegate delegate = new AsyncTaskEntryDelegate() {
			@Override
			public void onStart(int requestCode) {
			}

			@Override
			public void onSuccess(int requestCode, String response) {
				try {
					// Only a reply whose code is 1 saves the flag; another code, a body that isn't
					// JSON, or a failed request leaves it unset.
					if (new JSONObject(response).getInt("code") == 1)
						GosuSDKUtils.saveFlagInstalled(mContext, true);
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(int requestCode, String response) {
			}
		};
		new AsyncTaskEntry(delegate).executePost(0, TRACKING_URL,
				GosuSDKUtils.getTrackingParams(mContext, "install", "", "", ""));
	}
}
