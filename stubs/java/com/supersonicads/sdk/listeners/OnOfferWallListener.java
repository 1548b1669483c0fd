/* Stand-in for the Supersonic Ads SDK (offerwall service): offerwall events. Not the real SDK. */
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {
	void onOfferwallInitSuccess();
	void onOfferwallInitFail(String description);
	void onOWShowSuccess(String placementId);
	void onOWShowFail(String description);
	void onOWGeneric(String name, String value);
	boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	void onGetOWCreditsFailed(String description);
	void onOWAdClosed();
}
