/*
 * Covers the game's Facebook posts: asking for help on a level, bragging after a solved level for
 * coins, the coin store's free share reward, and the like screen shown past level 10. Each test
 * drives the real activities and reuses FacebookFriendsTest's helpers to open and answer dialogs
 * and to read what was logged under the FacebookStandIn tag. Session.refuseNextPermissions is used
 * before a tap to check that a refused permission is not requested again. Coin counts are read
 * from the application and compared with the coin label the screen shows.
 */
package com.zallavio.wordsinapic.sweden.activities;

import static com.zallavio.wordsinapic.sweden.activities.FacebookFriendsTest.dialogOf;
import static com.zallavio.wordsinapic.sweden.activities.FacebookFriendsTest.find;
import static com.zallavio.wordsinapic.sweden.activities.FacebookFriendsTest.log;
import static com.zallavio.wordsinapic.sweden.activities.FacebookFriendsTest.press;
import static com.zallavio.wordsinapic.sweden.activities.FacebookFriendsTest.shown;
import static com.zallavio.wordsinapic.sweden.activities.FacebookFriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.drag.LetterTarget;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FacebookPostsTest {
	private static final int SEND = DialogInterface.BUTTON_POSITIVE, CANCEL = DialogInterface.BUTTON_NEGATIVE;
	private WordsInAPic app;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		// With the ad-free product bought, no ad is loaded in front of the overlays these tests
		// wait for.
		app.setPurchased("wordsinapicsweden_adfree");
	}

	@Test
	public void helpOnFacebookPostsTheLevelsPictureAndTextAndSaysDone() {
		ActivityController<GameActivity> game = startGame();
		// The refusal is queued before the first help tap, so that tap's permission request is the
		// one refused.
		Session.refuseNextPermissions();
		game.get().findViewById(R.id.game_facebookHelp).performClick();
		TestSupport.settle(300);
		// No grant in the log 300 ms after the refusal means the tap did not ask again.
		assertFalse("a refusal is not asked again: " + log(), log().contains("grant"));
		AlertDialog feed = dialogOf(game.get().findViewById(R.id.game_facebookHelp));
		// The feed dialog's message is the help text formatted with level 1.
		assertEquals(String.format(text(R.string.FACEBOOK_HELP_TEXT), 1), shadowOf(feed).getMessage().toString());
		press(feed, SEND);
		// The logged post names the level 1 help link with the sv language and the level 1
		// picture.
		assertTrue(log(), log().contains(" link=http://share.example/help/?level=1&lang=sv picture=http://share.example/levels/image.php?level=1"));
		assertEquals(text(R.string.GAME_FACEBOOK_HELP_ME_DONE_TITLE), ShadowToast.getTextOfLatestToast());
		game.pause().stop().destroy();
	}

	@Test
	public void bragPaysFiveCoinsOnSendAndTheNextLevelOpensEitherWayAndFinishedLevelsArePostedOnceConnected() {
		ActivityController<GameActivity> game = startGame();
		View root = game.get().findViewById(R.id.rootLayout);
		// Solving level 1 before any brag posts no score, since nothing is connected to Facebook
		// yet.
		TestSupport.solve(game.get());
		assertFalse("not connected: no score", log().contains("/me/scores"));
		AlertDialog feed = dialogOf(shown(root, text(R.string.LEVEL_COMPLETE_BRAG), 5000));
		// Opening the brag dialog pays nothing; the 3 coins are those the solved level paid.
		assertEquals(3, app.getCoins());
		assertEquals(String.format(text(R.string.FACEBOOK_BRAG_TEXT), 1), shadowOf(feed).getMessage().toString());
		press(feed, CANCEL);
		assertEquals(3, app.getCoins());
		// Cancelling the brag still opens level 2, whose 13 slots (SNÖ, KALL, VINTER: 3 + 4 + 6)
		// tell it apart from level 1's 12.
		assertTrue("level 2 opens", TestSupport.settle(() -> TestSupport.all(game.get().findViewById(R.id.game_wordsContainer), LetterTarget.class).size() == 13, 10000));

		TestSupport.solve(game.get());
		// The earlier brag connected to Facebook, so solving level 2 posts 2, the finished level,
		// as the score.
		assertTrue("connected by the brag: the finished level is the score", log().endsWith("POST /me/scores score=2"));
		View brag = shown(root, text(R.string.LEVEL_COMPLETE_BRAG), 5000);
		// The send waits, up to 15 s, until the finished level has synced and set a current user.
		assertTrue("the finished level syncs", TestSupport.settle(() -> ZallavioUser.getCurrentUser() != null, 15000));
		// Coins are read just before the send, so the assertion counts only the brag's reward.
		int coins = app.getCoins();
		press(dialogOf(brag), SEND);
		assertEquals(coins + 5, app.getCoins());
		// The next level has opened once the level label matches app.getLevel() and the brag
		// button is gone.
		assertTrue(TestSupport.settle(() -> ((TextView) game.get().findViewById(R.id.game_currentLevel)).getText().toString().equals("" + app.getLevel()) && find(root, text(R.string.LEVEL_COMPLETE_BRAG)) == null, 10000));
		assertEquals("" + (coins + 5), ((TextView) game.get().findViewById(R.id.coins_menu_item_text)).getText().toString());
		game.pause().stop().destroy();
	}

	@Test
	public void aRefusedBragIsNotAskedAgainAndOpensTheNextLevel() {
		ActivityController<GameActivity> game = startGame();
		TestSupport.solve(game.get());
		// The refusal is queued after the level is solved, so the brag tap's permission request is
		// refused.
		Session.refuseNextPermissions();
		shown(game.get().findViewById(R.id.rootLayout), text(R.string.LEVEL_COMPLETE_BRAG), 5000).performClick();
		assertTrue("level 2 opens", TestSupport.settle(() -> TestSupport.all(game.get().findViewById(R.id.game_wordsContainer), LetterTarget.class).size() == 13, 10000));
		assertFalse(log(), log().contains("grant"));
		game.pause().stop().destroy();
	}

	@Test
	public void theStoresFreeFacebookSharePays25CoinsOnce() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		View root = menu.get().findViewById(R.id.rootLayout);
		TextView coins = (TextView) menu.get().findViewById(R.id.coins_menu_item_text);
		// The coin label opens the store; its free-coins entry lists the Facebook share.
		coins.performClick();
		find(root, text(R.string.COIN_STORE_GET_FREE_COINS)).performClick();
		Session.refuseNextPermissions();
		find(root, text(R.string.COIN_STORE_FREE_FACEBOOK)).performClick();
		TestSupport.settle(300);
		// The refused share asks for nothing more within 300 ms and pays nothing.
		assertFalse("a refusal is not asked again: " + log(), log().contains("grant"));
		// Two rounds of sharing: the first pays 25 coins, the second nothing, so both the count
		// and the label read 25 after each round.
		for (int round = 0; round < 2; round++) {
			coins.performClick();
			find(root, text(R.string.COIN_STORE_GET_FREE_COINS)).performClick();
			press(dialogOf(find(root, text(R.string.COIN_STORE_FREE_FACEBOOK))), SEND);
			TestSupport.settle(600);
			assertEquals(25, app.getCoins());
			assertEquals("25", coins.getText().toString());
		}
		menu.pause().stop().destroy();
	}

	@Test
	public void pastLevel10TheLikeScreenOpensOncePerVersionAndYesOpensTheFacebookPage() {
		// Ten nextLevel calls reach level 11, past the level 10 the like screen waits for.
		for (int i = 1; i < 11; i++) app.nextLevel();
		// With no Facebook app installed, Yes opens the page's web form.
		assertEquals("https://www.facebook.com/YourFacebookPage", likeScreenOfANewStart());
		// A second start with the same version opens no like screen.
		assertNull("once per version", likeScreenOfANewStart());

		// A package with the Facebook app's name now counts as installed, so Yes opens the page in
		// the app's link form.
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(facebook);
		// Editing the app's own package info in place gives it a new versionName, which makes the
		// like screen due again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		assertEquals("fb://page/YOUR_FACEBOOK_PAGE_ID", likeScreenOfANewStart());
	}

	/** Starts the main menu; when it opens the like screen, taps Yes there: the page it opens. */
	private String likeScreenOfANewStart() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// The menu's next started activity is taken as the like screen; null means the menu did
		// not open it.
		Intent like = shadowOf(menu.get()).getNextStartedActivity();
		menu.pause().stop().destroy();
		if (like == null) return null;
		assertEquals(LikeOnFacebookActivity.class.getName(), like.getComponent().getClassName());
		ActivityController<LikeOnFacebookActivity> screen = Robolectric.buildActivity(LikeOnFacebookActivity.class, like).setup();
		screen.get().findViewById(R.id.likeOnFacebook_yesButton).performClick();
		// Yes starts the page's view and finishes the screen.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// The data string of the screen's started intent is the page it opened.
		return shadowOf(screen.get()).getNextStartedActivity().getDataString();
	}

	private ActivityController<GameActivity> startGame() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// Level 1 has 12 slots (SOL, HAV, STRAND: 3 + 3 + 6); seeing all of them means the board
		// has loaded.
		assertTrue("the board loads", TestSupport.settle(() -> TestSupport.all(game.get().findViewById(R.id.game_wordsContainer), LetterTarget.class).size() == 12, 10000));
		return game;
	}
}
