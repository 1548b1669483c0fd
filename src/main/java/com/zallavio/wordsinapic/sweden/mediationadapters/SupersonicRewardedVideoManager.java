package com.zallavio.wordsinapic.sweden.mediationadapters;

import android.content.Context;

import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

/**
 * Singleton wrapping Supersonic rewarded video. It holds one listener and the latest caller's
 * context, and that context is used to credit coins.
 */
public class SupersonicRewardedVideoManager implements RewardedVideoListener {
    private Context context;
    private static Supersonic mSSAPublisher;
    private static SupersonicRewardedVideoManager manager;
    private boolean isInit;
    private boolean isAdLoaded;
    private SupersonicRewardedVideoManagerListener listener;

    /*
	 * Returns the shared SupersonicRewardedVideoManager that wraps the Supersonic SDK
	 */
    public static SupersonicRewardedVideoManager sharedManager(Context context) {
        // The SDK instance is fetched again on every call. The rewarded-video listener is
        // registered only once, in the constructor.
        mSSAPublisher  = SupersonicFactory.getInstance();
        if (manager == null) {
            manager = new SupersonicRewardedVideoManager(context);
        }

        // The context is overwritten on every call, so rewards are credited through whichever
        // caller came last.
        manager.context = context;

        return manager;
    }

    public interface SupersonicRewardedVideoManagerListener {
        void onAdOpened();
        void onAdClosed();
    }

    /**
     * Only one listener is held. Setting a new one replaces the previous one, and it is not
     * cleared after a close.
     */
    public void setListener(SupersonicRewardedVideoManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Create this only through sharedManager, which sets the static mSSAPublisher first.
     */
    public SupersonicRewardedVideoManager(Context context) {
        this.context = context;
        mSSAPublisher.setRewardedVideoListener(this);
    }

    public boolean isAdReady() {
        // Availability is read from the SDK on each call. isInit and isAdLoaded are updated by
        // callbacks but are not consulted here.
        return mSSAPublisher.isRewardedVideoAvailable();
    }

    public void showAd() {
        mSSAPublisher.showRewardedVideo();
    }
	
	/*
	 * RewardedVideoListener delegate methods section
	 */
    /**
     * Invoked when initialization of the RewardedVideo
     * has finished successfully.
     */
    @Override
    public void onRewardedVideoInitSuccess() {
        isInit = true;
    }

    /**
     * Invoked when the initialization process has failed.
     *
     * @param supersonicError - An object which represents the reason of initialization failure. @see SupersonicError
     */
    @Override
    public void onRewardedVideoInitFail(SupersonicError supersonicError) {
        isInit = false;
        isAdLoaded = false;
    }

    /**
     * Invoked when the ad fails to show.
     *
     * @param error - An object which represents the reason of show failure. @see SupersonicError
     */
    @Override
    public void onRewardedVideoShowFail(SupersonicError error) {
        // A failed show is reported as a close, so the listener's flow ends the same way as after
        // a dismissal.
        if(this.listener!=null) {
            this.listener.onAdClosed();
        }
    }

    /**
     * Invoked when the RewardedVideo ad view has opened.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        if(this.listener!=null) {
            this.listener.onAdOpened();
        }
    }

    /**
     * Invoked when the Rewarded Video ad view is about to be closed.
     * Your activity will now regain its focus.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        if(this.listener!=null) {
            this.listener.onAdClosed();
        }
    }

    /**
     * Invoked when there is a change in the ad availability status.
     *
     * @param available - value will change to true when rewarded videos are available.
     *                  Value will change to false when no videos are available.
     */
    @Override
    public void onVideoAvailabilityChanged(boolean available) {
        // This only caches the flag. isAdReady does not read it.
        this.isAdLoaded = available;

    }

    /**
     * Invoked when the video ad starts playing
     */
    @Override
    public void onVideoStart() {

    }

    /**
     * Invoked when the video ad finishes playing.
     */
    @Override
    public void onVideoEnd() {

    }

    /**
     * Invoked when the user completed the video and should be rewarded.
     *
     * @param placement - the Placement the user should be rewarded with.
     */
    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The reward is applied whether or not a listener is set. For example, a placement reward
        // of 5 adds 5 coins.
        WordsInAPic wiap = (WordsInAPic) this.context.getApplicationContext();
        wiap.increaseCoins(placement.getRewardAmount());
    }
}
