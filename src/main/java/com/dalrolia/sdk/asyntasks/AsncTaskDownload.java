/*
 * Fetches only the first URL passed to execute, on a background thread, writes its bytes to
 * mFileName in the public Downloads folder, creating the folder if needed, and hands onPostExecute
 * either the File or null.
 */
package com.dalrolia.sdk.asyntasks;

import android.os.AsyncTask;
import android.os.Environment;

import com.dalrolia.sdk.utils.ServiceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Downloads a URL into the Downloads folder under the given file name; the delegate hears of it on the main thread. */
public class AsncTaskDownload extends AsyncTask<String, Void, File> {
	private final String mFileName;
	private final AsyncTasDownloadDelegate mDelegate;

	public AsncTaskDownload(String fileName, AsyncTasDownloadDelegate delegate) {
		mFileName = fileName;
		mDelegate = delegate;
	}

	@Override
	protected File doInBackground(String... urls) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		File file = new File(dir, mFileName);
		try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
			// The whole body is read into memory before anything is written.
			out.write(ServiceHelper.readAll(in));
			return file;
		} catch (IOException e) {
			// A failed read or write deletes any partial file and returns null, which
			// onPostExecute turns into onFailure.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null)
			mDelegate.onSuccess(file);
		else
			mDelegate.onFailure();
	}

	public interface AsyncTasDownloadDelegate {
		void onSuccess(File file);

		void onFailure();
	}
}
