/* Stand-in for the Facebook Audience Network (ad service): every placement fills at once. Not the real SDK. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String placementId;
	private InterstitialAdListener listener;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		Log.i("AudienceNetworkStandIn", "load " + placementId);
		handler.post(() -> { if (listener != null) listener.onAdLoaded(this); });
	}

	/**
	 * Displayed and dismissed are posted at once, with no screen shown, while the Audience Network
	 * opens a full-screen ad.
	 */
	public void show() {
		Log.i("AudienceNetworkStandIn", "show " + placementId);
		handler.post(() -> { if (listener != null) listener.onInterstitialDisplayed(this); });
		handler.post(() -> { if (listener != null) listener.onInterstitialDismissed(this); });
	}

	public void destroy() {
		Log.i("AudienceNetworkStandIn", "destroy " + placementId);
	}
}
