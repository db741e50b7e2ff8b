/*
 * Runs on an AsyncTask background thread. It downloads one asset with Downloader and, only if that
 * succeeds, stores the local file path under prefKey in the "ZWE" preferences.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.garlalin.fetch.util.Downloader;

/**
 * Downloads one asset of the WE page (font, icon) into app storage and keeps its path under
 * prefKey in the "ZWE" preferences.
 */
public class UtilsDownloader extends AsyncTask<Void, Void, Void> {

	private Context context;
	private String url;
	private String prefKey;

	public UtilsDownloader(Context context, String url, String prefKey) {
		this.context = context;
		this.url = url;
		this.prefKey = prefKey;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A null or blank URL ends the task without touching the network or the preferences.
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		Downloader downloader = new Downloader(context);
		// On failure the value already stored under prefKey is left as it was, so an earlier
		// download's path survives.
		if (downloader.downloadFile(url)) {
			SharedPreferences.Editor editor = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE).edit();
			// Stores the path Downloader reports after the download, so the file can be read later
			// without downloading it again.
			editor.putString(prefKey, downloader.getDownloadPath());
			editor.apply();
			Log.d("ZWE_SDK", "UtilsDownloader - " + prefKey + " = " + downloader.getDownloadPath());
		} else {
			Log.i("ZWE_SDK", "UtilsDownloader - not downloaded: " + url);
		}
		return null;
	}
}
