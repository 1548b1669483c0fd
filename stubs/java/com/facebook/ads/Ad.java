/* Stand-in for the Facebook Audience Network (ad service). Not the real SDK. */
package com.facebook.ads;

public interface Ad {
}
