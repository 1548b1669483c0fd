/* Stand-in for Google Mobile Ads (ad service with mediation): a mediated interstitial network. Not the real SDK. */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {
	void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras);
	void showInterstitial();
	void onDestroy();
	void onPause();
	void onResume();
}
