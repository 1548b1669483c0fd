package com.zallavio.wordsinapic.sweden.dataaccess;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL and hands the response body to the listener; the body is "" when the request fails
 * or the server answers outside 2xx.
 */
public class JsonDownloadTask extends AsyncTask<String, Void, String> {
	private AsyncTaskCompleteListener<String> listener;
	private String url;
	
	public JsonDownloadTask(AsyncTaskCompleteListener<String> listener){
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(String... urls) {
		// Only the first URL is used. It is kept so onPostExecute can pass it on.
		url = urls[0];
		try {
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			download(url, answer);
			return answer.toString("UTF-8");
		} catch (Exception e) {
			// Listeners get "", never null, for every failure, whether it is a timeout, a non-2xx
			// answer or a read error.
			return "";
		}
	}
	
	/**
	 * GETs the URL into out and returns the number of bytes; an answer outside 2xx throws.
	 */
	static int download(String url, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// A connect or read that stalls for 15 s throws and counts as a failure.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			
			// The request is made here. A status such as 404 or 500 throws before any of the body
			// is read.
			int status = connection.getResponseCode();
			if(status < 200 || status > 299){
				throw new IOException("HTTP " + status + " for " + url);
			}
			
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int read;
			int total = 0;
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
				total += read;
			}
			in.close();
			return total;
		} finally {
			// The connection is released on every path, including the status throw.
			connection.disconnect();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(listener != null){
			listener.onTaskComplete(result, url);
		}
	}
}
