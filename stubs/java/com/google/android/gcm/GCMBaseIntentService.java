/* Stand-in for Google Cloud Messaging (push service): the base of the app's push service. Not the real library. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMStandIn";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService" + Arrays.toString(senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) return;
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		if (registrationId == null) return;
		Log.i(TAG, "registered " + registrationId);
		onRegistered(getApplicationContext(), registrationId);
	}
}
