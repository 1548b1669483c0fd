/* Stand-in for the Facebook Android SDK 3 (sign-in service). Not the real SDK. */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
