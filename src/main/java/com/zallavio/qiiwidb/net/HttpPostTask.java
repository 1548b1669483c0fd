/*
 * Runs one form POST off the main thread with HttpURLConnection. doInBackground turns the first
 * PostURL's pairs into a UTF-8 form body, sends it with a fixed length and 15-second connect and
 * read timeouts, and reads the whole response as UTF-8 text. onPostExecute then passes that text,
 * or null, to the listener together with the requested URL. The url field carries the address from
 * the background step to that callback.
 */
package com.zallavio.qiiwidb.net;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;

/**
 * POSTs the PostURL's params form-encoded and hands the response body to the listener; the body
 * is null when the request fails or the server answers outside 2xx.
 */
public class HttpPostTask extends AsyncTask<PostURL, Void, String> {
	private AsyncTaskCompleteListener<String> listener;
	private String url;
	
	public HttpPostTask(AsyncTaskCompleteListener<String> listener){
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(PostURL... postUrls) {
		HttpURLConnection connection = null;
		try {
			// Only the first request is used and any further PostURLs are ignored; an empty array
			// throws into the catch and yields null.
			PostURL postUrl = postUrls[0];
			url = postUrl.Url;
			
			StringBuilder form = new StringBuilder();
			if(postUrl.Params != null){
				for(BasicNameValuePair pair : postUrl.Params){
					// Pairs are joined as name=value with '&', and both sides are percent-encoded,
					// so [(a, "x y"), (b, null)] becomes a=x+y&b=.
					if(form.length() > 0) form.append('&');
					form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
					form.append('=');
					form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
			}
			byte[] body = form.toString().getBytes("UTF-8");
			
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so the body streams without buffering and the
			// connection sends a Content-Length header.
			connection.setFixedLengthStreamingMode(body.length);
			
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			
			// Any status outside 200–299, such as 404 or 500, returns null without reading the
			// body.
			int status = connection.getResponseCode();
			if(status < 200 || status > 299){
				return null;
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
			return null;
		} finally {
			// Runs on every path, including the early returns and the catch, and releases the
			// connection.
			if(connection != null) connection.disconnect();
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The listener is optional; with none, the result is dropped.
		if(listener != null){
			listener.onTaskComplete(result, url);
		}
	}
}
