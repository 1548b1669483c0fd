/* Stand-in for the Supersonic Ads SDK (offerwall service): the publisher handle. Not the real SDK. */
package com.supersonicads.sdk;

public interface SSAPublisher {}
