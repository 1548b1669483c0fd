/*
 * Exercises the application object through whole user flows on the menu and game screens. These
 * cover progress, purchases and a half-filled board surviving a rebuilt application, the menu
 * checkbox gating SoundPool playback, push registration posting the device id and token, the coin
 * booster factor, and Facebook permission gaps. Games are entered as a user would: openGame clicks
 * Play and builds GameActivity from the intent the menu started. play and fill place letters by
 * finding a visible pool button showing that letter and dragging it onto a slot. slot and
 * poolLetter depend on the layout nesting each row inside its container. IabHelper.payNextPurchase
 * is called before each buy click meant to succeed.
 */
package com.zallavio.wordsinapic.sweden.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.facebook.Session;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.sweden.GCMIntentService;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.activities.GameActivity;
import com.zallavio.wordsinapic.sweden.activities.MainMenuActivity;
import com.zallavio.wordsinapic.util.IabHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WordsInAPicTest {
	private WordsInAPic app;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	@Test
	public void progressPurchasesRewardsAndTheBoardSurviveARestart() {
		assertEquals(1, app.getLevel());
		assertEquals(0, app.getCoins());
		// Kept so that, after the restart, the install time can be shown to be read back rather
		// than set anew.
		long installTime = app.getInstallTime();

		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// The free_coins_7 purchase checked after the restart is expected to result from this
		// invite click.
		menu.get().findViewById(R.id.invite_message_button).performClick();
		// The action bar menu is read from the activity's private field named menu, because the
		// coins item's action view opens the shop.
		Menu actionMenu = ReflectionHelpers.getField(menu.get(), "menu");
		actionMenu.findItem(R.id.coins_menu_item).getActionView().performClick();
		// The booster button is located by its label text once the shop has appeared, waiting up
		// to 5 s.
		assertTrue(TestSupport.settle(() -> TestSupport.button(menu.get().getWindow().getDecorView(), "Dubbla mynt") != null, 5000));
		IabHelper.payNextPurchase();
		TestSupport.button(menu.get().getWindow().getDecorView(), "Dubbla mynt").performClick();
		assertTrue(TestSupport.settle(() -> app.isPurchased("wordsinapicsweden_coinboosterx2"), 5000));

		ActivityController<GameActivity> game = openGame(menu.get());
		// Fills all three rows of level 1. Finishing the last word advances the level
		// asynchronously, hence the wait for level 2.
		play(game.get(), "SOL", "HAV", "STRAND");
		assertTrue(TestSupport.settle(() -> app.getLevel() == 2, 5000));
		game.pause().stop().destroy();
		game = openGame(menu.get());
		// Places a single K in the first slot of the second row, so the restart check can tell
		// whether a partly filled board is stored.
		TestSupport.drag(game.get(), poolLetter(game.get(), 'K'), slot(game.get(), 1, 0));
		game.pause().stop().destroy();
		menu.pause().stop().destroy();

		WordsInAPic restarted = new WordsInAPic();
		// A new WordsInAPic attached to the same base context and created again can only know what
		// was persisted, which mimics a process restart.
		ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();
		assertEquals(2, restarted.getLevel());
		// The expected total is 25 + 2 * 3, that is 31 coins.
		assertEquals(25 + 2 * 3, restarted.getCoins());
		assertTrue(restarted.isPurchased("free_coins_7") && restarted.isPurchased("wordsinapicsweden_coinboosterx2"));
		assertEquals(installTime, restarted.getInstallTime());
		ActivityController<MainMenuActivity> menuAgain = Robolectric.buildActivity(MainMenuActivity.class).setup();
		game = openGame(menuAgain.get());
		assertEquals("K", slot(game.get(), 1, 0).getText().toString());
		// The placed K is restored while its neighbour stays empty, so only placed letters come
		// back.
		assertEquals("", slot(game.get(), 1, 1).getText().toString());
		game.pause().stop().destroy();
		menuAgain.pause().stop().destroy();
	}

	@Test
	public void theGameSoundsPlayOnlyWhileTheMenuCheckboxIsOn() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		CheckBox sounds = (CheckBox) menu.get().findViewById(R.id.mainMenu_soundsCheckBox);
		assertTrue(sounds.isChecked());
		// Sounds start enabled. This click turns them off before the game opens, so the game reads
		// the muted setting.
		sounds.performClick();
		ActivityController<GameActivity> game = openGame(menu.get());
		// The shadow of the application's own soundPool field records played resources for both
		// halves of the test.
		ShadowSoundPool pool = shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(app, "soundPool"));
		// Filling row 0 with LOS first, which play then clears by tapping, gives the incorrect
		// sound a chance to play while muted.
		fill(game.get(), 0, "LOS");
		play(game.get(), "SOL", "HAV", "STRAND");
		assertTrue(TestSupport.settle(() -> app.getLevel() == 2, 5000));
		assertFalse(pool.wasResourcePlayed(R.raw.incorrect) || pool.wasResourcePlayed(R.raw.correct) || pool.wasResourcePlayed(R.raw.complete));
		game.pause().stop().destroy();
		menu.pause().stop().destroy();

		menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		sounds = (CheckBox) menu.get().findViewById(R.id.mainMenu_soundsCheckBox);
		// The unchecked state persisted from the first menu, and clicking turns sounds back on.
		assertFalse(sounds.isChecked());
		sounds.performClick();
		game = openGame(menu.get());
		fill(game.get(), 0, "NSÖ");
		// NSÖ is a wrong order and plays incorrect at once. complete is waited for because the
		// level finishes asynchronously.
		assertTrue(pool.wasResourcePlayed(R.raw.incorrect));
		assertFalse(pool.wasResourcePlayed(R.raw.correct));
		play(game.get(), "SNÖ", "KALL", "VINTER");
		assertTrue(pool.wasResourcePlayed(R.raw.correct));
		assertTrue(TestSupport.settle(() -> pool.wasResourcePlayed(R.raw.complete), 5000));
		game.pause().stop().destroy();
		menu.pause().stop().destroy();
	}

	@Test
	public void theMainMenuRegistersForPushAndTheServiceSendsTheId() {
		int from = TestSupport.serverLog().size();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// Building the menu starts the push service, and its intent is taken from the application
		// shadow's queue of started services.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, registration).create().get();
		// onHandleIntent is invoked by reflection with the same intent; the registration_id extra
		// read below comes from that intent.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, registration));
		String id = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		assertNotNull(TestSupport.awaitRequest(from, "POST /register-gcm-token.php {", "device_id=" + id,
				"gcm_token=" + registration.getStringExtra("registration_id")));
		menu.pause().stop().destroy();
	}

	@Test
	public void theCoinBoostIsTheBiggestBoosterBought() {
		// With no booster the factor is 1. Buying x3 after x2 gives 3, the larger one, not 6.
		assertEquals(1, app.coinBoostFactor());
		app.setPurchased("wordsinapicsweden_coinboosterx2");
		assertEquals(2, app.coinBoostFactor());
		app.setPurchased("wordsinapicsweden_coinboosterx3");
		assertEquals(3, app.coinBoostFactor());
	}

	@Test
	public void missingPermissionsAreAllWithoutASessionAndTheUngrantedWithOne() {
		List<String> wanted = Arrays.asList("email", "public_profile", "user_friends");
		// With no active session, every wanted permission is reported, in the given order.
		assertEquals(wanted, app.getMissingPermissions(wanted));
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		Session.openActiveSession(activity.get(), true, null);
		// Once a session is open, only public_profile stops being reported missing.
		assertEquals(Arrays.asList("email", "user_friends"), app.getMissingPermissions(wanted));
		Session.getActiveSession().requestNewReadPermissions(new Session.NewPermissionsRequest(activity.get(), Arrays.asList("email", "user_friends")));
		// After email and user_friends are requested as well, the result is an empty list rather
		// than null.
		assertEquals(Arrays.asList(), app.getMissingPermissions(wanted));
		activity.pause().stop().destroy();
	}

	/** Taps Play on the menu and starts the game it asks for, once its board is built. */
	private static ActivityController<GameActivity> openGame(MainMenuActivity menu) {
		menu.findViewById(R.id.mainMenu_playButton).performClick();
		// Robolectric does not launch started activities, so the intent the menu started is
		// replayed into a GameActivity controller.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		// Waits for the letter pool to have rows, then pauses briefly so the rest of the board
		// setup runs.
		assertTrue(TestSupport.settle(() -> ((ViewGroup) game.get().findViewById(R.id.game_lettersContainer)).getChildCount() > 0, 10000));
		TestSupport.settle(100);
		return game;
	}

	/** Drags the words' letters from the pool into the rows, a word a row from the top. */
	private static void play(GameActivity game, String... words) {
		for (int row = 0; row < words.length; row++) fill(game, row, words[row]);
	}

	/** Taps the row's placed letters back to the pool, then drags the word's letters into it. */
	private static void fill(GameActivity game, int row, String word) {
		for (int i = 0; i < word.length(); i++) {
			// Occupied slots among the word's positions are tapped first, returning their letters
			// to the pool so the row can be rewritten.
			if (!slot(game, row, i).getText().toString().isEmpty()) slot(game, row, i).performClick();
		}
		// poolLetter takes the first visible button with the letter, so repeated letters rely on
		// dragged buttons no longer being visible.
		for (int i = 0; i < word.length(); i++) TestSupport.drag(game, poolLetter(game, word.charAt(i)), slot(game, row, i));
	}

	private static TextView slot(Activity game, int row, int index) {
		// row is the child index in the words container, and index is the child index within that
		// row.
		return (TextView) ((ViewGroup) ((ViewGroup) game.findViewById(R.id.game_wordsContainer)).getChildAt(row)).getChildAt(index);
	}

	private static Button poolLetter(Activity game, char letter) {
		ViewGroup rows = game.findViewById(R.id.game_lettersContainer);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				Button b = (Button) row.getChildAt(i);
				// The whole text must equal the letter, so only a button labelled with exactly
				// that one letter matches.
				if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(letter + "")) return b;
			}
		}
		// Fails the test when no visible button shows the letter, for example when all copies are
		// already placed.
		throw new AssertionError("no free letter " + letter);
	}

}
