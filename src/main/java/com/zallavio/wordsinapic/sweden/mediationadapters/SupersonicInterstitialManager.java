package com.zallavio.wordsinapic.sweden.mediationadapters;

import android.content.Context;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

/**
 * Process-wide singleton that passes Supersonic interstitial events to the listener from the
 * latest showAd.
 */
public class SupersonicInterstitialManager implements InterstitialListener {
    private SupersonicInterstitialManagerListener listener;

    private static Supersonic mSSAPublisher;
    private static SupersonicInterstitialManager manager;

    /*
	 * Returns the shared SupersonicInterstitialManager that wraps the Supersonic SDK
	 */
    public static SupersonicInterstitialManager sharedManager(Context context) {
        // The SDK instance is fetched again on every call. The interstitial listener is registered
        // only once, in the constructor. The context argument is not stored.
        mSSAPublisher  = SupersonicFactory.getInstance();
        if (manager == null) {
            manager = new SupersonicInterstitialManager(context);
        }
        return manager;
    }

    public interface SupersonicInterstitialManagerListener {
        void onAdOpened();
        void onAdClicked();
        void onAdClosed();
    }

    /**
     * Create this only through sharedManager, which sets the static mSSAPublisher first. Otherwise
     * it is null here.
     */
    public SupersonicInterstitialManager(Context context) {
        mSSAPublisher.setInterstitialListener(this);
    }

    public boolean isAdReady() {
        return mSSAPublisher.isInterstitialReady();
    }

    public void showAd(SupersonicInterstitialManagerListener listener) {
        // Only one listener is held at a time. A later showAd replaces it, and it is not cleared
        // after a close.
        this.listener = listener;
        mSSAPublisher.showInterstitial();
    }

    /**
     * Invoked when the initialization process has succeeded.
     */
    @Override
    public void onInterstitialInitSuccess() {

    }

    /**
     * Invoked when the initialization process has failed.
     * @param error - An object which represents the reason of initialization failure.
     */
    @Override
    public void onInterstitialInitFailed(SupersonicError error) {

    }

    /**
     * Invoked right after Interstitial is loaded  and ready to show
     */
    @Override
    public void onInterstitialReady() {

    }

    /**
     * Invoked when the ad fails to load.
     * @param error - An object which represents the reason of load failure.
     */
    @Override
    public void onInterstitialLoadFailed(SupersonicError error) {

    }

    /**
     * Invoked when the Interstitial is Shown.
     */
    @Override
    public void onInterstitialShowSuccess() {
        // Both show success and open forward onAdOpened, so a listener can receive it twice for
        // one show.
        if (this.listener != null) {
            this.listener.onAdOpened();
        }
    }

    /**
     * Invoked when the ad fails to show.
     * @param error - An object which represents the reason of show failure.
     */
    @Override
    public void onInterstitialShowFailed(SupersonicError error) {
        // A failed show is reported as a close, so the listener's flow ends as if the ad had been
        // dismissed.
        if (this.listener != null) {
            this.listener.onAdClosed();
        }
    }

    /**
     * Invoked when the end user clicked on the interstitial ad.
     */
    @Override
    public void onInterstitialClick() {
        if (this.listener != null) {
            this.listener.onAdClicked();
        }
    }

    /**
     * Invoked when the interstitial ad opened.
     */
    @Override
    public void onInterstitialOpen() {
        if (this.listener != null) {
            this.listener.onAdOpened();
        }
    }

    /**
     * Invoked when the interstitial ad closed and the user
     * went back to the application screen.
     */
    @Override
    public void onInterstitialClose() {
        if (this.listener != null) {
            this.listener.onAdClosed();
        }
    }
}
