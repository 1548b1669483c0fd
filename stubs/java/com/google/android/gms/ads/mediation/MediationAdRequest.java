/* Stand-in for Google Mobile Ads (ad service with mediation): the request handed to custom events. Not the real SDK. */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {}
