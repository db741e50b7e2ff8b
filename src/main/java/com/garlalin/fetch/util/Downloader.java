/*
 * Fetches one URL over HTTP and streams the body into a file in the app's private files directory.
 * The path of the last saved file is kept in instance state for getDownloadPath. A status of 300
 * or more, or any exception, yields false and leaves the earlier path unchanged. A partly written
 * file is deleted before its error is rethrown to the outer handler, and an opened connection is
 * disconnected in finally.
 */
package com.garlalin.fetch.util;

import android.content.Context;

import com.garlalin.fetch.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (ad media, companion image, WE page asset) into the app's files directory.
 */
public class Downloader {

	private Context context;
	private String downloadPath = null;

	public Downloader(Context context) {
		this.context = context;
	}

	/** @return true when the file was saved; its path is then getDownloadPath(). */
	public boolean downloadFile(String fileUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(fileUrl.trim()).openConnection();
			conn.setConnectTimeout(15000);
			if (conn.getResponseCode() >= 300) {
				MyLog.i("Fetcher/Downloader", "Response " + conn.getResponseCode() + " for " + fileUrl);
				return false;
			}
			// The last path segment with unsafe characters turned into underscores, e.g. "ad
			// clip.mp4?x=1" becomes "ad_clip.mp4_x_1"; the hex hash of the whole URL in front
			// keeps same-named files from different URLs unlikely to collide.
			String name = fileUrl.substring(fileUrl.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
			File file = new File(context.getFilesDir(), Integer.toHexString(fileUrl.hashCode()) + "_" + name);
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} catch (Exception e) {
				// Removes the partial file so a failed download leaves nothing behind; the rethrow
				// lets the outer catch log the failure and return false.
				file.delete();
				throw e;
			}
			downloadPath = file.getAbsolutePath();
			MyLog.d("Fetcher/Downloader", "Saved " + fileUrl + " to " + downloadPath);
			return true;
		} catch (Exception e) {
			MyLog.e("Fetcher/Downloader", "Download failed for " + fileUrl + " - " + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public String getDownloadPath() {
		return downloadPath;
	}
}
