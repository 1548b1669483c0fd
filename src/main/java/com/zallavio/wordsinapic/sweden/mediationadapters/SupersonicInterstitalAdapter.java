/*
 * Serves a Supersonic interstitial through mediation as a custom event without loading anything
 * itself. requestInterstitialAd only asks the shared SupersonicInterstitialManager whether the SDK
 * already holds a ready interstitial, and it reports loaded or failed at once. showInterstitial
 * asks the same manager to show the ad and passes an anonymous listener. That listener posts open,
 * click and close events to the main looper and relays them to the mediation listener stored by
 * the request, so the request must run first.
 */
package com.zallavio.wordsinapic.sweden.mediationadapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.supersonicads.sdk.SSAPublisher;

public class SupersonicInterstitalAdapter implements CustomEventInterstitial {
    private CustomEventInterstitialListener interstitialListener;
    private SSAPublisher mSSAPublisher;
    private Context context;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String s, MediationAdRequest mediationAdRequest, Bundle bundle) {
        interstitialListener = listener;
        this.context = context;
        // sharedManager creates one manager on its first call and returns that same instance
        // afterwards.
        SupersonicInterstitialManager manager = SupersonicInterstitialManager.sharedManager(context);

        if (manager.isAdReady()) {
            interstitialListener.onAdLoaded();
        } else {
            // Code 0 means no interstitial was ready; nothing retries here, so a later request
            // simply asks again.
            interstitialListener.onAdFailedToLoad(0);
        }

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void showInterstitial() {
        // The manager's showAd stores this new listener in place of any earlier one, so only the
        // adapter that showed most recently gets the events.
        SupersonicInterstitialManager manager = SupersonicInterstitialManager.sharedManager(context);
        manager.showAd(new SupersonicInterstitialManager.SupersonicInterstitialManagerListener() {
            @Override
            public void onAdOpened() {
                // Each SDK event is posted to the main looper of the stored context before it
                // reaches mediation.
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
            public void onAdClicked() {
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A click is reported to mediation as the user leaving the application.
                        interstitialListener.onAdLeftApplication();
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onAdClosed() {
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        interstitialListener.onAdClosed();
                    }
                };
                mainHandler.post(myRunnable);
            }
        });
    }
}
