/*
 * Wraps the Supersonic SDK's offerwall and turns its credit callbacks into coins. A single shared
 * instance registers itself as the SDK's offerwall listener when it is first created.
 * showOfferwall records the activity to use and opens the offerwall. After init succeeds, and each
 * time the offerwall closes, the SDK is asked for credits. onOfferwallAdCredited adds any positive
 * amount to the application's coins and shows a confirmation dialog on the recorded activity.
 */
package com.zallavio.wordsinapic.sweden.mediationadapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class SupersonicOfferwallManager implements OfferwallListener {
    /**
     * Both are static: the SDK handle is fetched again on every sharedManager call, and the
     * instance is created once.
     */
    private static Supersonic mSSAPublisher;
    private static SupersonicOfferwallManager manager;
    /**
     * Set by the constructor and replaced on each showOfferwall call; credit callbacks use it for
     * the application context and for the dialog.
     */
    private Activity activity;

    /*
	 * Returns the shared SupersonicOfferwallManager that wraps the Supersonic SDK
	 */
    public static SupersonicOfferwallManager sharedManager(Activity activity) {
        mSSAPublisher  = SupersonicFactory.getInstance();
        // On later calls the activity argument is ignored; only showOfferwall updates the stored
        // activity.
        if (manager == null) {
            manager = new SupersonicOfferwallManager(activity);
        }

        return manager;
    }

    public SupersonicOfferwallManager(Activity activity) {
        this.activity = activity;
        mSSAPublisher.setOfferwallListener(this);
    }

    public void showOfferwall(Activity activity) {
        this.activity=activity;
        mSSAPublisher.showOfferwall();
    }
	
	/*
	 * OfferwallListener methods
	 */

    @Override
    public void onOfferwallInitSuccess() {
        // Requesting credits right after init makes the SDK report any credits it holds through
        // onOfferwallAdCredited.
        mSSAPublisher.getOfferwallCredits();
    }

    @Override
    public void onOfferwallInitFail(SupersonicError error) {

    }

    @Override
    public void onOfferwallOpened() {

    }

    @Override
    public void onOfferwallShowFail(SupersonicError error) {

    }

    @Override
    public boolean onOfferwallAdCredited(final int credits, int totalCredits, boolean totalCreditsFlag) {
        // Zero credits add no coins and show no dialog; with credits = 5, increaseCoins(5) runs
        // and 5 is formatted into the dialog message.
        if(credits>0) {
            WordsInAPic wiap = (WordsInAPic) this.activity.getApplicationContext();
            wiap.increaseCoins(credits);

            // The dialog is posted to the stored activity's UI thread, because this callback comes
            // from the SDK; a finished activity has no window to show it on.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.STORE_FREE_CLUES_VIDEO_DONE_TITLE).setMessage(activity.getString(R.string.COIN_STORE_FREE_OFFERWALL_DONE, credits)).setCancelable(false).setPositiveButton(activity.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        // Returns true for every call, including when credits is zero.
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFail(SupersonicError error) {

    }

    @Override
    public void onOfferwallClosed() {
        // Closing the offerwall asks the SDK for credits again, so offers completed during that
        // visit are reported.
        mSSAPublisher.getOfferwallCredits();
    }
}
