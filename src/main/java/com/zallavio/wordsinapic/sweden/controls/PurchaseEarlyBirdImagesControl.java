/*
 * Shows a modal overlay offering early access to a level's images, either by paying or by waiting
 * out a countdown. showDialog builds and fades in the views, then starts a background thread that
 * ticks the remaining seconds down once a second and redraws the text on the UI thread. When the
 * countdown passes zero, access is granted through provideEarlyBird. In parallel it sets up in-app
 * billing; once setup succeeds, an inventory query appends the price to the buy button and
 * consumes any leftover owned purchase. Every exit path notifies the listener and fades the
 * overlay out; the context is cast to Activity, so it must be one.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.util.IabHelper;
import com.zallavio.wordsinapic.util.IabResult;
import com.zallavio.wordsinapic.util.Inventory;
import com.zallavio.wordsinapic.util.Purchase;
import com.zallavio.wordsinapic.util.SkuDetails;

import java.util.ArrayList;
import java.util.Random;

public class PurchaseEarlyBirdImagesControl {
	
	private Context context = null;
	private RelativeLayout root = null;
	private RelativeLayout overlay = null;
	private PurchaseEarlyBirdImagesControlEventListener eventListener = null;
	private Button yesCoinsButton = null;
	/**
	 * Seconds still to wait; the countdown thread decrements it and the UI-thread runnables read
	 * it to redraw the text.
	 */
	private long freeInterval = 0;
	/**
	 * Level passed to setEarlyBirdPurchased when a purchase succeeds.
	 */
	private int level = 1;
	private Thread freeThread = null;
	/**
	 * Created only in showDialog, so billing calls depend on showDialog having run first.
	 */
	public IabHelper mHelper = null;
	/**
	 * Holds the single product id; it is used both for the inventory query and for reading its
	 * results.
	 */
	ArrayList<String> skuList = new ArrayList<String>();
	
	/**
	 * earlyBirdCancelled follows No or a failed purchase; earlyBirdPurchased follows a successful
	 * purchase or the end of the countdown.
	 */
	public interface PurchaseEarlyBirdImagesControlEventListener{
		void earlyBirdCancelled();
	    void earlyBirdPurchased();
	}
	
	public void setEventListener(PurchaseEarlyBirdImagesControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	/**
	 * c is later cast to Activity for runOnUiThread and the purchase flow; freeInterval is in
	 * seconds.
	 */
	public PurchaseEarlyBirdImagesControl(Context c, RelativeLayout root, long freeInterval, int level) {
		this.context = c;
		this.root = root;
		this.freeInterval = freeInterval;
		this.level = level;
		skuList.clear();
		skuList.add("wordsinapic_early_bird_images");
	}

	/**
	 * Each call creates a new overlay, countdown thread and billing helper, and fields then point
	 * at the newest ones.
	 */
	public void showDialog() {
		final Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");

		// Overlay
		this.overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(overlayLP);
		// A clickable full-screen overlay consumes touches, so the views underneath can't be
		// tapped while it is shown.
		this.overlay.setClickable(true);
		this.overlay.setBackgroundColor(0xbb000000);
		this.overlay.setPadding(20, 20, 20, 20);

		// Purchase View
		RelativeLayout purchaseView = new RelativeLayout(context);
		purchaseView.setBackgroundColor(0xffdcdcdc);
		purchaseView.setPadding(20, 20, 20, 20);
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);

		TextView textViewPurchaseLevelsTitle = new TextView(context);
		textViewPurchaseLevelsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textViewPurchaseLevelsTitle.setText(context.getResources().getString(R.string.PURCHASE_EARLY_BIRD_IMAGES_TITLE));
		textViewPurchaseLevelsTitle.setTextColor(0xff5D6A96);
		textViewPurchaseLevelsTitle.setTypeface(typefaceHeader);
		// These ids are the anchors for the RelativeLayout.BELOW rules that stack the title, line,
		// text and buttons.
		textViewPurchaseLevelsTitle.setId(1001);
		textViewPurchaseLevelsTitle.setShadowLayer(1.0f, 1.0f, 1.0f,Color.BLACK);
		purchaseView.addView(textViewPurchaseLevelsTitle);
		// Reading the params back works only after addView, because the parent supplies default
		// RelativeLayout params at that point.
		RelativeLayout.LayoutParams textViewPurchaseLevelsTitleLP = (RelativeLayout.LayoutParams) textViewPurchaseLevelsTitle.getLayoutParams();
		textViewPurchaseLevelsTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewPurchaseLevelsTitle.setLayoutParams(textViewPurchaseLevelsTitleLP);
	
		RelativeLayout purchaseViewTitleLine = new RelativeLayout(context);
		purchaseViewTitleLine.setBackgroundColor(0xff5D6A96);
		purchaseViewTitleLine.setId(1002);
		RelativeLayout.LayoutParams purchaseViewTitleLineLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				2);
		purchaseViewTitleLineLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseViewTitleLineLP.addRule(RelativeLayout.BELOW, 1001);
		purchaseViewTitleLine.setLayoutParams(purchaseViewTitleLineLP);
		purchaseView.addView(purchaseViewTitleLine);

		final TextView textViewPurchaseText = new TextView(context);
		// The text shows the remaining time in the format built by formatIntoHHMMSS.
		textViewPurchaseText.setText(String.format(context.getResources().getString(R.string.PURCHASE_EARLY_BIRD_IMAGES_TEXT),formatIntoHHMMSS(freeInterval)));
		textViewPurchaseText.setId(1003);
		textViewPurchaseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textViewPurchaseText.setGravity(Gravity.CENTER);
		purchaseView.addView(textViewPurchaseText);
		RelativeLayout.LayoutParams textViewPurchaseTextLP = (RelativeLayout.LayoutParams) textViewPurchaseText.getLayoutParams();
		textViewPurchaseTextLP.addRule(RelativeLayout.BELOW, 1002);
		textViewPurchaseTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewPurchaseTextLP.setMargins(0, 10, 0, 10);
		textViewPurchaseText.setLayoutParams(textViewPurchaseTextLP);

		LinearLayout buttonsContainer = new LinearLayout(context);
		buttonsContainer.setId(1004);

		yesCoinsButton = new Button(context);
		yesCoinsButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_medium));
		yesCoinsButton.setTypeface(typefaceHeader);
		yesCoinsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		yesCoinsButton.setTextColor(Color.WHITE);
		// Stays disabled until billing setup reports success, so the purchase flow can't start
		// before mHelper is ready.
		yesCoinsButton.setEnabled(false);
		yesCoinsButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		yesCoinsButton.setText(context.getResources().getString(R.string.PURCHASE_EARLY_BIRD_IMAGES_YES));
		yesCoinsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yesCoinsButtonClicked();
			}
		});
		buttonsContainer.addView(yesCoinsButton);
		LinearLayout.LayoutParams yesCoinsButtonLP = (LinearLayout.LayoutParams) yesCoinsButton.getLayoutParams();
		yesCoinsButtonLP.setMargins(0, 0, 5, 0);
		// Stretches the button to the container's height so both buttons line up.
		yesCoinsButtonLP.height = LinearLayout.LayoutParams.MATCH_PARENT;
		yesCoinsButton.setLayoutParams(yesCoinsButtonLP);

		Button noButton = new Button(context);
		noButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_medium));
		noButton.setTypeface(typefaceHeader);
		noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		noButton.setTextColor(Color.WHITE);
		noButton.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		noButton.setText(context.getResources().getString(R.string.PURCHASE_EARLY_BIRD_IMAGES_NO));
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noButtonClicked();
			}
		});
		buttonsContainer.addView(noButton);
		LinearLayout.LayoutParams noButtonLP = (LinearLayout.LayoutParams) noButton.getLayoutParams();
		noButtonLP.setMargins(5, 0, 0, 0);
		noButton.setLayoutParams(noButtonLP);
		purchaseView.addView(buttonsContainer);
		RelativeLayout.LayoutParams buttonsContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsContainerLP.addRule(RelativeLayout.BELOW, 1003);
		buttonsContainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonsContainerLP.setMargins(0, 10, 0, 10);
		buttonsContainer.setLayoutParams(buttonsContainerLP);

		overlay.addView(purchaseView);
		root.addView(overlay);

		// Animate
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		// Keeps the overlay at full alpha after the fade-in ends.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
		
		// Run free interval reducer
		freeThread = new Thread(new Runnable()
		{
		    @Override
		    public void run()
		    {
		        while(true)
		        {
		            try
		            {
		                Thread.sleep(1000);
		                // Starting from 2, the value goes 1, 0, then -1, so access is granted
		                // about three seconds later, after the 0:00:00 display.
		                freeInterval--;
		                // Once the value goes below zero, the grant is posted and return ends the
		                // loop, so the thread finishes.
		                if (freeInterval < 0){
		                	((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									provideEarlyBird();
								}
							});
		                	return;
		                }else{
		                	((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									textViewPurchaseText.setText(String.format(context.getResources().getString(R.string.PURCHASE_EARLY_BIRD_IMAGES_TEXT), formatIntoHHMMSS(freeInterval)));
								}
							});
		                }
		            }
		            catch(InterruptedException e)
		            {
		            }
		        }
		    }
		});
		freeThread.start();
		
		// Get In-App Prices
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Setup runs asynchronously and its result arrives in the listener below.
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// Without billing, the buy button is hidden; No and the countdown still work.
				if (!result.isSuccess()) {
					Toast.makeText(context, "Billing is not supported on your device.", Toast.LENGTH_LONG).show();
					yesCoinsButton.setVisibility(View.GONE);
				}else{
					yesCoinsButton.setEnabled(true);
					// Requests details for skuList, so mQueryFinishedListener can read the price.
					mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
				}
			}
		});		

	}
	
	/**
	 * Splits a count of seconds and zero-pads each part to two digits: 3725 gives 1 hour, a
	 * remainder of 125, then 2 minutes and 5 seconds, so "01:02:05"; hours of 100 or more print
	 * with all their digits.
	 */
	private String formatIntoHHMMSS(long secsIn)
	{
	    long hours = secsIn / 3600,
	         remainder = secsIn % 3600,
	         minutes = remainder / 60,
	         seconds = remainder % 60;

	    return ( (hours < 10 ? "0" : "") + hours
	    + ":" + (minutes < 10 ? "0" : "") + minutes
	    + ":" + (seconds< 10 ? "0" : "") + seconds );

	}
	
	/**
	 * Fades out over 500 ms and removes the overlay from root only when the animation ends, so the
	 * fade stays visible.
	 */
	private void removeOverlay(){
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				PurchaseEarlyBirdImagesControl.this.root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
	}
	
	/**
	 * The request code is random in 1000–1999; the result is delivered to
	 * mPurchaseFinishedListener.
	 */
	private void yesCoinsButtonClicked(){
        Random r = new Random();
		int randomPart = r.nextInt(1000);
		mHelper.launchPurchaseFlow((Activity)context, "wordsinapic_early_bird_images", 1000 + randomPart,mPurchaseFinishedListener, null);
	}
	
	/**
	 * The listener is told before the fade-out starts.
	 */
	private void noButtonClicked(){
		if (eventListener!=null){
			eventListener.earlyBirdCancelled();
		}
		removeOverlay();
	}
	
	/**
	 * Reached when the countdown expires: it reports earlyBirdPurchased without recording anything
	 * on the application object.
	 */
	private void provideEarlyBird(){
		removeOverlay();
		if (eventListener!=null){
			eventListener.earlyBirdPurchased();
		}
	}
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@SuppressLint("NewApi")
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			// Any failure, including the user backing out, counts as a cancel and closes the
			// dialog.
			if (result.isFailure()) {
				if (eventListener!=null){
					eventListener.earlyBirdCancelled();
				}
				removeOverlay();
				return;
			}
          	// Consuming the purchase lets the same product be bought again; the null listener
          	// means its result is not handled here.
          	mHelper.consumeAsync(info, null);
			WordsInAPic applicationContext = (WordsInAPic)context.getApplicationContext();
			// Records a general purchase flag plus early access for this control's level on the
			// application object.
			applicationContext.setHasPurchased();
			applicationContext.setEarlyBirdPurchased(level);
			if (eventListener!=null){
				eventListener.earlyBirdPurchased();
			}
			removeOverlay();

		}
    };
    
    
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@SuppressLint("NewApi")
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
			// On failure the button keeps its setup state: enabled, with no price shown.
			if (result.isFailure()) { return; }
			for (String skuId : skuList){
				SkuDetails details = inventory.getSkuDetails(skuId);
				// An owned but unconsumed purchase would block buying the same product again, so
				// it is consumed here.
				if (inventory.hasPurchase(skuId)) { 
					mHelper.consumeAsync(inventory.getPurchase(skuId), null);
				}
				yesCoinsButton.setEnabled(true);
				// Appends the price as a second line under the existing label.
				yesCoinsButton.setText(yesCoinsButton.getText() + "\n"+ details.getPrice());
			}
		}
    };
	

}
