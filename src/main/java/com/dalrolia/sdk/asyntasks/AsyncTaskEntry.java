/*
 * Wraps one HTTP call. executeGet or executePost stores the request and starts the task on the
 * shared thread pool. doInBackground sends it through ServiceHelper.request with the content type
 * and any Authorization header. The delegate gets onStart before the call and onSuccess or
 * onFailure after it, each with the caller's request code; a null delegate silences all three.
 */
package com.dalrolia.sdk.asyntasks;

import android.os.AsyncTask;

import com.dalrolia.sdk.utils.ServiceHelper;

import java.io.IOException;

/** One request to a server off the main thread; the delegate hears of it on the main thread. */
public class AsyncTaskEntry extends AsyncTask<Void, Void, String> {
	private final AsyncTaskEntryDelegate mDelegate;
	private String mContentType = "application/x-www-form-urlencoded";
	private int mRequestCode;
	private String mMethod, mUrl, mBody;
	private IOException mError;

	public AsyncTaskEntry(AsyncTaskEntryDelegate delegate) {
		mDelegate = delegate;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public void executeGet(int requestCode, String url, String params) {
		// Nothing is put between url and params, so the caller supplies the separator.
		start(requestCode, "GET", url + params, null);
	}

	public void executePost(int requestCode, String url, String body) {
		start(requestCode, "POST", url, body);
	}

	/** The Authorization header to send, none here. */
	protected String getAuthorization() {
		return null;
	}

	private void start(int requestCode, String method, String url, String body) {
		mRequestCode = requestCode;
		mMethod = method;
		mUrl = url;
		mBody = body;
		// THREAD_POOL_EXECUTOR lets requests run in parallel rather than one after another; as an
		// AsyncTask, each instance can be started only once.
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onPreExecute() {
		if (mDelegate != null)
			mDelegate.onStart(mRequestCode);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return ServiceHelper.request(mMethod, mUrl, mBody, mContentType, getAuthorization());
		} catch (IOException e) {
			mError = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mDelegate == null)
			return;
		if (mError == null)
			mDelegate.onSuccess(mRequestCode, result);
		else
			mDelegate.onFailure(mRequestCode, String.valueOf(mError.getMessage()));
	}
}
