/*
 * Robolectric tests of when and how the game shows ads: Presage on the main menu, interstitials
 * during play, the rewarded-video offer that can come before an interstitial, and the chain of
 * mediation adapters that fills it. Each test starts a fresh process and checks the ad libraries'
 * log tags, the settings file and the coin count. The timing rules are driven by writing
 * LastVideoAsk and LastInterstitial, in seconds, into the settings file before calling loadAd.
 */
package com.zallavio.wordsinapic.sweden.mediationadapters;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.activities.GameActivity;
import com.zallavio.wordsinapic.sweden.activities.MainMenuActivity;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Presage on the main menu, interstitials during play and the mediation of ad-mediation.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdsTest {
	/**
	 * Package prefix of the mediation adapter classes named in the GoogleAdsStandIn log lines.
	 */
	private static final String MEDIATION = "com.zallavio.wordsinapic.sweden.mediationadapters.";

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	@Test
	public void theMainMenuStartsPresageAndAsksItForAnInterstitialOnResume() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		menu.pause().resume();
		// setup() resumes once and pause().resume() once more, so Presage is started once and
		// asked twice, and it answers no ad each time.
		assertEquals(Arrays.asList("start com.zallavio.wordsinapic.sweden", "adToServe interstitial: no ad", "adToServe interstitial: no ad"), log("PresageStandIn"));
		menu.pause().stop().destroy();
	}

	@Test
	public void duringPlayAnInterstitialAsksToWatchAVideoAndYesRewards() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		AlertDialog ask = awaitDialog("Gratis mynt", 25000); // the ad timer ticks every 20 seconds
		assertTrue(log("GoogleAdsStandIn").get(0).startsWith("loadAd wordsinapic-interstitial"));
		// Yes watches the video, and the Tack! dialog and 10 coins follow.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitDialog("Tack!", 3000);
		assertEquals(10, app().getCoins());
		game.pause().stop().destroy();
	}

	@Test
	public void theMediationFallsBackToTheSupersonicThenTheFacebookInterstitial() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		TestSupport.settle(() -> true, 0);
		// A video ask stamped just now holds the offer back, so loadAd goes straight to the
		// interstitials.
		prefs().edit().putLong("LastVideoAsk", now()).commit();
		app().loadAd(menu.get(), false);
		assertTrue(TestSupport.settle(() -> log("GoogleAdsStandIn").contains("closed wordsinapic-interstitial " + MEDIATION + "SupersonicInterstitalAdapter"), 3000));
		assertTrue(log("SupersonicStandIn").contains("showInterstitial"));
		app().loadAd(menu.get(), false);
		assertTrue(TestSupport.settle(() -> log("GoogleAdsStandIn").contains("closed wordsinapic-interstitial " + MEDIATION + "FacebookInterstitialAdapter"), 3000));
		assertTrue(log("AudienceNetworkStandIn").contains("show wordsinapic-sweden-fb-interstitial"));
		// Each of the two loads logs one failure of SupersonicMediationAdapter with code 1,
		// alongside the interstitial that then closes.
		assertEquals(2, log("GoogleAdsStandIn").stream().filter(l -> l.equals("failed " + MEDIATION + "SupersonicMediationAdapter code=1")).count());
		menu.pause().stop().destroy();
	}

	@Test
	public void theVideoIsOfferedAtMostOnceInFiveMinutesAndNoCloses() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		TestSupport.settle(() -> true, 0);
		// No LastVideoAsk is stored yet, so this first load asks to watch a video.
		app().loadAd(menu.get(), false);
		AlertDialog ask = awaitDialog("Gratis mynt", 3000);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// No closes and asks for another interstitial, which does not ask again
		assertTrue(TestSupport.settle(() -> log("SupersonicStandIn").contains("showInterstitial"), 3000));
		assertFalse(ask.isShowing());
		assertEquals(0, app().getCoins());
		assertFalse(log("SupersonicStandIn").stream().anyMatch(l -> l.startsWith("showRewardedVideo")));

		// 4 × 60 = 240 s ago is inside five minutes: there is no ask, only the video adapter's
		// second failure.
		prefs().edit().putLong("LastVideoAsk", now() - 4 * 60).commit();
		app().loadAd(menu.get(), false);
		assertTrue(TestSupport.settle(() -> log("GoogleAdsStandIn").stream().filter(l -> l.startsWith("failed " + MEDIATION + "SupersonicMediationAdapter code=1")).count() == 2, 3000));
		// 6 × 60 = 360 s ago is past five minutes, so a new ask dialog opens, a different object
		// from the first.
		prefs().edit().putLong("LastVideoAsk", now() - 6 * 60).commit();
		app().loadAd(menu.get(), false);
		assertTrue(awaitDialog("Gratis mynt", 3000) != ask);
		menu.pause().stop().destroy();
	}

	@Test
	public void anInterstitialIsDueThreeMinutesAfterTheLastOne() {
		// 170 s since the last interstitial is under 180 s, and 190 s is over it; loadAd then
		// stamps a new time, so the splash is no longer due.
		prefs().edit().putLong("LastInterstitial", now() - 170).commit();
		assertFalse(app().shouldShowSplash());
		prefs().edit().putLong("LastInterstitial", now() - 190).commit();
		assertTrue(app().shouldShowSplash());
		app().loadAd(RuntimeEnvironment.getApplication(), false);
		assertFalse(app().shouldShowSplash());
	}

	@Test
	public void anAdFreePlayerGetsNoInterstitials() {
		// Once the ad-free product is owned, loadAd returns null, nothing is logged under
		// GoogleAdsStandIn and Presage never starts, even across a level change.
		app().setPurchased("wordsinapicsweden_adfree");
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		game.get().loadNextLevel();
		assertFalse(app().shouldShowSplash());
		assertNull(app().loadAd(menu.get(), false));
		TestSupport.settle(500);
		assertTrue(log("GoogleAdsStandIn").isEmpty());
		assertFalse(log("PresageStandIn").stream().anyMatch(l -> l.startsWith("start")));
		game.pause().stop().destroy();
		menu.pause().stop().destroy();
	}

	private static WordsInAPic app() {
		return (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; this is the file the app reads its ad timestamps from,
		// since writing to it changes what loadAd does.
		return app().getSharedPreferences("WordsInAPicSettingsFile", 0);
	}

	private static long now() {
		// Seconds, the unit of the stored timestamps.
		return System.currentTimeMillis() / 1000;
	}

	private static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private static AlertDialog awaitDialog(String title, long millis) {
		// Fails with the title as message unless the latest dialog is showing with this title
		// within millis; that dialog is then returned.
		assertTrue(title, TestSupport.settle(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(org.robolectric.Shadows.shadowOf(d).getTitle().toString());
		}, millis));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
