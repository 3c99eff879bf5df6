/*
 * Reads the static GosuAds_Token when each request runs, so setting it once covers every later
 * request.
 */
package com.dalrolia.sdk.asyntasks;

/** An AsyncTaskEntry that sends the ads server's token as a bearer token. */
public class AsyncTaskEntryAuthorization extends AsyncTaskEntry {
	public static String GosuAds_Token = "";

	public AsyncTaskEntryAuthorization(AsyncTaskEntryDelegate delegate) {
		super(delegate);
	}

	@Override
	protected String getAuthorization() {
		return "Bearer " + GosuAds_Token;
	}
}
