/*
 * Presents a Supersonic rewarded video to Google mobile ads mediation as a custom interstitial.
 * requestInterstitialAd reports loaded only when the shared SupersonicRewardedVideoManager has a
 * video available. When the server parameter is "ASK", it also checks the application and sets
 * shouldAsk, which makes showInterstitial first show a confirmation dialog. Once the video is
 * shown, this object becomes the manager's listener, and the video's open and close events are
 * posted to the main looper and relayed to mediation. Coins for a watched video are credited by
 * the manager, not here.
 */
package com.zallavio.wordsinapic.sweden.mediationadapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

public class SupersonicMediationAdapter implements CustomEventInterstitial, SupersonicRewardedVideoManager.SupersonicRewardedVideoManagerListener {
    private CustomEventInterstitialListener interstitialListener;

    private Context context;
    /**
     * Set only in requestInterstitialAd, and nothing in this class clears it, so it stays true for
     * the rest of this adapter's life.
     */
    private boolean shouldAsk;
    private SupersonicRewardedVideoManager mSSARewardedVideoManager;

	/*
	 * Set up and check if the specific interstitial ad callback is ready.
	 * If ready, notify the Mediation service
	 */
    @Override
    public void requestInterstitialAd(final Context context, CustomEventInterstitialListener customEventInterstitialListener, String s, MediationAdRequest mediationAdRequest, Bundle bundle) {
        this.context = context;
        interstitialListener = customEventInterstitialListener;
        // sharedManager also replaces the manager's stored context with this one, and the manager
        // later uses it to credit rewards.
        mSSARewardedVideoManager = SupersonicRewardedVideoManager.sharedManager(context);

        if (mSSARewardedVideoManager.isAdReady()) {
            // Example: s = "ASK" and the app has not asked recently gives shouldAsk = true and a
            // load; if it has asked recently, failure code 1 is reported, which keeps it apart
            // from code 0 for no video.
            if (s != null && s.equals("ASK")) {
                WordsInAPic app = (WordsInAPic) context.getApplicationContext();
                if (!app.recentlyAskedToWatchVideo()) {
                    shouldAsk = true;
                    interstitialListener.onAdLoaded();
                } else {
                    interstitialListener.onAdFailedToLoad(1);
                }
            } else {
                // Any other parameter, including null, shows the video without asking.
                interstitialListener.onAdLoaded();
            }
        } else {
            interstitialListener.onAdFailedToLoad(0);
        }
    }

    /*
     * Asks the user first when required, then shows the rewarded video.
	 */
    @Override
    public void showInterstitial() {
        if(shouldAsk) {
            // An AlertDialog needs an activity window, so the builder uses
            // WordsInAPic.CurrentActivity rather than the stored context; because it is not
            // cancelable, the user must press one of the two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(WordsInAPic.CurrentActivity);
            builder.setTitle(R.string.WATCH_VIDEO_AD_TITLE).setMessage(R.string.WATCH_VIDEO_AD_TEXT).setCancelable(false).setPositiveButton(context.getResources().getText(R.string.WATCH_VIDEO_AD_YES)
                    ,    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The manager holds a single listener, so it is set just before showing to
                    // route this video's open and close events to this adapter.
                    mSSARewardedVideoManager.setListener(SupersonicMediationAdapter.this);
                    mSSARewardedVideoManager.showAd();
                }
            }).setNegativeButton(context.getResources().getText(R.string.WATCH_VIDEO_AD_NO)
                    ,   new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Handler mainHandler = new Handler(context.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Declining reports opened followed by closed, so mediation
                                    // sees the interstitial as finished; the application's loadAd
                                    // is then called with the context and false.
                                    interstitialListener.onAdOpened();
                                    interstitialListener.onAdClosed();
                                }
                            };
                            mainHandler.post(myRunnable);
                            ((WordsInAPic) context.getApplicationContext()).loadAd(
                                    context,
                                    false
                            );
                        }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Without a prompt the video is shown at once, with the same listener setup as the
            // "Watch" button.
            mSSARewardedVideoManager.setListener(SupersonicMediationAdapter.this);
            mSSARewardedVideoManager.showAd();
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
    public void onAdOpened() {
        // Manager callbacks are posted to the main looper before reaching mediation.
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
    public void onAdClosed() {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                interstitialListener.onAdClosed();
            }
        };
        mainHandler.post(myRunnable);


        // The follow-up dialog appears only on the "ASK" path; its OK button does nothing but
        // dismiss it.
        if(shouldAsk) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WordsInAPic.CurrentActivity);
            builder.setTitle(R.string.STORE_FREE_CLUES_VIDEO_DONE_TITLE).setMessage(R.string.STORE_FREE_CLUES_VIDEO_DONE_TEXT).setCancelable(false).setPositiveButton(context.getResources().getText(R.string.COMMON_OK),    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
