/*
 * Callbacks from AsyncTaskEntry, each given the request code the call was started with.
 */
package com.dalrolia.sdk.asyntasks;

public interface AsyncTaskEntryDelegate {
	void onStart(int requestCode);

	void onSuccess(int requestCode, String response);

	void onFailure(int requestCode, String response);
}
