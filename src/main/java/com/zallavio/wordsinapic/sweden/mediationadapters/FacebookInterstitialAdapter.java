/*
 * Bridges a Facebook Audience Network interstitial into Google mobile ads mediation as a custom
 * event. requestInterstitialAd creates the Facebook ad, registers this object as its listener and
 * starts loading it. Facebook's callbacks are then relayed to the stored mediation listener. The
 * load, click, display and dismiss callbacks are posted to the main looper of the context kept
 * from the request. showInterstitial and onDestroy act on the ad created by the request, so a
 * request must come first.
 */
package com.zallavio.wordsinapic.sweden.mediationadapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class FacebookInterstitialAdapter implements CustomEventInterstitial, InterstitialAdListener {
    /**
     * Set in requestInterstitialAd and read by every Facebook callback, so no callback may arrive
     * before a request.
     */
    private CustomEventInterstitialListener interstitialListener;
    private InterstitialAd interstitialAd;
    private Context context;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String s, MediationAdRequest mediationAdRequest, Bundle bundle) {
        interstitialListener = listener;
        this.context = context;

        // The server parameter string that mediation passes in is used as the Facebook placement
        // id.
        interstitialAd = new InterstitialAd(context, s);
        // The listener is attached before loadAd so that the load result, success or error,
        // reaches this object.
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void showInterstitial() {
        interstitialAd.show();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The Facebook error code is forwarded unchanged as the mediation failure code, on the
        // thread that delivered the callback.
        interstitialListener.onAdFailedToLoad(adError.getErrorCode());

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A Handler on the request context's main looper makes the mediation listener run on the
        // UI thread instead of the SDK's callback thread.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                interstitialListener.onAdLoaded();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onAdClicked(Ad ad) {
        // A click is reported to mediation as the user leaving the application.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                interstitialListener.onAdLeftApplication();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                interstitialListener.onAdClosed();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                interstitialListener.onAdOpened();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onDestroy() {
        // onDestroy can be called when no request created an ad, so the field may still be null.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }


}
