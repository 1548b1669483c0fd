/* Stand-in for Google Play In-app Billing (billing service): the catalog's products and the player's purchases. Not the real helper. */
package com.zallavio.wordsinapic.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skus;
	private final Map<String, Purchase> purchases = new HashMap<>();

	Inventory(Map<String, SkuDetails> skus) {
		this.skus = skus;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skus.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
