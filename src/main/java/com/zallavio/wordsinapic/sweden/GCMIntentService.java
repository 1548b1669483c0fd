package com.zallavio.wordsinapic.sweden;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;
import com.zallavio.qiiwidb.ZallavioInstallation;

/**
 * Push service that GCMRegistrar hands the registration id to; the id is sent to the backend
 * with the installation.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
		// The sender id the device registers for.
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		ZallavioInstallation installation = ZallavioInstallation.getCurrentInstallation();
		// Without an installation the registration id is dropped and not kept for later.
		if (installation != null) installation.saveGCMId(registrationId);
	}
}
