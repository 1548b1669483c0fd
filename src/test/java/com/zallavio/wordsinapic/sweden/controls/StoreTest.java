/*
 * Robolectric tests of the coin store that the coins item in the main menu's action bar opens over
 * the screen: its catalog, unpaid and paid purchases, the coin boosters and the free-coin offers
 * (sharing, SMS, rewarded video, offerwall). Each test starts from TestSupport.freshProcess() and
 * a set-up MainMenuActivity whose options menu exists. It reads the store as the last child of the
 * root layout and finds its buttons by text prefix. It checks results through the application's
 * coin count, the number shown in the action bar and the log lines tagged BillingStandIn,
 * GoogleAdsStandIn and SupersonicStandIn.
 */
package com.zallavio.wordsinapic.sweden.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.supersonic.mediationsdk.sdk.SupersonicStandIn;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.activities.GameActivity;
import com.zallavio.wordsinapic.sweden.activities.MainMenuActivity;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.drag.LetterTarget;
import com.zallavio.wordsinapic.util.IabHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;

/** The coin store the coins of the action bar open: the catalog, purchases and the free coins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StoreTest {
	private ActivityController<MainMenuActivity> menu;
	/**
	 * Only the booster test starts a game, so this stays null elsewhere, which is why tearDown
	 * checks it.
	 */
	private ActivityController<GameActivity> game;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// coins() reads the activity's private menu field, so every test first waits, up to 5 s,
		// until the options menu has been created.
		assertTrue(TestSupport.settle(() -> ReflectionHelpers.getField(menu.get(), "menu") != null, 5000));
	}

	@After
	public void tearDown() {
		if (game != null) game.pause().stop().destroy();
		menu.pause().stop().destroy();
	}

	@Test
	public void theCoinsOpenTheCatalogAndAnUnpaidPurchaseAddsNothing() {
		openStore();
		// The full button list in screen order: close, the free-coins entry, the five coin packs,
		// the two boosters and the ad-free version.
		List<String> catalog = Arrays.asList("Stäng", "Skaffa gratis mynt", "350 mynt - 10,00 kr", "750 mynt - 20,00 kr", "2000 mynt - 45,00 kr", "4500 mynt - 89,00 kr", "10000 mynt - 179,00 kr", "Dubbla mynt - 25,00 kr", "Tredubbla mynt - 35,00 kr", "Reklamfritt - 29,00 kr");
		assertEquals(catalog, texts(store()));
		Button pack = button("350 mynt");
		pack.performClick();
		// A click drops the old list from the view tree, so a detached button together with an
		// unchanged catalog shows that the list was rebuilt, not left in place.
		assertTrue("the list reloads", TestSupport.settle(() -> pack.getParent() == null && texts(store()).equals(catalog), 3000));
		// Without IabHelper.payNextPurchase() the billing log marks the purchase unpaid, and
		// neither the coin count nor the action bar number moves.
		assertTrue(log("BillingStandIn").stream().anyMatch(l -> l.matches("purchase wordsinapicsweden_350coins .* unpaid")));
		assertEquals(0, app().getCoins());
		assertEquals("0", coinsShown());
	}

	@Test
	public void paidPurchasesCreditTheirProductsAndConsumeOnlyTheCoinPacks() {
		String[] packs = { "350", "750", "2000", "4500", "10000" };
		int total = 0;
		for (String pack : packs) {
			buy(pack + " mynt");
			// expected is the running sum: 350, 1100, 3100, 7600, then 17600, and each step is
			// awaited in the action bar before the next buy.
			int expected = total += Integer.parseInt(pack);
			assertTrue(pack, TestSupport.settle(() -> coinsShown().equals("" + expected), 3000));
		}
		buy("Reklamfritt");
		assertTrue(TestSupport.settle(() -> app().hasAdFreeVersion(), 3000));
		buy("Dubbla mynt");
		assertTrue(TestSupport.settle(() -> app().coinBoostFactor() == 2, 3000));
		buy("Tredubbla mynt");
		assertTrue(TestSupport.settle(() -> app().coinBoostFactor() == 3, 3000));
		// Still 17600 after the ad-free version and both boosters: those three products add no
		// coins and leave the coins already held as they are.
		assertEquals(17600, app().getCoins());
		// Only the five coin packs show a consume line, in the order they were bought; the ad-free
		// version and the boosters never do.
		assertEquals(Arrays.stream(packs).map(p -> "consume wordsinapicsweden_" + p + "coins").collect(Collectors.toList()),
				log("BillingStandIn").stream().filter(l -> l.startsWith("consume")).collect(Collectors.toList()));
	}

	@Test
	public void aCoinBoosterMakesALevelPaySixAndTheNextLevelBringsAnInterstitial() {
		buy("Dubbla mynt");
		assertTrue(TestSupport.settle(() -> app().coinBoostFactor() == 2, 3000));
		menu.get().findViewById(R.id.mainMenu_playButton).performClick();
		game = Robolectric.buildActivity(GameActivity.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
		// Level 1 counts as loaded once the three words' letter targets total 12.
		assertTrue("level 1 loads", TestSupport.settle(() -> targets().size() == 12, 10000));
		TestSupport.solve(game.get());
		// With the boost factor at 2, the solved first level brings 6 coins and moves the player
		// on to level 2.
		assertTrue(TestSupport.settle(() -> app().getCoins() == 6, 5000));
		assertEquals(2, app().getLevel());
		// The log size before the click marks where new lines begin, so get(ads.size()) is the
		// first line that the Nästa nivå click writes.
		List<String> ads = log("GoogleAdsStandIn");
		TestSupport.button(game.get().findViewById(R.id.rootLayout), "Nästa nivå").performClick();
		assertTrue(log("GoogleAdsStandIn").get(ads.size()).startsWith("loadAd wordsinapic-interstitial"));
	}

	@Test
	public void twitterAndSmsPayOnceAndSmsWithoutAnAppFails() {
		openFreeCoins();
		assertEquals(Arrays.asList("Stäng", "Dela på Facebook (25 mynt)", "Twittra om spelet (25 mynt)", "Titta på en video", "Gratis mynt från erbjudanden", "Tipsa en vän via SMS (25 mynt)", "Tillbaka"), texts(store()));
		// Clicked twice: each click opens a tweet intent, but the coins stay at 25, so Twitter
		// pays only once.
		for (int i = 0; i < 2; i++) {
			button("Twittra").performClick();
			assertTrue(shadowOf(menu.get()).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
			assertEquals(25, app().getCoins());
		}
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// nothing resolves, so the SMS button takes its no-app branch: an alert and no coins.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		button("Tipsa en vän via SMS").performClick();
		assertEquals("Your device does not seem to allow text messaging.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(25, app().getCoins());

		// Registers an SMS app for ACTION_VIEW of sms:, so from here on that intent resolves.
		ResolveInfo sms = new ResolveInfo();
		sms.activityInfo = new ActivityInfo();
		sms.activityInfo.packageName = "com.android.mms";
		sms.activityInfo.name = "com.android.mms.ComposeMessageActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), sms);
		// Two clicks and one payment: the coins go from 25 to 50 and stay there.
		for (int i = 0; i < 2; i++) {
			button("Tipsa en vän via SMS").performClick();
			assertEquals("sms:", shadowOf(menu.get()).getNextStartedActivity().getDataString());
			assertEquals(50, app().getCoins());
		}
		// The action bar number is awaited rather than read at once, unlike the coin count.
		assertTrue(TestSupport.settle(() -> coinsShown().equals("50"), 3000));
	}

	@Test
	public void instagramIsOfferedWhenInstalled() {
		// The Instagram entry only shows when this package is installed; without it the free-coins
		// list is the seven buttons checked in the previous test.
		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
		openFreeCoins();
		button("Dela på Instagram").performClick();
		Intent share = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " com.instagram.android", share.getAction() + " " + share.getPackage());
		// The shared stream is the android.resource URI of R.drawable.share_picture in the app's
		// own package.
		assertEquals("the game's share picture", "android.resource://" + app().getPackageName() + "/" + R.drawable.share_picture, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals(25, app().getCoins());
	}

	@Test
	public void aRewardedVideoAddsThePlacementsReward() {
		openFreeCoins();
		button("Titta på en video").performClick();
		assertTrue("the done alert shows", TestSupport.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		assertEquals("Tack!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The log line names the placement and its reward, and the 10 coins credited match that
		// reward.
		assertTrue(log("SupersonicStandIn").contains("showRewardedVideo placement=DefaultRewardedVideo reward=10 Mynt"));
		assertEquals(10, app().getCoins());
	}

	@Test
	public void offerwallCreditsBecomeCoinsAndNoneAddsNothing() {
		openFreeCoins();
		button("Gratis mynt från erbjudanden").performClick();
		// With no offerwall credits, 1.5 s pass with no dialog and no coins.
		TestSupport.settle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, app().getCoins());

		((SupersonicStandIn) SupersonicFactory.getInstance()).addOfferwallCredits(30);
		button("Gratis mynt från erbjudanden").performClick();
		assertTrue(TestSupport.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		assertEquals("Du har fått 30 mynt!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(30, app().getCoins());

		((SupersonicStandIn) SupersonicFactory.getInstance()).addOfferwallCredits(20);
		// With the menu finished, the credits are fetched straight from the Supersonic instance:
		// the 20 still reach the coin count (30 + 20 = 50), while the latest dialog stays the same
		// object, so nothing opened on the closed screen.
		menu.get().finish();
		Object shown = ShadowAlertDialog.getLatestAlertDialog();
		SupersonicFactory.getInstance().getOfferwallCredits();
		TestSupport.settle(500);
		assertEquals(50, app().getCoins());
		assertSame("no dialog on the closed screen", shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static WordsInAPic app() {
		return (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	private static List<String> log(String tag) {
		// Messages only, in the order ShadowLog holds them for the tag.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private View coins() {
		// Depends on setUp's wait, because the private menu field is null until the options menu
		// exists.
		return ((Menu) ReflectionHelpers.getField(menu.get(), "menu")).findItem(R.id.coins_menu_item).getActionView();
	}

	private String coinsShown() {
		return ((TextView) coins().findViewById(R.id.coins_menu_item_text)).getText().toString();
	}

	private void openStore() {
		coins().performClick();
		// Waits until the store shows more than three buttons; the full catalog has ten.
		assertTrue("the catalog loads", TestSupport.settle(() -> texts(store()).size() > 3, 3000));
	}

	private void openFreeCoins() {
		openStore();
		button("Skaffa gratis mynt").performClick();
	}

	/** Pays the next purchase and buys the product whose button starts with the name. */
	private void buy(String name) {
		openStore();
		// Must come before the click so that this purchase is the paid one; without it the
		// purchase stays unpaid, as in the first test.
		IabHelper.payNextPurchase();
		button(name).performClick();
	}

	/** The topmost overlay of the main menu: the store. */
	private View store() {
		ViewGroup root = (ViewGroup) menu.get().findViewById(R.id.rootLayout);
		return root.getChildAt(root.getChildCount() - 1);
	}

	private Button button(String prefix) {
		return TestSupport.button(store(), prefix);
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v instanceof Button) texts.add(((Button) v).getText().toString());
		// Collects the text of every Button depth first in child order, so the list keeps screen
		// order; other views add only their children's texts.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	@SuppressWarnings("unchecked")
	private List<LetterTarget> targets() {
		List<LetterTarget> targets = new ArrayList<>();
		// Reads GameActivity's three private letter-target lists by name and joins them; the
		// booster test waits for 12 in all.
		for (String word : new String[] { "word1Letters", "word2Letters", "word3Letters" }) targets.addAll((List<LetterTarget>) ReflectionHelpers.getField(game.get(), word));
		return targets;
	}
}
