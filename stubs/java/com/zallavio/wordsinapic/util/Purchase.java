/* Stand-in for Google Play In-app Billing (billing service): a paid purchase. Not the real helper. */
package com.zallavio.wordsinapic.util;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
