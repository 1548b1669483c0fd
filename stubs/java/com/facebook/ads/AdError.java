/* Stand-in for the Facebook Audience Network (ad service). Not the real SDK. */
package com.facebook.ads;

public class AdError {
	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + " " + message;
	}
}
