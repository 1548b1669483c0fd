package com.zallavio.wordsinapic.sweden.dataaccess;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			
			int status = connection.getResponseCode();
			if(status < 200 || status > 299){
				return "";
			}
			
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1){
				answer.write(buffer, 0, read);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if(connection != null) connection.disconnect();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(listener != null){
			listener.onTaskComplete(result, url);
		}
	}
}
