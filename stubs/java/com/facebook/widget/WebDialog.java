/* Stand-in for the Facebook Android SDK 3 (sign-in service): feed and request dialogs as plain Send / Cancel dialogs. Not the real SDK. */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {
	private static int lastId;
	private final Context context;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private final boolean requests;
	private boolean answered;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private final boolean requests;
		private OnCompleteListener listener;

		/**
		 * The session is ignored in this stub, while the real builder uses it to authorise the
		 * dialog with the user's access token.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this(context, parameters, false);
		}

		FeedDialogBuilder(Context context, Bundle parameters, boolean requests) {
			this.context = context;
			this.parameters = parameters;
			this.requests = requests;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener, requests);
		}
	}

	public static class RequestsDialogBuilder extends FeedDialogBuilder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, parameters, true);
		}
	}

	private WebDialog(Context context, Bundle parameters, OnCompleteListener listener, boolean requests) {
		this.context = context;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.listener = listener;
		this.requests = requests;
	}

	/**
	 * Shows a plain alert with Send and Cancel buttons instead of loading Facebook's dialog page
	 * in a web view, and nothing is posted to Facebook; Send answers with an id taken from a
	 * counter.
	 */
	public void show() {
		String message = parameters.getString("message", parameters.getString("description", parameters.getString("name")));
		new AlertDialog.Builder(context).setMessage(message)
			.setPositiveButton("Send", (dialog, which) -> send())
			.setNegativeButton("Cancel", (dialog, which) -> cancel())
			.setOnCancelListener(dialog -> cancel())
			.show();
	}

	private void send() {
		Bundle values = new Bundle();
		String id = String.valueOf(++lastId);
		if (requests) {
			values.putString("request", id);
			String[] to = parameters.getString("to", "").split(",");
			int n = 0;
			for (String friend : to) {
				if (!friend.trim().isEmpty()) values.putString("to[" + n++ + "]", friend.trim());
			}
			Log.i("FacebookStandIn", "requests dialog sent request=" + id + " to=" + parameters.getString("to", ""));
		} else {
			values.putString("post_id", id);
			Log.i("FacebookStandIn", "feed dialog sent post_id=" + id + " link=" + parameters.getString("link") + " picture=" + parameters.getString("picture"));
		}
		answer(values, null);
	}

	private void cancel() {
		Log.i("FacebookStandIn", (requests ? "requests" : "feed") + " dialog cancelled");
		answer(new Bundle(), new FacebookOperationCanceledException("Dialog cancelled"));
	}

	private void answer(Bundle values, FacebookException error) {
		if (answered) return;
		answered = true;
		if (listener != null) listener.onComplete(values, error);
	}
}
