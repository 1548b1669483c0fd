/* Stand-in for the Presage SDK (ad service): it never has an ad to serve. Not the real SDK. */
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.presage.utils.IADHandler;

public class Presage {
	private static final String TAG = "PresageStandIn";
	private static Presage instance;
	private Context context;

	public static synchronized Presage getInstance() {
		if (instance == null) instance = new Presage();
		return instance;
	}

	public void setContext(Context c) {
		context = c;
	}

	public void start() {
		Log.i(TAG, "start " + (context == null ? null : context.getPackageName()));
	}

	public void adToServe(String type, final IADHandler handler) {
		Log.i(TAG, "adToServe " + type + ": no ad");
		new Handler(Looper.getMainLooper()).post(handler::onAdNotFound);
	}
}
