/* Stand-in for the Supersonic mediation SDK (video, offerwall and interstitial ad service). Not the real SDK. */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

public interface Supersonic {
	void setRewardedVideoListener(RewardedVideoListener listener);
	void setOfferwallListener(OfferwallListener listener);
	void setInterstitialListener(InterstitialListener listener);
	void initRewardedVideo(Activity activity, String appKey, String userId);
	void initOfferwall(Activity activity, String appKey, String userId);
	void initInterstitial(Activity activity, String appKey, String userId);
	boolean isRewardedVideoAvailable();
	void showRewardedVideo();
	void showOfferwall();
	void getOfferwallCredits();
	boolean isInterstitialReady();
	void showInterstitial();
}
