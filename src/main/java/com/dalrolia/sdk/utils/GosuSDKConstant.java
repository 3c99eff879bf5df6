/*
 * Process-wide mutable statics shared by the SDK's classes: screen size, dialog colours, request
 * codes, the current login state and the game info copied from the server config. Nothing here is
 * synchronized or saved, so the values reset when the process restarts and must be set before the
 * dialogs and request builders read them.
 */
package com.dalrolia.sdk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GosuSDKConstant {
	// screen size, set by Gosu.initialize
	public static int sizeWidth = 0;
	public static int sizeHeight = 0;

	// colours of the SDK's dialogs
	public static final String color_bg = "#FFFFFF";
	public static final String color_border = "#CCCCCC";
	public static final String color_black = "#222222";
	public static final String color_white = "#FFFFFF";
	public static final String color_gray = "#666666";
	public static final String color_facebook = "#3B5998";
	public static final String color_google = "#DB4437";
	public static final String color_yellow = "#E89B0C";

	// request codes for startActivityForResult
	public static final int SIGNIN_GG_RQ_CODE = 9001;
	public static final int FLOATING_RQ_CODE = 9002;

	// login state
	public static boolean isGuest = false;
	public static boolean isLogin = false;
	public static boolean isShowDialogLogin = true;
	public static boolean inLoginForm = false;
	public static String response_userid = "";
	public static String username = "";
	/**
	 * Read by DialogSecurity.show: 0 shows the phone notice, and any other value skips it.
	 */
	public static int SmsStatus = 0;

	// the client id given to Gosu.initialize
	public static String client_id = "";

	// game info from the pay server's config (GosuSDKUtils.setGameInfoServer)
	public static String service_id = "";
	public static String service_key = "";
	public static String ggservice_email = "";
	public static String platform = "";
	public static String game_id = "";
	public static String af_dev_key = "";
	public static String gosuads_appkey = "";
	public static String gosuads_appsignature = "";
	public static String package_name = "";
	public static String intent = "";
	public static String kame_filename = "";
	public static String kame_download = "";
	public static int status_kame = 0;
	/**
	 * setGameInfoServer clears and refills these collections in place and never replaces them, so
	 * references held elsewhere stay current.
	 */
	public static List<String> iap_product_ids = new ArrayList<String>();
	public static Map<String, String> sku_kame = new HashMap<String, String>();
}
