/* Stand-in for Google Mobile Ads (ad service with mediation): what a custom event reports back. Not the real SDK. */
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
	void onAdLoaded();
	void onAdFailedToLoad(int errorCode);
	void onAdOpened();
	void onAdClosed();
	void onAdLeftApplication();
}
