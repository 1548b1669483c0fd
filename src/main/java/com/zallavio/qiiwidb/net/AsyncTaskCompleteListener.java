package com.zallavio.qiiwidb.net;

/**
 * HttpPostTask implements this with T as the response body string.
 */
public interface AsyncTaskCompleteListener<T> {
	/**
	 * Called on the UI thread with the answer (null on failure) and the requested URL.
	 */
	void onTaskComplete(T result, String callback);
}
