/*
 * Stand-in for Google Mobile Ads (ad service with mediation): an interstitial whose ad unit's mediation
 * order comes from stubs/resources/ad-mediation.json. Not the real SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InterstitialAd {
	private static final String TAG = "GoogleAdsStandIn";
	private static final int ERROR_CODE_NO_FILL = 3;
	private static final MediationAdRequest MEDIATION_REQUEST = new MediationAdRequest() {};

	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private CustomEventInterstitial current;
	private boolean ready;
	private int loads;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener l) {
		adListener = l;
	}

	public boolean isLoaded() {
		return ready;
	}

	/**
	 * The request is ignored and no ad comes from Google: this stub only tries the custom events
	 * listed for this ad unit in ad-mediation.json on the classpath, in order, where the real SDK
	 * gets its mediation chain from the ad server.
	 */
	public void loadAd(AdRequest request) {
		final int load = ++loads;
		final JSONArray order = mediationOrder(adUnitId);
		ready = false;
		Log.i(TAG, "loadAd " + adUnitId + " order=" + order);
		post(() -> step(load, order, 0));
	}

	public void show() {
		if (!ready) {
			Log.i(TAG, "show " + adUnitId + ": no ad loaded");
			return;
		}
		ready = false;
		Log.i(TAG, "show " + adUnitId + " " + current.getClass().getName());
		current.showInterstitial();
	}

	private void step(int load, JSONArray order, int index) {
		if (load != loads) return;
		if (index >= order.length()) {
			Log.i(TAG, "no fill " + adUnitId);
			if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			return;
		}
		JSONObject entry = order.optJSONObject(index);
		String className = entry.optString("className");
		String parameter = entry.isNull("parameter") ? null : entry.optString("parameter");
		CustomEventInterstitial event;
		try {
			event = (CustomEventInterstitial) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.i(TAG, "cannot create " + className + ": " + e);
			step(load, order, index + 1);
			return;
		}
		Log.i(TAG, "request " + className + " parameter=" + parameter);
		event.requestInterstitialAd(context, new Events(load, order, index, event), parameter, MEDIATION_REQUEST, null);
	}

	private void loaded(int load, CustomEventInterstitial event) {
		if (load != loads) {
			event.onDestroy();
			return;
		}
		current = event;
		ready = true;
		Log.i(TAG, "loaded " + adUnitId + " from " + event.getClass().getName());
		if (adListener != null) adListener.onAdLoaded();
	}

	private class Events implements CustomEventInterstitialListener {
		private final int load, index;
		private final JSONArray order;
		private final CustomEventInterstitial event;
		private boolean answered;

		Events(int load, JSONArray order, int index, CustomEventInterstitial event) {
			this.load = load;
			this.order = order;
			this.index = index;
			this.event = event;
		}

		private boolean answer() {
			if (answered) return false;
			return answered = true;
		}

		private boolean shown(String what) {
			if (event != current) return false;
			Log.i(TAG, what + " " + adUnitId + " " + event.getClass().getName());
			return adListener != null;
		}

		@Override
		public void onAdLoaded() {
			if (answer()) post(() -> loaded(load, event));
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (!answer()) return;
			Log.i(TAG, "failed " + event.getClass().getName() + " code=" + errorCode);
			post(() -> step(load, order, index + 1));
		}

		@Override
		public void onAdOpened() {
			if (shown("opened")) adListener.onAdOpened();
		}

		@Override
		public void onAdClosed() {
			if (shown("closed")) adListener.onAdClosed();
		}

		@Override
		public void onAdLeftApplication() {
			if (shown("left application")) adListener.onAdLeftApplication();
		}
	}

	private static JSONArray mediationOrder(String adUnitId) {
		try (InputStream in = InterstitialAd.class.getResourceAsStream("/ad-mediation.json")) {
			// An unset ad unit id is looked up under the empty key and ends in no fill, whereas
			// the real SDK throws IllegalStateException when loadAd runs before an ad unit id is
			// set.
			JSONArray order = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("adUnits").optJSONArray(adUnitId == null ? "" : adUnitId);
			return order != null ? order : new JSONArray();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read ad-mediation.json", e);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
