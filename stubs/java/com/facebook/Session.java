/* Stand-in for the Facebook Android SDK 3 (sign-in service): signs in the player of facebook-graph.json and grants
 * what is asked, unless a test called refuseNextPermissions(). Not the real SDK. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {
	static final String TAG = "FacebookStandIn";
	private static Session active;
	private static boolean refuseNext;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return active;
	}

	/**
	 * Opens at once with only public_profile and never shows a login screen, while the SDK, with
	 * allowLoginUI, can start its login activity.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = active != null && active.isOpened() ? active : new Session();
		if (session != active) {
			session.permissions.add("public_profile");
			active = session;
			Log.i(TAG, "login " + Request.graph().optJSONObject("me").optString("id") + " permissions=" + session.permissions);
		}
		session.state = SessionState.OPENED;
		session.addCallback(callback);
		session.notifyCallbacks(null);
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** Test switch: the player cancels the next permission request (only that one). */
	public static void refuseNextPermissions() {
		refuseNext = true;
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		addCallback(request.callback);
		if (refuseNext) {
			refuseNext = false;
			Log.i(TAG, "refuse " + request.permissions + " permissions=" + permissions);
			notifyCallbacks(new FacebookOperationCanceledException("User canceled"));
			return;
		}
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) permissions.add(permission);
		}
		Log.i(TAG, "grant " + request.permissions + " permissions=" + permissions);
		state = SessionState.OPENED_TOKEN_UPDATED;
		notifyCallbacks(null);
	}

	/**
	 * Always false in this stub, while the SDK returns true for the login results it handles.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void notifyCallbacks(Exception exception) {
		final SessionState posted = state;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			new Handler(Looper.getMainLooper()).post(() -> callback.call(this, posted, exception));
		}
	}
}
