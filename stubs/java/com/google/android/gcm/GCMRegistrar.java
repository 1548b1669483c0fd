/*
 * Stand-in for Google Cloud Messaging (push service): register makes a registration id and hands it to
 * the app's <package>.GCMIntentService. Not the real library.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMStandIn";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {}

	public static void checkDevice(Context context) {}

	public static void checkManifest(Context context) {}

	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString().replace("-", "");
		Log.i(TAG, "register senders=" + Arrays.toString(senderIds) + " id=" + registrationId);
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}
}
