/* Stand-in for Google Play In-app Billing (billing service): a product of the store catalog. Not the real helper. */
package com.zallavio.wordsinapic.util;

public class SkuDetails {
	private final String sku, title, price;

	SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
