/* Stand-in for the Presage SDK (ad service): ad events. Not the real SDK. */
package io.presage.utils;

public interface IADHandler {
	void onAdNotFound();
	void onAdFound();
	void onAdClosed();
}
