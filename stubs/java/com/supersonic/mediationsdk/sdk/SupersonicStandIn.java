/*
 * Stand-in for the Supersonic mediation SDK (video, offerwall and interstitial ad service): always has a
 * video for the placement in stubs/resources/supersonic.json, loads one interstitial at init, and its
 * offerwall credits only what a test adds with addOfferwallCredits. Not the real SDK.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class SupersonicStandIn implements Supersonic {
	private static final String TAG = "SupersonicStandIn";

	private final Placement placement;
	private RewardedVideoListener videoListener;
	private OfferwallListener offerwallListener;
	private InterstitialListener interstitialListener;
	private boolean videoAvailable, offerwallInit, interstitialInit, interstitialReady;
	private int pendingCredits, totalCredits;

	SupersonicStandIn() {
		try (InputStream in = SupersonicStandIn.class.getResourceAsStream("/supersonic.json")) {
			JSONObject video = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("rewardedVideo");
			placement = new Placement(video.getString("placementName"), video.getString("rewardName"), video.getInt("rewardAmount"));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read supersonic.json", e);
		}
	}

	@Override
	public void setRewardedVideoListener(RewardedVideoListener listener) {
		videoListener = listener;
	}

	@Override
	public void setOfferwallListener(OfferwallListener listener) {
		offerwallListener = listener;
	}

	@Override
	public void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	/**
	 * A video is always available once the posted tasks run, and the app key and user id are only
	 * logged, whereas the real SDK's availability depends on what its ad networks can fill.
	 */
	@Override
	public void initRewardedVideo(Activity activity, String appKey, String userId) {
		Log.i(TAG, "initRewardedVideo appKey=" + appKey + " userId=" + userId);
		video(RewardedVideoListener::onRewardedVideoInitSuccess);
		post(() -> videoAvailable = true);
		video(l -> l.onVideoAvailabilityChanged(true));
	}

	@Override
	public boolean isRewardedVideoAvailable() {
		return videoAvailable;
	}

	/**
	 * Nothing is displayed: opened, start, end, rewarded and closed are posted back to back, and
	 * the video stays available for the next call.
	 */
	@Override
	public void showRewardedVideo() {
		if (!isRewardedVideoAvailable()) {
			Log.i(TAG, "showRewardedVideo: no video available");
			return;
		}
		Log.i(TAG, "showRewardedVideo placement=" + placement.getPlacementName() + " reward=" + placement.getRewardAmount() + " " + placement.getRewardName());
		video(RewardedVideoListener::onRewardedVideoAdOpened);
		video(RewardedVideoListener::onVideoStart);
		video(RewardedVideoListener::onVideoEnd);
		video(l -> l.onRewardedVideoAdRewarded(placement));
		video(RewardedVideoListener::onRewardedVideoAdClosed);
	}

	@Override
	public void initInterstitial(Activity activity, String appKey, String userId) {
		Log.i(TAG, "initInterstitial appKey=" + appKey + " userId=" + userId);
		interstitialInit = true;
		interstitial(InterstitialListener::onInterstitialInitSuccess);
		post(() -> interstitialReady = true);
		interstitial(InterstitialListener::onInterstitialReady);
	}

	@Override
	public boolean isInterstitialReady() {
		return interstitialReady;
	}

	@Override
	public void showInterstitial() {
		if (!interstitialInit) {
			Log.i(TAG, "showInterstitial: not initialised");
			return;
		}
		if (!interstitialReady) {
			Log.i(TAG, "showInterstitial: no interstitial ready");
			interstitial(l -> l.onInterstitialShowFailed(new SupersonicError(1, "No interstitial ready")));
			return;
		}
		interstitialReady = false;
		Log.i(TAG, "showInterstitial");
		interstitial(InterstitialListener::onInterstitialShowSuccess);
		interstitial(InterstitialListener::onInterstitialOpen);
		interstitial(InterstitialListener::onInterstitialClose);
	}

	@Override
	public void initOfferwall(Activity activity, String appKey, String userId) {
		Log.i(TAG, "initOfferwall appKey=" + appKey + " userId=" + userId);
		offerwallInit = true;
		offerwall(OfferwallListener::onOfferwallInitSuccess);
	}

	/**
	 * Opens no offerwall screen; opened and closed are posted at once.
	 */
	@Override
	public void showOfferwall() {
		if (!offerwallInit) {
			Log.i(TAG, "showOfferwall: not initialised");
			return;
		}
		Log.i(TAG, "showOfferwall");
		offerwall(OfferwallListener::onOfferwallOpened);
		offerwall(OfferwallListener::onOfferwallClosed);
	}

	/**
	 * Credits come only from addOfferwallCredits, not from offers completed on the server.
	 */
	@Override
	public void getOfferwallCredits() {
		if (!offerwallInit || pendingCredits == 0) {
			Log.i(TAG, "getOfferwallCredits: none");
			return;
		}
		final int credits = pendingCredits, total = totalCredits += credits;
		pendingCredits = 0;
		Log.i(TAG, "getOfferwallCredits credits=" + credits + " total=" + total);
		offerwall(l -> l.onOfferwallAdCredited(credits, total, false));
	}

	/** Test switch: credits the player as if an offer had been completed. */
	public void addOfferwallCredits(int credits) {
		Log.i(TAG, "addOfferwallCredits " + credits);
		pendingCredits += credits;
	}

	private void video(Consumer<RewardedVideoListener> event) {
		post(() -> { if (videoListener != null) event.accept(videoListener); });
	}

	private void interstitial(Consumer<InterstitialListener> event) {
		post(() -> { if (interstitialListener != null) event.accept(interstitialListener); });
	}

	private void offerwall(Consumer<OfferwallListener> event) {
		post(() -> { if (offerwallListener != null) event.accept(offerwallListener); });
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
