/* Stand-in for the Facebook Android SDK 3 (sign-in service). Not the real SDK. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	/**
	 * Only logs here; the SDK reports the activation to Facebook.
	 */
	public static void activateApp(Context context, String applicationId) {
		Log.i(Session.TAG, "activateApp " + applicationId);
	}
}
