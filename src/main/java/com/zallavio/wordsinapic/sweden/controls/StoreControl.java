/*
 * Builds and runs a coin store that appears as a fading overlay inside the given root layout.
 * showDialog builds the overlay, then loadPurchases fills its scrolling list. It sets up a new
 * billing helper and asynchronously queries the product list, and mQueryFinishedListener adds one
 * button per product; a tap starts the purchase flow. A "free coins" button swaps the list for
 * reward actions handled by getFreeItem, and a back button restores the product list. Successful
 * purchases grant coins or flags on the application object, log an analytics event and fade the
 * overlay out. showDialog must run before the other view methods because it creates overlay and
 * scrollViewContainer, and the context must be an Activity because several calls cast it.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicOfferwallManager;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicRewardedVideoManager;
import com.zallavio.wordsinapic.util.IabHelper;
import com.zallavio.wordsinapic.util.IabResult;
import com.zallavio.wordsinapic.util.Inventory;
import com.zallavio.wordsinapic.util.Purchase;
import com.zallavio.wordsinapic.util.SkuDetails;
import com.supersonicads.sdk.listeners.OnOfferWallListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StoreControl implements OnOfferWallListener
{
	/**
	 * One free-reward entry: Id picks the branch in getFreeItem's switch, Name is the button text,
	 * and Coins is the grant used by branches that read item.Coins.
	 */
	private class StoreItem
	{
		public StoreItem(int id, String name, int coins)
		{
			Id = id;
			Name = name;
			Coins = coins;
		}

		public int Id;
		public String Name;
		public int Coins;
	}
	
	/**
	 * coinsPurchased is called after purchases and after free actions so the host can refresh its
	 * coin display; coinPurchaseCancelled is called when the store is closed with the close
	 * button.
	 */
	public interface StoreControlEventListener
	{
		public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data);
		public void coinsPurchased();
		void coinPurchaseCancelled();
	}
	
	private RelativeLayout root;
	/**
	 * Created anew by each showDialog call and detached from root only when removeOverlay's
	 * fade-out ends.
	 */
	private RelativeLayout overlay;
	private Context context;
	private InterstitialAd interstitial;
	/**
	 * The vertical list inside the scroll view whose contents loadPurchases and showFreeCoins
	 * clear and rebuild.
	 */
	private LinearLayout scrollViewContainer;
	
	private StoreControlEventListener eventListener;
	private SupersonicRewardedVideoManager mSSARewardedVideoManager;
	private boolean supersonicTried;
	private boolean vungleTried;
	
	/**
	 * Replaced by a new helper on every loadPurchases call, so the purchase and consume calls
	 * always go to the helper from the most recent setup.
	 */
	public IabHelper mHelper;
	/**
	 * Product ids in display order; loadPurchases refills it before each query, and the query
	 * listener walks it to build buttons.
	 */
	ArrayList<String> skuList = new ArrayList<String>();
	/**
	 * Filled once in the constructor; its order is the order of the free-reward buttons.
	 */
	ArrayList<StoreItem> freeItems = new ArrayList<StoreItem>();
	/**
	 * Maps each queried product id to its details; cleared at the start of every successful query
	 * result.
	 */
	HashMap<String, SkuDetails> products = new HashMap<String, SkuDetails>();
	    
	/**
	 * On a failed query the list keeps only the free-coins button. On success, for each id in
	 * skuList order, it consumes any owned consumable so it can be bought again, records the
	 * details and appends a purchase button.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	   {
	      if (result.isFailure()) {
	      	return;
	      }        
	      else {
	    	  
	    		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
	    		
	    		products.clear();
	    		
	    		for (final String skuId : skuList)
	    		{
	    			SkuDetails details = inventory.getSkuDetails(skuId);
	    			
	    			// These three ids are the permanent purchases (ad removal and two coin
	    			// boosters) and are never consumed; the purchase listener keeps the same list,
	    			// so both must change together.
	    			List<String> nonConsumables = Arrays.asList(new String[] { "wordsinapicsweden_adfree", "wordsinapicsweden_coinboosterx2", "wordsinapicsweden_coinboosterx3" });
	    			// The null listener means the consume result is not observed here.
	    			if (inventory.hasPurchase(skuId) && !nonConsumables.contains(skuId))
	    				mHelper.consumeAsync(inventory.getPurchase(skuId), null);
	    		
	    			products.put(skuId, details);
	    		
		    		Button itemButton = new Button(context);
		    		itemButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		            itemButton.setTypeface(typefaceHeader);
		            itemButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		    		itemButton.setTextColor(Color.WHITE);
		    		itemButton.setShadowLayer(1, 1, 1, Color.BLACK);
		    		// Removes the app-name suffix the store adds to product titles, then appends
		    		// the price; a title "350 coins (Words in a Pic - Sweden)" priced P becomes
		    		// "350 coins - P".
		    		itemButton.setText(details.getTitle().replace(" (Words in a Pic - Sweden)", "").replace(" (Words in a Pic - Sverige)", "") + " - " + details.getPrice());
		    		itemButton.setOnClickListener(new OnClickListener()
					{
			  			@Override
			  			public void onClick(View v)
			  			{
			  				purchaseItem(skuId);
			  			}
					});
		    		
		    		// The button receives LinearLayout.LayoutParams only when added to the
		    		// container, so the margin can be set only after addView; before that the cast
		    		// would have no params to work on.
		    		scrollViewContainer.addView(itemButton);
		    	    
		    		LinearLayout.LayoutParams itemButtonLP = (LinearLayout.LayoutParams)itemButton.getLayoutParams();
			    	itemButtonLP.setMargins(0, 0, 0, 10);
			    	itemButton.setLayoutParams(itemButtonLP);
	    		}
	      }
	   }
	};
	
	/**
	 * On failure the list is rebuilt by loadPurchases, which also creates a fresh helper and
	 * query. On success the purchase is consumed unless permanent, and the reward is granted by
	 * product id. The purchase is then recorded and logged, and the overlay fades out.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	   {
	      if (result.isFailure()) {
	         // Handle error
	    	  loadPurchases();
	         return;
	      }      
	      else {
	    	  if (eventListener != null)
	    		  eventListener.coinsPurchased();
	    	  
	    	  List<String> nonConsumables = Arrays.asList(new String[] { "wordsinapicsweden_adfree", "wordsinapicsweden_coinboosterx2", "wordsinapicsweden_coinboosterx3" });
	    	  
	    	  // Consuming makes a coin pack purchasable again; the permanent items stay owned so
	    	  // later inventory queries still report them.
	    	  if (!nonConsumables.contains(purchase.getSku()))
	    		  mHelper.consumeAsync(purchase, null);
	    	  
	    	  WordsInAPic wordsInAPic = ((WordsInAPic)context.getApplicationContext());
	    	  
	    	  // Coin packs add their coin count; permanent items store their product id as a
	    	  // purchased flag. An id matching no branch grants nothing but still records, logs
	    	  // and closes.
	    	  if (purchase.getSku().equals("wordsinapicsweden_350coins"))
	    		  wordsInAPic.increaseCoins(350);
	    	  else if (purchase.getSku().equals("wordsinapicsweden_750coins"))
	    		  wordsInAPic.increaseCoins(750);
	    	  else if (purchase.getSku().equals("wordsinapicsweden_2000coins"))
	    		  wordsInAPic.increaseCoins(2000);
	    	  else if (purchase.getSku().equals("wordsinapicsweden_4500coins"))
	    		  wordsInAPic.increaseCoins(4500);
	    	  else if (purchase.getSku().equals("wordsinapicsweden_10000coins"))
	    		  wordsInAPic.increaseCoins(10000);
	    	  else if (purchase.getSku().equals("wordsinapicsweden_adfree"))
	    		  wordsInAPic.setPurchased("wordsinapicsweden_adfree");
	    	  else if (purchase.getSku().equals("wordsinapicsweden_coinboosterx2"))
	    		  wordsInAPic.setPurchased("wordsinapicsweden_coinboosterx2");
	    	  else if (purchase.getSku().equals("wordsinapicsweden_coinboosterx3"))
	    		  wordsInAPic.setPurchased("wordsinapicsweden_coinboosterx3");
				
			  if (eventListener != null)
				  eventListener.coinsPurchased();
			  
			  // Records on the application object that at least one real purchase was made, in
			  // addition to the per-product grant above.
			  wordsInAPic.setHasPurchased();
			  
			  Map<String, String> purchaseParams = new HashMap<String, String>();
			  purchaseParams.put("Product", purchase.getSku());
			  // Sends a "Purchased" analytics event with the product id under the "Product" key.
			  FlurryAgent.logEvent("Purchased", purchaseParams);
			  
			  removeOverlay();
	      }
	   }
	};
	
	/**
	 * Builds the free-reward list whose ids match cases 2, 3, 4, 8, 9 and 7 of getFreeItem. The
	 * offer for id 3 is added only when instagramInstalled finds its app. Video and offerwall
	 * carry 0 coins because their branches do not read item.Coins. The cast in InitAds requires
	 * ctx to be an Activity.
	 */
	public StoreControl(Context ctx, RelativeLayout rt)
	{
		context = ctx;
		root = rt;
		
		freeItems.add(new StoreItem(2, ctx.getResources().getString(R.string.COIN_STORE_FREE_FACEBOOK), 25));
		if (instagramInstalled())
			freeItems.add(new StoreItem(3, ctx.getResources().getString(R.string.COIN_STORE_FREE_INSTAGRAM), 25));
		freeItems.add(new StoreItem(4, ctx.getResources().getString(R.string.COIN_STORE_FREE_TWITTER), 25));
		freeItems.add(new StoreItem(8, ctx.getResources().getString(R.string.COIN_STORE_FREE_VIDEO), 0));
		freeItems.add(new StoreItem(9, ctx.getResources().getString(R.string.COIN_STORE_FREE_OFFERWALL), 0));
		freeItems.add(new StoreItem(7, ctx.getResources().getString(R.string.COIN_STORE_FREE_SMS), 25));
		
		WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
		app.InitAds((Activity)context);
	}
	
	public void setEventListener(StoreControlEventListener el)
	{
		eventListener = el;
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, so reaching the
	 * next statement means it is installed.
	 */
	private boolean instagramInstalled()
	{
		boolean app_installed = false;
		try
		{
	        context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
	        app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
	    {
			app_installed = false;
	    }
	    return app_installed;
	}
	
	/**
	 * Builds the overlay view tree in code, attaches it to root, fades it in over 500 ms and then
	 * loads the product list into the new container.
	 */
	@SuppressWarnings("deprecation")
	public void showDialog()
	{
		((WordsInAPic)context.getApplicationContext()).sendScreen("Coin store");
		
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
		
		overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(lp);
		overlay.setClickable(true);
		// The overlay is clickable and covers the whole root, so taps do not reach the screen
		// underneath while the store is open.
		overlay.setBackgroundColor(0xBB000000);
		// scaledDensity is truncated to an int, so a value of 2.75 becomes 2 and the 55 padding
		// becomes 110 pixels; below 1.0 it becomes 0 and the padding vanishes.
		int density = (int)context.getResources().getDisplayMetrics().scaledDensity;
		overlay.setPadding(10*density, 55*density, 10*density, 55*density);

        RelativeLayout purchaseView = new RelativeLayout(context);
        purchaseView.setBackgroundColor(0xffdcdcdc);
        purchaseView.setPadding(10*density, 10*density, 10*density, 10*density);
        RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        purchaseView.setLayoutParams(purchaseViewLP);
        
        TextView textViewPurchaseCategory = new TextView(context);
        textViewPurchaseCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textViewPurchaseCategory.setText(
        		context.getResources().getString(R.string.COIN_STORE_HEADER)
        	);
        textViewPurchaseCategory.setTextColor(0xff5d6a96);
        textViewPurchaseCategory.setTypeface(typefaceHeader);
        // The ids 1001 to 1004 are referenced by the RelativeLayout rules below; changing one
        // means changing every BELOW and ABOVE rule that names it.
        textViewPurchaseCategory.setId(1001);
        textViewPurchaseCategory.setShadowLayer(1, 1, 1, Color.BLACK);
    	purchaseView.addView(textViewPurchaseCategory);
    	RelativeLayout.LayoutParams textViewPurchaseCategoryLP = (RelativeLayout.LayoutParams)textViewPurchaseCategory.getLayoutParams();
    	textViewPurchaseCategoryLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	textViewPurchaseCategory.setLayoutParams(textViewPurchaseCategoryLP);
    	
    	RelativeLayout purchaseViewTitleLine = new RelativeLayout(context);
    	purchaseViewTitleLine.setBackgroundColor(0xff5d6a96);
    	purchaseViewTitleLine.setId(1002);
    	// A full-width divider 2 raw pixels high, placed under the header by its BELOW rule.
    	RelativeLayout.LayoutParams purchaseViewTitleLineLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
    	purchaseViewTitleLineLP.addRule(RelativeLayout.BELOW, 1001);
    	purchaseViewTitleLine.setLayoutParams(purchaseViewTitleLineLP);
    	purchaseView.addView(purchaseViewTitleLine);
    	
        Button closeButton = new Button(context);
        closeButton.setId(1004);
        closeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_small));
        closeButton.setTypeface(typefaceHeader);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
        closeButton.setText(context.getResources().getString(R.string.COIN_STORE_CLOSE));
        closeButton.setOnClickListener(new OnClickListener()
    	{
  			@Override
  			public void onClick(View v)
  			{
  				closeButtonClicked();
  			}
    	});
    	purchaseView.addView(closeButton);
    	RelativeLayout.LayoutParams closeButtonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	closeButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	// These margins and the scroll view padding are raw pixels and are not scaled by density.
    	closeButtonLP.setMargins(0, 5, 0, 0);
    	closeButton.setLayoutParams(closeButtonLP);
        
    	ScrollView scrollView = new ScrollView(context);
    	scrollView.setPadding(5, 10, 5, 5);
    	scrollView.setId(1003);
    	// With BELOW 1002 and ABOVE 1004 the scroll view fills exactly the space between the
    	// divider and the close button, so a long list scrolls instead of pushing the button away.
    	RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	scrollViewLP.addRule(RelativeLayout.BELOW, 1002);
    	scrollViewLP.addRule(RelativeLayout.ABOVE, 1004);
    	scrollView.setLayoutParams(scrollViewLP);
    	purchaseView.addView(scrollView);
    	
    	scrollViewContainer = new LinearLayout(context);
    	scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
    	RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	scrollViewContainer.setLayoutParams(scrollViewContainerLP);
    	scrollView.addView(scrollViewContainer);
    	
        overlay.addView(purchaseView);
        root.addView(overlay);
        
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        // Keeps the final full opacity after the animation instead of reverting when it ends.
        anim.setFillAfter(true);
        overlay.startAnimation(anim);
        
    	// Runs last because loadPurchases writes into scrollViewContainer, which exists only from
    	// the lines above.
    	loadPurchases();
	}
	
	/**
	 * Clears the list and adds the free-coins button at once, while product buttons are appended
	 * later when the asynchronous query returns. Because of that, the free-coins button always
	 * sits at the top. Each call builds and sets up a new helper.
	 */
	private void loadPurchases()
	{
		scrollViewContainer.removeAllViews();
		
		
		// The id list is reset before every query so repeated calls do not duplicate entries.
		skuList.clear();
		skuList.add("wordsinapicsweden_350coins");
		skuList.add("wordsinapicsweden_750coins");
		skuList.add("wordsinapicsweden_2000coins");
		skuList.add("wordsinapicsweden_4500coins");
		skuList.add("wordsinapicsweden_10000coins");
		skuList.add("wordsinapicsweden_coinboosterx2");
		skuList.add("wordsinapicsweden_coinboosterx3");
		skuList.add("wordsinapicsweden_adfree");
		
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkjvwLF2GKEJZzhWTiCHHWKX2eLAjySsRj94jpo9bPeYk2IHTZ6bgPBzH55Oq2nREbdqTTkgVXoUaRtC+Y5jTPhJQ6u3WgjHB4b8cPKsiFF1HhV1iLiyxAV5wP3JU1NOn5R7lFpAwbtBQAVniiqEWjhyiGZLdnP1ae9E7mJDScRX+9mClhZRxYrbzs7D5Q1LdvC28BmDqrxX9Bxq4QHumKakgf5V9kO0S9XuxvxrDIyEYnO1W8ZKGW9kaz151CODqcJzseexiWa+a58qWehnCcOoDpvgzz0zHr4MdGhCnatfU6wlbkksuUO8EfS5ZhefX1lyjKIWFQdmFlxS0GmVYmwIDAQAB";
	    mHelper = new IabHelper(context, base64EncodedPublicKey);
	    
	    // Setup is asynchronous; the inventory query is issued from inside this callback, after
	    // setup has reported its result.
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
	    	   public void onIabSetupFinished(IabResult result)
	    	   {
	    	      if (!result.isSuccess()) {
	    	         // Oh noes, there was a problem.
	                  Toast.makeText(context, "Billing is not supported on your device.", Toast.LENGTH_LONG ).show();
	    	      }
	    	      // Passing true asks for product details as well as ownership, limited to the ids
	    	      // in skuList, which the query listener needs for titles and prices.
	    	      mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
	    	   }
	    	});
	    
	    Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
	    Button freeButton = new Button(context);
	    freeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
	    freeButton.setTypeface(typefaceHeader);
	    freeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	    freeButton.setTextColor(Color.WHITE);
	    freeButton.setShadowLayer(1, 1, 1, Color.BLACK);
	    freeButton.setText(context.getResources().getString(R.string.COIN_STORE_GET_FREE_COINS));
	    freeButton.setOnClickListener(new OnClickListener()
		{
	  			@Override
	  			public void onClick(View v)
	  			{
	  				showFreeCoins();
	  			}
		});
		
	    scrollViewContainer.addView(freeButton);
	    
	    
  		
	    LinearLayout.LayoutParams itemButtonLP = (LinearLayout.LayoutParams)freeButton.getLayoutParams();
    	itemButtonLP.setMargins(0, 0, 0, 10);
    	freeButton.setLayoutParams(itemButtonLP);
	}
	
	/**
	 * The overlay keeps blocking input during the 500 ms fade and is removed from root only in
	 * onAnimationEnd; without that listener it would stay attached and invisible.
	 */
	private void removeOverlay()
	{
		 AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
	        anim.setDuration(500);
	        anim.setAnimationListener(new AlphaAnimation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					root.removeView(overlay);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
	        });
	        overlay.startAnimation(anim);
	}
	
	/**
	 * Starts the purchase flow with a request code from 1000 to 1999 and a developer payload of id
	 * plus the same random number. For example, index 42 gives code 1042 and payload
	 * "wordsinapicsweden_350coins_42". The result reaches mPurchaseFinishedListener after the
	 * Activity's result for that code is passed to the helper.
	 */
	private void purchaseItem(String skuId)
	{
		WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
		
		Random generator = new Random();
		int randomIndex = generator.nextInt(1000);
		
		mHelper.launchPurchaseFlow((Activity)context, skuId, 1000 + randomIndex, mPurchaseFinishedListener, skuId + "_" + randomIndex);
	}
	
	/**
	 * Finds the tapped item by id and runs that id's action. Most branches grant the reward at
	 * most once per id, using the purchased flag "free_coins_" plus the id. Id 4, for example,
	 * gives +25 on the first tap and only reopens sharing afterwards. The grant follows starting
	 * the activity, not any confirmation that the user shared. After the switch, coinsPurchased is
	 * called for every id, whether or not coins were granted.
	 */
	private void getFreeItem(int id)
	{
		StoreItem item = null;
		for (StoreItem i : freeItems)
		{
			if (i.Id == id)
			{
				item = i;
				break;
			}
		}
		
		switch (id)
		{
			case 1: // Rate
			{
				Intent i = new Intent(Intent.ACTION_VIEW, 
	                      Uri.parse("https://play.google.com/store/apps/details?id=com.zallavio.wordsinapic.sweden"));
				context.startActivity(i);
				
				WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
				if (!app.isPurchased("free_coins_" + id))
				{
					app.setPurchased("free_coins_" + id);
					app.increaseCoins(item.Coins);
				}
			}
			break;
			case 2: // Facebook
				// The Facebook reward is not granted here; postFb grants it later, only after a
				// post is published.
				loginFb();
			break;
			case 3: // Instagram
				// Checks again at tap time, since the app may have been removed after the
				// constructor built the list.
				if (instagramInstalled())
				{
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("image/*"); 
		            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.zallavio.wordsinapic.sweden/2130837693"));
		            i.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.MESSAGE_INVITE_TEXT));
		            i.setPackage("com.instagram.android");
		            context.startActivity(i);
		            
					WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
					if (!app.isPurchased("free_coins_" + id))
					{
						app.setPurchased("free_coins_" + id);
						app.increaseCoins(item.Coins);
					}
				}
			break;
			case 4: // Twitter
			{
				String message = String.format(context.getResources().getString(R.string.TWITTER_INVITE_TEXT));
				String tweetUrl = "https://twitter.com/intent/tweet?text="+message+"&url="+"http://sweden.picquiz.example";
				Uri uri = Uri.parse(tweetUrl);
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				
				WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
				if (!app.isPurchased("free_coins_" + id))
				{
					app.setPurchased("free_coins_" + id);
					app.increaseCoins(item.Coins);
				}
			}
			break;
			case 5: // Pics
			{
				Intent i = new Intent(Intent.ACTION_VIEW, 
	                      Uri.parse("https://play.google.com/store/apps/details?id=com.zallavio.quizmepics"));
				context.startActivity(i);
				
				WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
				if (!app.isPurchased("free_coins_" + id))
				{
					app.setPurchased("free_coins_" + id);
					app.increaseCoins(item.Coins);
				}
			}
			break;
			case 6: // QM
			{
				Intent i = new Intent(Intent.ACTION_VIEW, 
	                      Uri.parse("https://play.google.com/store/apps/details?id=se.medagroup.quizme"));
				context.startActivity(i);
				
				WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
				if (!app.isPurchased("free_coins_" + id))
				{
					app.setPurchased("free_coins_" + id);
					app.increaseCoins(item.Coins);
				}
			}
			break;
			case 7:
			{
				// startActivity is inside the try, so when no app handles the "sms:" intent the
				// alert is shown and the grant lines after it never run.
				try
				{
			        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			        sendIntent.setData(Uri.parse("sms:"));
			        sendIntent.putExtra("sms_body", context.getResources().getString(R.string.MESSAGE_INVITE_TEXT));
			        context.startActivity(sendIntent);
					
					WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
					if (!app.isPurchased("free_coins_" + id))
					{
						app.setPurchased("free_coins_" + id);
						// This branch grants a fixed 25 instead of reading item.Coins; both are
						// currently 25, but changing the item's Coins would not change this grant.
						app.increaseCoins(25);
					}
				}
				catch(Exception ex)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Can't send SMS")
					.setMessage("Your device does not seem to allow text messaging.")
					.setCancelable(false)
					.setNegativeButton(context.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
					AlertDialog		alert = builder.create();
					alert.show();
				}
			}
			break;
			case 8: // Video
			{
				// Video and offerwall grant nothing in getFreeItem itself; their flags and coins
				// are left untouched here.
				showVideoAd();
			}
			break;
			case 9: // Offerwall
			{
				showOfferWall();
			}
			break;
		}
		
		if (eventListener != null)
			eventListener.coinsPurchased();
	}
	
	/**
	 * Requests an ad through the application object and shows it as soon as it loads; a load
	 * failure is silent. When the ad closes, a confirmation dialog appears, and no coins are added
	 * in this method.
	 */
	private void showVideoAd()
	{
	    
		 interstitial = ((WordsInAPic)context.getApplicationContext()).loadAd((Activity)context, true, new AdListener() {
		        @Override
		        public void onAdLoaded()
		        {
		        	// Reads the field assigned from loadAd's return value, so the ad shown is the
		        	// one this call requested.
		        	interstitial.show();
		        }
		        
		        @Override
		        public void onAdFailedToLoad(int errorCode) {
		        }

		        @Override
		        public void onAdOpened() {
		        
		        }

		        @Override
		        public void onAdClosed() {
		            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            		builder.setTitle(R.string.STORE_FREE_CLUES_VIDEO_DONE_TITLE)
            		.setMessage(R.string.STORE_FREE_CLUES_VIDEO_DONE_TEXT)
            		.setCancelable(false)
            		.setPositiveButton(context.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {}
            		});
            		AlertDialog		alert = builder.create();
            		alert.show();
		        }

		        @Override
		        public void onAdLeftApplication() {}
		    });
	}
	
	/**
	 * Hands display to the shared offerwall manager using the current Activity.
	 */
	private void showOfferWall()
	{
		SupersonicOfferwallManager.sharedManager((Activity)context).showOfferwall((Activity)context);
	}
	
	/**
	 * Replaces the product list with one button per free item in freeItems order, then a back
	 * button. Back calls loadPurchases, which rebuilds the product list and starts a new billing
	 * setup and query.
	 */
	private void showFreeCoins()
	{
		scrollViewContainer.removeAllViews();
		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		
		for (final StoreItem item : freeItems)
		{
			Button itemButton = new Button(context);
    		itemButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
            itemButton.setTypeface(typefaceHeader);
            itemButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    		itemButton.setTextColor(Color.WHITE);
    		itemButton.setShadowLayer(1, 1, 1, Color.BLACK);
    		itemButton.setText(item.Name);
    		itemButton.setOnClickListener(new OnClickListener()
			{
	  			@Override
	  			public void onClick(View v)
	  			{
	  				getFreeItem(item.Id);
	  			}
			});
    		
    		scrollViewContainer.addView(itemButton);
    		
    		LinearLayout.LayoutParams itemButtonLP = (LinearLayout.LayoutParams)itemButton.getLayoutParams();
	    	itemButtonLP.setMargins(0, 0, 0, 10);
	    	itemButton.setLayoutParams(itemButtonLP);
    	}
		
		Button backButton = new Button(context);
		backButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
        backButton.setTypeface(typefaceHeader);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		backButton.setTextColor(Color.WHITE);
		backButton.setShadowLayer(1, 1, 1, Color.BLACK);
		backButton.setText(context.getResources().getString(R.string.COIN_STORE_BACK));
		backButton.setOnClickListener(new OnClickListener()
		{
  			@Override
  			public void onClick(View v)
  			{
  				loadPurchases();
  			}
		});
		
		scrollViewContainer.addView(backButton);
	}
	
	/**
	 * Notifies cancellation before starting the fade, so the listener runs while the overlay is
	 * still attached.
	 */
	private void closeButtonClicked()
	{
		if (eventListener != null)
			eventListener.coinPurchaseCancelled();
		
		removeOverlay();
	}
	
	/**
	 * Uses an already open session directly; otherwise it opens one with the login UI allowed. The
	 * callback unregisters itself on the first opened state, so later state changes on the same
	 * session do not post again.
	 */
	private void loginFb()
	{
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened())
		{
			postFb();
		}
		else
		{
	        Session.openActiveSession((Activity)context, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened())
					{
						Session.getActiveSession().removeCallback(this);
						postFb();
					}
				}
	        });
		}
	}

	/**
	 * Collects read permissions the application object reports as missing and requests them. The
	 * callback unregisters itself and retries only when there was no exception. Once nothing is
	 * missing, it marks Facebook as connected and opens a feed dialog.
	 */
	private void postFb()
	{
		WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
		List<String> requiresReadPermissions = new ArrayList<String>();
		requiresReadPermissions.add("email");
		requiresReadPermissions.add("public_profile");
		requiresReadPermissions.add("user_friends");
		List<String> missingReadPermissions = app.getMissingPermissions(requiresReadPermissions);
    	if (missingReadPermissions.size() > 0)
    	{
    		final NewPermissionsRequest npr = new NewPermissionsRequest((Activity)context, missingReadPermissions);
    		npr.setCallback(new Session.StatusCallback() {
    			public void call(Session session, SessionState state, Exception exception)
    			{
					Session.getActiveSession().removeCallback(this);
					// Only a grant checks again; a refusal is not asked again.
					if (exception == null) postFb();
    			}
        	});
		
    		Session.getActiveSession().requestNewReadPermissions(npr);
    	}
    	else
    	{
    		app.setFacebookConnected();
    		
			Bundle params = new Bundle();
			params.putString("name", "Words in a Pic - Sverige runt");
			params.putString("picture", "http://sweden.picquiz.example/facebook-icon-small.jpg");
			params.putString("link", "http://sweden.picquiz.example/");
			params.putString("description", context.getResources().getString(R.string.FACEBOOK_INVITE_TEXT));

			WebDialog requestsDialog = (
		        new WebDialog.FeedDialogBuilder(context,
		                Session.getActiveSession(),
		                params))
		            .setOnCompleteListener(new OnCompleteListener() {
	
		                @Override
		                public void onComplete(Bundle values,
		                    FacebookException error) {
		                    if (error != null) {
		                        // Cancelled or failed: no reward
		                    } else {
		                        final String postId = values.getString("post_id");
		                        // A post id is present only when the user actually published, so
		                        // closing or cancelling the dialog grants nothing. The
		                        // "free_coins_2" flag is the same key getFreeItem uses for id 2,
		                        // so the reward stays one-time.
		                        if (postId != null) {
									WordsInAPic app = ((WordsInAPic)context.getApplicationContext());
									if (!app.isPurchased("free_coins_2"))
									{
										app.setPurchased("free_coins_2");
										app.increaseCoins(25);
										
										if (eventListener != null)
											eventListener.coinsPurchased();
									}
		                        }
		                    }   
		                }
		            })
		            .build();
			requestsDialog.show();
    	}
	}

	@Override
	public void onOWAdClosed() {
		
	}

	/**
	 * Returns false and grants no coins; the other offerwall callbacks in this class have empty
	 * bodies.
	 */
	@Override
	public boolean onOWAdCredited(int arg0, int arg1, boolean arg2) {
		return false;
	}

	@Override
	public void onGetOWCreditsFailed(String arg0) {
		
	}

	@Override
	public void onOfferwallInitFail(String arg0) {
		
	}

	@Override
	public void onOfferwallInitSuccess() {
		
	}

	@Override
	public void onOWShowFail(String arg0) {
		
	}

	@Override
	public void onOWGeneric(String arg0, String arg1)
	{
		
	}

	@Override
	public void onOWShowSuccess(String arg0) {
		
	}
}
