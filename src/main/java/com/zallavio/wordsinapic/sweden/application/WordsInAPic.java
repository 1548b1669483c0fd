/*
 * Application object that owns the player's state. Level, coins, downloaded levels, purchases and
 * one-time flags live in the WordsInAPicSettingsFile preferences; each is read fresh from there
 * and written with a synchronous commit. Read-modify-write updates are synchronized on this
 * instance, and the sync callback takes the same lock when it overwrites level and coins with the
 * backend's values. syncZallavioDBUser gets the Facebook id when a session is open, posts level
 * and coins through HttpPostTask, then stores the returned user and values. The ad methods
 * throttle interstitials and video prompts with timestamps in seconds kept in the same file.
 */
package com.zallavio.wordsinapic.sweden.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.zallavio.qiiwidb.ZallavioDB;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicInterstitialManager;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicOfferwallManager;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicRewardedVideoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: the player's progress, purchases and flags in the WordsInAPicSettingsFile
 * preferences, plus sounds, Facebook, the backend sync and ads.
 */
public class WordsInAPic extends Application {
	public static Activity CurrentActivity;
	
	private SoundPool soundPool;
	private int correctSound;
	private int incorrectSound;
	private int completeSound;
	/**
	 * Set by the first InitAds call; it is an in-memory flag only, so a new process initialises
	 * the ads again.
	 */
	private boolean adsInitialized;
	
	public interface ZallavioDBSyncCompletedListener {
		void syncCompleted();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// ZallavioDB is set up first, because ZallavioUser's preferences and the sync URL read
		// their context and host name from it.
		ZallavioDB.initialize(this, getString(R.string.zallavio_host));
		
		// Only the first run records the install time; later launches keep the original value.
		if (!settings().contains("InstallTime")) {
			settings().edit().putLong("InstallTime", System.currentTimeMillis() / 1000).commit();
		}
	}
	
	private SharedPreferences settings() {
		return getSharedPreferences("WordsInAPicSettingsFile", MODE_PRIVATE);
	}
	
	public int getLevel() {
		return settings().getInt("Level", 1);
	}
	
	/**
	 * synchronized because the read and the write are separate steps; without the lock, two
	 * concurrent calls could both read level 4 and both store 5.
	 */
	public synchronized void nextLevel() {
		settings().edit().putInt("Level", getLevel() + 1).commit();
	}
	
	public int getCoins() {
		return settings().getInt("Coins", 0);
	}
	
	/**
	 * A negative amount spends coins.
	 */
	public synchronized void increaseCoins(int amount) {
		// Same read-then-write as nextLevel: with 10 coins, increaseCoins(-3) stores 7.
		settings().edit().putInt("Coins", getCoins() + amount).commit();
	}
	
	public int coinBoostFactor() {
		// The x3 booster is checked first, so owning both boosters gives 3, not 6.
		if (isPurchased("wordsinapicsweden_coinboosterx3")) return 3;
		if (isPurchased("wordsinapicsweden_coinboosterx2")) return 2;
		return 1;
	}
	
	public void saveLevelState(String state) {
		settings().edit().putString("LevelState", state).commit();
	}
	
	public String getLevelState() {
		return settings().getString("LevelState", null);
	}
	
	/**
	 * Seconds since the epoch when the app first ran.
	 */
	public long getInstallTime() {
		return settings().getLong("InstallTime", 0);
	}
	
	/**
	 * The highest level downloaded for the language, 0 when none is.
	 */
	public int getMaxLevel(String languageCode) {
		return settings().getInt("MaxLevel_" + languageCode, 0);
	}
	
	/**
	 * The stored level of the app's language, an empty object when it is not downloaded.
	 */
	public JSONObject getDownloadedLevel(int level) {
		// The key is Level_<code>_<level> with the app's own language code, which is the key
		// saveDownloadedLevel writes when given that code; stored JSON that fails to parse falls
		// through to the empty object.
		String levelJson = settings().getString("Level_" + getString(R.string.LANGUAGE_CODE) + "_" + level, null);
		if (levelJson != null) {
			try {
				return new JSONObject(levelJson);
			} catch (JSONException e) {
			}
		}
		return new JSONObject();
	}
	
	public synchronized void saveDownloadedLevel(String languageCode, JSONObject level) {
		int levelNumber = level.optInt("level");
		// A level without a positive level number is not stored, since optInt returns 0 when the
		// field is missing.
		if (levelNumber <= 0) return;
		
		SharedPreferences.Editor editor = settings().edit();
		editor.putString("Level_" + languageCode + "_" + levelNumber, level.toString());
		// MaxLevel only grows: saving level 7 after level 9 leaves it at 9. Both keys go out in
		// one commit.
		if (levelNumber > getMaxLevel(languageCode)) editor.putInt("MaxLevel_" + languageCode, levelNumber);
		editor.commit();
	}
	
	public boolean isPurchased(String key) {
		return settings().getBoolean("Purchased_" + key, false);
	}
	
	public void setPurchased(String key) {
		settings().edit().putBoolean("Purchased_" + key, true).commit();
	}
	
	public void setHasPurchased() {
		settings().edit().putBoolean("HasPurchased", true).commit();
	}
	
	public boolean hasAdFreeVersion() {
		return isPurchased("wordsinapicsweden_adfree");
	}
	
	public boolean hasPurchasedEarlyBird(int level) {
		return settings().getBoolean("EarlyBird_" + level, false);
	}
	
	public void setEarlyBirdPurchased(int level) {
		settings().edit().putBoolean("EarlyBird_" + level, true).commit();
	}
	
	public boolean isIntroductionSeen() {
		return settings().getBoolean("IntroductionSeen", false);
	}
	
	public void setIntroductionSeen() {
		settings().edit().putBoolean("IntroductionSeen", true).commit();
	}
	
	public boolean isFacebookInviteSeen() {
		return settings().getBoolean("FacebookInviteSeen", false);
	}
	
	public void setFacebookInviteSeen() {
		settings().edit().putBoolean("FacebookInviteSeen", true).commit();
	}
	
	public boolean isPopupSeen(String key) {
		return settings().getBoolean("PopupSeen_" + key, false);
	}
	
	public void setPopupSeen(String key) {
		settings().edit().putBoolean("PopupSeen_" + key, true).commit();
	}
	
	public boolean hasInvited(String name) {
		return settings().getBoolean("Invited_" + name, false);
	}
	
	public void setInvited(String name) {
		settings().edit().putBoolean("Invited_" + name, true).commit();
	}
	
	public void setFacebookConnected() {
		settings().edit().putBoolean("FacebookConnected", true).commit();
	}
	
	public boolean isFacebookConnected() {
		return settings().getBoolean("FacebookConnected", false);
	}
	
	public boolean getGameSounds(Context context) {
		// Reads through the given context rather than settings(); the file name and the default of
		// true match the rest of this class, so sounds stay on until they are turned off.
		return context.getSharedPreferences("WordsInAPicSettingsFile", Context.MODE_PRIVATE).getBoolean("GameSounds", true);
	}
	
	public void setGameSounds(boolean on) {
		settings().edit().putBoolean("GameSounds", on).commit();
	}
	
	/**
	 * Loads the game sounds once; later calls keep the loaded pool.
	 */
	@SuppressWarnings("deprecation")
	public void setupSounds() {
		// The guard keeps a single pool; without it, a second call would load the sounds into a
		// new pool and replace the stored ids.
		if (soundPool != null) return;
		// At most three sounds play at once.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		correctSound = soundPool.load(this, R.raw.correct, 1);
		incorrectSound = soundPool.load(this, R.raw.incorrect, 1);
		completeSound = soundPool.load(this, R.raw.complete, 1);
	}
	
	public void playCorrect() {
		// Before setupSounds the pool is null and plays are skipped. The arguments are full volume
		// on both channels, priority 1, no loop and normal rate.
		if (soundPool != null) soundPool.play(correctSound, 1f, 1f, 1, 0, 1f);
	}
	
	public void playIncorrect() {
		if (soundPool != null) soundPool.play(incorrectSound, 1f, 1f, 1, 0, 1f);
	}
	
	public void playComplete() {
		if (soundPool != null) soundPool.play(completeSound, 1f, 1f, 1, 0, 1f);
	}
	
	/**
	 * The permissions of the list that the active Facebook session lacks; all of them when no
	 * session is open.
	 */
	public List<String> getMissingPermissions(List<String> permissions) {
		Session session = Session.getActiveSession();
		List<String> granted = (session != null && session.isOpened()) ? session.getPermissions() : null;
		
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			// Keeps the input order; for example, asking for [email, user_friends] with only email
			// granted returns [user_friends].
			if (granted == null || !granted.contains(permission)) missing.add(permission);
		}
		return missing;
	}
	
	/**
	 * Posts the level as the player's Facebook score when a session is open.
	 */
	public void postLevelComplete(int level, Activity activity) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putString("score", "" + level);
			// No callback is passed, so the outcome of the post is not reported back.
			new Request(session, "/me/scores", params, HttpMethod.POST, null).executeAsync();
		}
	}
	
	public void syncZallavioDBUser(Activity activity, ZallavioDBSyncCompletedListener listener) {
		syncZallavioDBUser(activity, listener, false);
	}
	
	/**
	 * Syncs level and coins with the backend and signs the user in with its answer. Callable from
	 * any thread; the work runs on the main thread and the listener is called there exactly once,
	 * also when there is nothing to sync or the sync fails.
	 */
	public void syncZallavioDBUser(Activity activity, final ZallavioDBSyncCompletedListener listener, final boolean forceSync) {
		// compareAndSet lets only the first of the paths that call complete reach the listener; a
		// later call, such as from a catch after an earlier completion, does nothing.
		final AtomicBoolean completed = new AtomicBoolean();
		final Runnable complete = new Runnable() {
			@Override
			public void run() {
				if (completed.compareAndSet(false, true) && listener != null) listener.syncCompleted();
			}
		};
		
		// Posting to the main looper runs the session checks and Facebook requests on the main
		// thread, whatever thread called this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Session session = Session.getActiveSession();
					boolean sessionOpen = session != null && session.isOpened();
					long lastSync = settings().getLong("LastSync", 0);
					long now = System.currentTimeMillis() / 1000;
					
					// Decision order: nothing identifies the player; then a sync less than five
					// minutes (300 s) ago unless forced; then a Facebook lookup; else the stored
					// user id. For example, with lastSync 1000 and now 1200, 200 < 300, so an
					// unforced call completes without a request.
					if (ZallavioUser.getCurrentUser() == null && !sessionOpen) {
						complete.run();
					} else if (!forceSync && now - lastSync < 5 * 60) {
						complete.run();
					} else if (sessionOpen) {
						new Request(session, "/me", null, HttpMethod.GET, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								try {
									GraphObject me = response != null ? response.getGraphObject() : null;
									String facebookId = null;
									// A failed /me request leaves facebookId null, and
									// postUserSync then falls back to the stored user id or simply
									// completes.
									if (me != null && me.getInnerJSONObject() != null) facebookId = me.getInnerJSONObject().optString("id", null);
									postUserSync(facebookId, complete);
								} catch (RuntimeException e) {
									complete.run();
								}
							}
						}).executeAsync();
					} else {
						postUserSync(null, complete);
					}
				} catch (RuntimeException e) {
					complete.run();
				}
			}
		});
	}
	
	/**
	 * The Facebook id is sent in place of the stored user id when both exist, and the user id in
	 * the backend's answer becomes the signed-in user.
	 */
	private void postUserSync(String facebookId, final Runnable complete) {
		ZallavioUser user = ZallavioUser.getCurrentUser();
		if (facebookId == null && user == null) {
			complete.run();
			return;
		}
		
		PostURL url = new PostURL();
		url.Url = "https://" + ZallavioDB.getHostName() + "/sync-user.php";
		url.Params = new ArrayList<BasicNameValuePair>();
		if (facebookId != null) url.Params.add(new BasicNameValuePair("facebook_id", facebookId));
		else url.Params.add(new BasicNameValuePair("user_id", user.getUserId()));
		// Requires a current installation; its id is sent as device_id.
		url.Params.add(new BasicNameValuePair("device_id", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
		url.Params.add(new BasicNameValuePair("level", "" + getLevel()));
		url.Params.add(new BasicNameValuePair("coins", "" + getCoins()));
		
		new HttpPostTask(new AsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskComplete(String result, String callback) {
				try {
					// A null result means HttpPostTask failed or got a non-2xx status; nothing is
					// changed, and the listener is still completed below.
					if (result != null) {
						JSONObject answer = new JSONObject(result);
						ZallavioUser syncedUser = new ZallavioUser(answer.getString("user_id"));
						int level = answer.getInt("level");
						int coins = answer.getInt("coins");
						
						// The answer's user replaces the signed-in user, is attached to the
						// installation and saved in the background, so initialize restores it on
						// the next launch.
						ZallavioUser.setCurrentUser(syncedUser);
						ZallavioInstallation installation = ZallavioInstallation.getCurrentInstallation();
						installation.setUser(syncedUser);
						installation.saveInstallationUserInBackground();
						
						// Takes the same lock as nextLevel and increaseCoins. The server's level
						// and coins overwrite the local ones, and LastSync restarts the
						// five-minute window only after a successful answer.
						synchronized (WordsInAPic.this) {
							settings().edit().putInt("Level", level).putInt("Coins", coins).putLong("LastSync", System.currentTimeMillis() / 1000).commit();
						}
					}
				} catch (JSONException | RuntimeException e) {
				}
				// Outside the try, so the listener completes whether parsing succeeded or not.
				complete.run();
			}
		}).execute(url);
	}
	
	/**
	 * Creates the Supersonic managers, so their listeners are registered, and initialises
	 * Supersonic; only the first call does anything.
	 */
	public void InitAds(Activity activity) {
		// The flag is set before any SDK call, so even if one of those calls throws, later calls
		// do not repeat the setup.
		if (adsInitialized) return;
		adsInitialized = true;
		
		SupersonicRewardedVideoManager.sharedManager(activity);
		SupersonicOfferwallManager.sharedManager(activity);
		SupersonicInterstitialManager.sharedManager(activity);
		
		Supersonic supersonic = SupersonicFactory.getInstance();
		String appKey = getString(R.string.supersonic_app_key);
		// The installation id serves as the user id for all three ad products.
		String userId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		supersonic.initRewardedVideo(activity, appKey, userId);
		supersonic.initOfferwall(activity, appKey, userId);
		supersonic.initInterstitial(activity, appKey, userId);
	}
	
	public InterstitialAd loadAd(Context context, boolean video) {
		return loadAd(context, video, null);
	}
	
	/**
	 * Requests a video or interstitial ad; without a listener the ad shows itself once loaded.
	 * Returns null for an interstitial when the player has the ad-free version.
	 */
	public InterstitialAd loadAd(Context context, boolean video, AdListener listener) {
		if (!video) {
			if (hasAdFreeVersion()) return null;
			// The request time is stored before the ad loads, so shouldShowSplash's three-minute
			// wait counts from the request, not from when the ad shows; video ads leave this
			// timestamp alone.
			settings().edit().putLong("LastInterstitial", System.currentTimeMillis() / 1000).commit();
		}
		
		final InterstitialAd interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(getString(video ? R.string.admob_video_unit_id : R.string.admob_interstitial_unit_id));
		// The default listener shows the ad as soon as it loads; a caller's listener replaces it
		// and must show the ad itself.
		if (listener == null) {
			listener = new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();
				}
			};
		}
		interstitial.setAdListener(listener);
		interstitial.loadAd(new AdRequest.Builder().build());
		return interstitial;
	}
	
	/**
	 * True when an interstitial is due: no ad-free version and none requested in the last three
	 * minutes.
	 */
	public boolean shouldShowSplash() {
		long lastInterstitial = settings().getLong("LastInterstitial", 0);
		// For example, with the last request at 1000 s: at 1170 s, 170 < 180 gives false; at 1180
		// s it gives true. A zero timestamp, meaning no request yet, makes an ad due at once.
		return !hasAdFreeVersion() && System.currentTimeMillis() / 1000 - lastInterstitial >= 3 * 60;
	}
	
	/**
	 * True when the player was asked to watch a video in the last five minutes; otherwise records
	 * now as the time asked.
	 */
	public synchronized boolean recentlyAskedToWatchVideo() {
		long now = System.currentTimeMillis() / 1000;
		// The check and the record happen under the lock, so two callers at the same moment cannot
		// both get false. For example, if asked at 1000 s: at 1200 it returns true and stores
		// nothing; at 1300 it returns false and stores 1300.
		if (now - settings().getLong("LastVideoAsk", 0) < 5 * 60) return true;
		settings().edit().putLong("LastVideoAsk", now).commit();
		return false;
	}
	
	public void sendScreen(String screen) {
		// The screen name is logged as the Flurry event name.
		FlurryAgent.logEvent(screen);
	}
}
