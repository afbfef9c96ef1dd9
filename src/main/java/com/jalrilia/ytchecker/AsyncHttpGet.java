package com.jalrilia.ytchecker;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL of the given builder in the background; get() gives the response body, or null
 * when the request fails. When the system property ytchecker.server is set (for example
 * http://127.0.0.1:8099), the request goes there with the same path and query.
 */
public class AsyncHttpGet extends AsyncTask<Uri.Builder, Void, String> {

	/** The callers hand in their context; the request needs none. */
	public AsyncHttpGet(Context context) {
	}

	@Override
	protected String doInBackground(Uri.Builder... builder) {
		Uri uri = builder[0].build();
		String server = System.getProperty("ytchecker.server");
		String url = (server == null) ? uri.toString()
				: server + uri.getEncodedPath() + "?" + uri.getEncodedQuery();
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				body.write(buf, 0, len);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
