/*
 * Copies five string fields out of the JSON when built; optString gives "" for any absent key, so
 * no getter returns null.
 */
package com.dalrolia.sdk.object;

import org.json.JSONObject;

/** One ad from the ads server's interstitial answer ("data"). */
public class GosuAdsObj {
	private String id;
	private String video;
	private String link;
	private String logo;
	private String message;

	public GosuAdsObj(JSONObject data) {
		id = data.optString("id");
		video = data.optString("video");
		link = data.optString("link");
		logo = data.optString("logo");
		message = data.optString("message");
	}

	public String getId() {
		return id;
	}

	public String getVideo() {
		return video;
	}

	public String getLink() {
		return link;
	}

	public String getLogo() {
		return logo;
	}

	public String getMessage() {
		return message;
	}
}
