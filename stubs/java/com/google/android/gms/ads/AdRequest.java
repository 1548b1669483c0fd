/* Stand-in for Google Mobile Ads (ad service with mediation): an ad request. Not the real SDK. */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {}

	public static final class Builder {
		public Builder() {}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
