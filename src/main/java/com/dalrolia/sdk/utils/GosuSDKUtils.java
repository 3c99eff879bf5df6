/*
 * Static helpers in three groups: a private SharedPreferences file holding the access token and
 * login flags, builders of form-encoded request strings, and a loader that copies the server's
 * game config into GosuSDKConstant. Every request string URL-encodes its values as UTF-8, and most
 * carry GosuSDKConstant.client_id, which getInitParams sets, so getInitParams must run before
 * them. The language is read from the default locale on each call.
 */
package com.dalrolia.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GosuSDKUtils {
	private static final String PREFS = "gosu_sdk";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_GUEST = "is_guest";
	private static final String KEY_LOGIN = "is_login";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_INSTALLED = "is_installed";

	/** true means English: the device's language is not Vietnamese. */
	public static boolean checkLanguage() {
		return !"vi".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isTablet(Context context) {
		// The large and xlarge size classes count as tablets, since the masked value is compared
		// as an ordered number.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/* ----------------------------- saved state ----------------------------- */

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getAccessToken(Context context) {
		// Returns "" when no token has been saved.
		return prefs(context).getString(KEY_ACCESS_TOKEN, "");
	}

	public static void saveAccessToken(Context context, String accessToken) {
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a getAccessToken that follows already sees the new token.
		prefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
	}

	public static void saveFlagGuest(Context context, boolean isGuest) {
		prefs(context).edit().putBoolean(KEY_GUEST, isGuest).apply();
	}

	public static void saveFlagLogin(Context context, boolean isLogin) {
		prefs(context).edit().putBoolean(KEY_LOGIN, isLogin).apply();
	}

	public static void saveUserName(Context context, String userName) {
		prefs(context).edit().putString(KEY_USERNAME, userName).apply();
	}

	public static boolean getFlagInstalled(Context context) {
		return prefs(context).getBoolean(KEY_INSTALLED, false);
	}

	public static void saveFlagInstalled(Context context, boolean installed) {
		prefs(context).edit().putBoolean(KEY_INSTALLED, installed).apply();
	}

	/* ----------------------------- request strings ----------------------------- */

	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID may be null, which becomes "" so that request strings never contain the text
		// null.
		return id == null ? "" : id;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getGamePackage(Context context) {
		return context.getPackageName();
	}

	private static String encode(String value) {
		try {
			// A null value is sent as an empty parameter, and encoding escapes separators: "a b&c"
			// becomes a+b%26c.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String clientAndDevice(Context context) {
		return "client_id=" + encode(GosuSDKConstant.client_id) + "&device_id=" + encode(getDeviceID(context));
	}

	public static String getInitParams(Activity activity, String clientID) {
		// The id is stored here as a side effect, and clientAndDevice and getParamRefreshToken
		// read it back.
		GosuSDKConstant.client_id = clientID;
		// For example, client_id demo-game gives
		// client_id=demo-game&package_name=...&platform=android&lang=en on any device whose
		// language is not Vietnamese.
		return "client_id=" + encode(clientID) + "&package_name=" + encode(getGamePackage(activity))
				+ "&platform=android&lang=" + (checkLanguage() ? "en" : "vi");
	}

	public static String getParamPlayNow(Context context) {
		return clientAndDevice(context) + "&platform=android";
	}

	public static String getGoogleLoginParams(String email, Context context) {
		return "email=" + encode(email) + "&" + clientAndDevice(context);
	}

	public static String getFacebookLoginParams(String profile, Context context) {
		return "profile=" + encode(profile) + "&" + clientAndDevice(context);
	}

	public static String getLoginIDParams(String userName, String password, Context context) {
		// The password goes into the body URL-encoded, so p&ss is sent as p%26ss and cannot split
		// the form.
		return "username=" + encode(userName) + "&password=" + encode(password) + "&" + clientAndDevice(context);
	}

	/** The vendor tracking's request: what happened (open, install), the game's ids and the device. */
	public static String getTrackingParams(Context context, String type, String category, String action, String label) {
		// Each value is encoded on its own and joined with &; service_id and game_id stay "" until
		// setGameInfoServer has run.
		return "type=" + encode(type) + "&category=" + encode(category) + "&action=" + encode(action)
				+ "&label=" + encode(label) + "&" + clientAndDevice(context) + "&service_id="
				+ encode(GosuSDKConstant.service_id) + "&game_id=" + encode(GosuSDKConstant.game_id)
				+ "&user_name=" + encode(GosuSDKConstant.username) + "&device_name=" + encode(getDeviceName());
	}

	public static String getProfileParam(Context context) {
		return "access_token=" + encode(getAccessToken(context));
	}

	public static String getParamRefreshToken(Context context) {
		// Refresh and logout send the same two fields, the saved token and the stored client id.
		return getProfileParam(context) + "&client_id=" + encode(GosuSDKConstant.client_id);
	}

	public static String getLogoutparam(Context context) {
		return getParamRefreshToken(context);
	}

	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		// Two lowercase hex digits per byte give 32 characters for the 16-byte digest; b & 0xff
		// turns a negative byte such as -1 into 255, printed as ff.
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/* ----------------------------- game info ----------------------------- */

	/** Stores the game info of the pay server's config (its AndroidVersion object). */
	public static void setGameInfoServer(Activity activity, JSONObject info) throws JSONException {
		// optString and optInt give "" or 0 for any key the config lacks, so a partial config
		// clears the other fields instead of keeping their old values.
		GosuSDKConstant.service_id = info.optString("service_id");
		GosuSDKConstant.service_key = info.optString("service_key");
		GosuSDKConstant.ggservice_email = info.optString("ggservice_email");
		GosuSDKConstant.platform = info.optString("platform");
		GosuSDKConstant.game_id = info.optString("game_id");
		GosuSDKConstant.af_dev_key = info.optString("af_dev_key");
		GosuSDKConstant.gosuads_appkey = info.optString("gosuads_appkey");
		GosuSDKConstant.gosuads_appsignature = info.optString("gosuads_appsignature");
		GosuSDKConstant.package_name = info.optString("package_name");
		GosuSDKConstant.intent = info.optString("intent");
		GosuSDKConstant.kame_filename = info.optString("kame_filename");
		GosuSDKConstant.kame_download = info.optString("kame_download");
		GosuSDKConstant.status_kame = info.optInt("status_kame");

		// Cleared first so a new config replaces the list; a missing or non-array iap_product_ids
		// leaves it empty, because the null test in the loop condition stops it at once.
		GosuSDKConstant.iap_product_ids.clear();
		JSONArray ids = info.optJSONArray("iap_product_ids");
		for (int i = 0; ids != null && i < ids.length(); i++)
			GosuSDKConstant.iap_product_ids.add(ids.getString(i));

		GosuSDKConstant.sku_kame.clear();
		JSONObject skus = info.optJSONObject("sku_kame");
		if (skus != null) {
			Iterator<String> keys = skus.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				GosuSDKConstant.sku_kame.put(key, skus.getString(key));
			}
		}
	}

	/* ----------------------------- alternate shop ----------------------------- */

	/** Is the app of this package installed. */
	public static boolean isKameOpen(Context context, String packageName) {
		// Any installed package of that name counts; getPackageInfo throws NameNotFoundException
		// when it is absent.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The shop's SKU for ours, "" when it has none. */
	public static String getSkuKame(String sku) {
		String skuKame = GosuSDKConstant.sku_kame.get(sku);
		// An SKU with no mapping gives "", so callers test for an empty string rather than null.
		return skuKame == null ? "" : skuKame;
	}
}
