/* Stand-in for the Supersonic mediation SDK (video, offerwall and interstitial ad service): rewarded video events. Not the real SDK. */
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public interface RewardedVideoListener {
	void onRewardedVideoInitSuccess();
	void onRewardedVideoInitFail(SupersonicError error);
	void onRewardedVideoShowFail(SupersonicError error);
	void onRewardedVideoAdOpened();
	void onRewardedVideoAdClosed();
	void onVideoAvailabilityChanged(boolean available);
	void onVideoStart();
	void onVideoEnd();
	void onRewardedVideoAdRewarded(Placement placement);
}
