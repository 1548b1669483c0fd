package com.zallavio.wordsinapic.sweden.dataaccess;

/**
 * T is the task's result type; JsonDownloadTask passes a String.
 */
public interface AsyncTaskCompleteListener<T> {
	/**
	 * Called on the UI thread with the answer and the requested URL.
	 */
	void onTaskComplete(T result, String url);
}
