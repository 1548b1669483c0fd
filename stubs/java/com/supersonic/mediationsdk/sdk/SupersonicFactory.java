/* Stand-in for the Supersonic mediation SDK (video, offerwall and interstitial ad service): the process-wide instance. Not the real SDK. */
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory {
	private static SupersonicStandIn instance;

	public static synchronized Supersonic getInstance() {
		if (instance == null) instance = new SupersonicStandIn();
		return instance;
	}
}
