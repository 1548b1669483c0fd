/*
 * Stand-in for Google Play In-app Billing (billing service): products from
 * stubs/resources/store-catalog.json, no earlier purchases, and every purchase goes unpaid unless a test
 * called payNextPurchase(). Not the real helper.
 */
package com.zallavio.wordsinapic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	private static final String TAG = "BillingStandIn";
	private static boolean payNext;
	private final Set<Integer> launchedRequestCodes = new HashSet<>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored, so no purchase signature is ever checked as the real helper does.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {}

	/** Test switch: the next purchase (only that one) is paid. */
	public static synchronized void payNextPurchase() {
		Log.i(TAG, "the next purchase will be paid");
		payNext = true;
	}

	private static synchronized boolean takePayment() {
		boolean paid = payNext;
		payNext = false;
		return paid;
	}

	public void startSetup(final OnIabSetupFinishedListener l) {
		Log.i(TAG, "startSetup");
		post(() -> l.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	/**
	 * Reports no owned purchases and, when details are asked for, every catalog product regardless
	 * of moreSkus, instead of querying Google Play.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener l) {
		Log.i(TAG, "queryInventory " + moreSkus);
		final Inventory inventory = new Inventory(querySkuDetails ? catalog() : new HashMap<>());
		post(() -> l.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
	}

	/**
	 * No Play purchase screen opens: the result is posted straight to the listener, and
	 * handleActivityResult only reports whether the request code was launched here.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener l, String extraData) {
		launchedRequestCodes.add(requestCode);
		boolean known = catalog().containsKey(sku), paid = takePayment() && known;
		Log.i(TAG, "purchase " + sku + " requestCode=" + requestCode + " payload=" + extraData + (paid ? " paid" : " unpaid"));
		final IabResult result = paid ? new IabResult(0, "Success") : known ? new IabResult(1, "User canceled / unpaid") : new IabResult(4, "Item unavailable: " + sku);
		final Purchase purchase = paid ? new Purchase(sku) : null;
		post(() -> l.onIabPurchaseFinished(result, purchase));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean claimed = launchedRequestCodes.remove(requestCode);
		Log.i(TAG, "handleActivityResult requestCode=" + requestCode + (claimed ? " claimed" : " not ours"));
		return claimed;
	}

	public void consumeAsync(final Purchase p, final OnConsumeFinishedListener l) {
		Log.i(TAG, "consume " + p.getSku());
		if (l != null) post(() -> l.onConsumeFinished(p, new IabResult(0, "Successful consume of sku " + p.getSku())));
	}

	private static Map<String, SkuDetails> catalog() {
		try (InputStream in = IabHelper.class.getResourceAsStream("/store-catalog.json")) {
			JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
			Map<String, SkuDetails> skus = new HashMap<>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				skus.put(p.getString("sku"), new SkuDetails(p.getString("sku"), p.getString("title"), p.getString("price")));
			}
			return skus;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read store-catalog.json", e);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
