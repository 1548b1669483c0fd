/*
 * Plays the board from the main menu: it drags pool letters into word slots with touch events it
 * builds itself, then reads the board back as short strings. board() writes each row as expected
 * letters, shown letters or lock marks, so one assertion covers a whole level; for example "S..
 * ... ......" means one S is placed on level 1. Saved boards are built as JSON by state() and
 * handed to saveLevelState before the game starts. Each game from play() is kept in started and
 * ended in tearDown, and a test that restarts a level removes and ends the earlier game first.
 */
package com.zallavio.wordsinapic.sweden.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.drag.LetterTarget;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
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

/** The board opened by the main menu's Play (letters dragged into slots, words checked, levels completed and resumed), its help, and the 20-second offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GameBoardTest {
	/**
	 * The page the rating paths are expected to open.
	 */
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.zallavio.wordsinapic.sweden";
	private WordsInAPic app;
	/**
	 * The game controllers play() built, in start order; a test removes one before ending it
	 * itself, so tearDown does not end it a second time.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		app.setIntroductionSeen();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
	}

	@Test
	public void playOpensTheLevelWithItsPictureSlotsAndShuffledLetters() {
		GameActivity game = play(true);
		assertEquals("1", ((TextView) game.findViewById(R.id.game_currentLevel)).getText().toString());
		assertNotNull(((ImageView) game.findViewById(R.id.game_imageView)).getDrawable());
		// Level 1's words, one per row: 3 + 3 + 6 = 12 slots.
		assertEquals("SOL HAV STRAND", board(game, 'e'));
		ViewGroup pool = (ViewGroup) game.findViewById(R.id.game_lettersContainer);
		// The 12 pool letters sit in two rows, the first holding 8.
		assertEquals(2, pool.getChildCount());
		assertEquals(8, ((ViewGroup) pool.getChildAt(0)).getChildCount());
		// Sorting both sides compares the pool's letters whatever order they were shuffled into.
		assertEquals(sorted("SOLHAVSTRAND"), sorted(pool(game)));
	}

	@Test
	public void draggedWordsAreCheckedSwappedLockedAndCompleteTheLevel() {
		// With the double-coin booster, completing level 1 pays 6 coins instead of the 3 seen in
		// FacebookPostsTest.
		app.setPurchased("wordsinapicsweden_coinboosterx2");
		GameActivity game = play(true);
		List<List<LetterTarget>> rows = rows(game);
		// A placed letter hides its pool button; clicking the filled slot puts the letter back.
		Button s = drag(game, "S", rows.get(0).get(0));
		assertEquals("S.. ... ......", board(game, 'p'));
		assertEquals(View.GONE, s.getVisibility());
		rows.get(0).get(0).performClick();
		assertEquals("... ... ......", board(game, 'p'));
		assertEquals(View.VISIBLE, s.getVisibility());

		// The application's SoundPool, read by reflection, records which sounds played.
		SoundPool sounds = ReflectionHelpers.getField(app, "soundPool");
		// LOS is not a word, so the incorrect sound plays and nothing locks.
		dragWord(game, "LOS", rows.get(0));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.incorrect));
		assertEquals("... ... ......", board(game, 'l'));
		for (LetterTarget t : rows.get(0)) t.performClick();
		// HAV on the first row is accepted and locked there, and the rows trade words: row 0 now
		// expects HAV and row 1 SOL.
		dragWord(game, "HAV", rows.get(0));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.correct));
		assertEquals("LLL ... ......", board(game, 'l'));
		assertEquals("HAV SOL STRAND", board(game, 'e'));
		// A click on a locked slot keeps its letter, as the later board still shows HAV.
		rows.get(0).get(0).performClick();
		dragWord(game, "SOL", rows.get(1));
		dragWord(game, "STRAND", rows.get(2));
		assertEquals("HAV SOL STRAND", board(game, 'p'));
		// Nothing is paid until the level completes.
		assertEquals(0, app.getCoins());

		// The level moves to 2 a little after the last word is placed, within 5 s.
		assertTrue(TestSupport.settle(() -> app.getLevel() == 2, 5000));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.complete));
		assertEquals(6, app.getCoins());
		View root = game.findViewById(R.id.rootLayout);
		assertTrue(TestSupport.texts(root).contains(game.getString(R.string.LEVEL_COMPLETE_TITLE)));
		int from = TestSupport.serverLog().size();
		button(root, game.getString(R.string.LEVEL_COMPLETE_NEXT)).performClick();
		// Next asks the server for level 2's picture and saves it in the cache as level_2.jpg.
		assertNotNull(TestSupport.awaitRequest(from, "GET /level-image.php", "level=2"));
		assertTrue(TestSupport.settle(() -> new File(app.getCacheDir(), "level_2.jpg").exists(), 10000));
		TestSupport.settle(300);
		assertEquals("2", ((TextView) game.findViewById(R.id.game_currentLevel)).getText().toString());
		assertEquals("SNÖ KALL VINTER", board(game, 'e'));
		assertEquals(sorted("SNÖKALLVINTER"), sorted(pool(game)));
	}

	@Test
	public void aHalfDoneLevelIsRestoredAndResetClearsIt() {
		GameActivity game = play(true);
		// SOL fills and locks the first row; a single D goes into the last slot of the third row.
		dragWord(game, "SOL", rows(game).get(0));
		drag(game, "D", rows(game).get(2).get(5));
		started.remove(0).pause().stop().destroy();

		game = play(true);
		// The new game restores both: SOL placed and locked, D placed but not locked, and 12 - 4 =
		// 8 letters left in the pool.
		assertEquals("SOL ... .....D", board(game, 'p'));
		assertEquals("LLL ... ......", board(game, 'l'));
		assertEquals(8, pool(game).length());
		shadowOf(game).clickMenuItem(R.id.reset_level_menu_item);
		TestSupport.settle(300);
		assertEquals("... ... ......", board(game, 'p'));
		assertEquals("... ... ......", board(game, 'l'));
		assertEquals(12, pool(game).length());
		started.remove(0).pause().stop().destroy();
		// A third start shows the empty board, so the reset was saved as well.
		assertEquals("... ... ......", board(play(true), 'p'));
	}

	/** Three words of one length: a word in another row swaps with that row, also twice over. */
	@Test
	public void aWordCountsInAnyRowOfItsLength() {
		// Two nextLevel calls reach level 3, whose three words all have four letters.
		app.nextLevel();
		app.nextLevel();
		GameActivity game = play(true);
		assertEquals("SKOG TRÄD GRÖN", board(game, 'e'));
		// GRÖN on row 0 is accepted there, and rows 0 and 2 swap their words, so row 2 now expects
		// SKOG.
		dragWord(game, "GRÖN", rows(game).get(0));
		assertEquals("GRÖN TRÄD SKOG", board(game, 'e'));
		// SKOG on row 1 swaps rows 1 and 2: GRÖN SKOG TRÄD, with rows 0 and 1 locked.
		dragWord(game, "SKOG", rows(game).get(1));
		assertEquals("GRÖN SKOG TRÄD", board(game, 'e'));
		assertEquals("LLLL LLLL ....", board(game, 'l'));
		dragWord(game, "TRÄD", rows(game).get(2));
		assertTrue(TestSupport.settle(() -> app.getLevel() == 4, 5000));
	}

	/** A saved board of another level is ignored; a saved solved board, duplicate letters and all, locks and completes. */
	@Test
	public void restoreMatchesTheLevelAndItsDuplicateLetters() throws Exception {
		app.nextLevel();
		app.saveLevelState(state(1, "SOL:SOL:...", "HAV:HAV:...", "STRAND:STRAND:......"));
		// The saved state is for level 1 while the player is on level 2, so the board opens empty
		// with level 2's lengths 3, 4 and 6.
		assertEquals("... .... ......", board(play(true), 'p'));
		started.remove(0).pause().stop().destroy();

		// A solved level 2, KALL's two Ls included, restores with an empty pool and every slot
		// locked, and then completes to level 3.
		app.saveLevelState(state(2, "SNÖ:SNÖ:...", "KALL:KALL:....", "VINTER:VINTER:......"));
		GameActivity game = play(true);
		assertEquals("", pool(game));
		assertEquals("SNÖ KALL VINTER", board(game, 'p'));
		assertEquals("LLL LLLL LLLLLL", board(game, 'l'));
		assertTrue(TestSupport.settle(() -> app.getLevel() == 3, 5000));
	}

	@Test
	public void revealLocksARightLetterOfTheChosenWordForCoins() {
		app.increaseCoins(50);
		GameActivity game = play(true);
		// Word 3 is chosen, so one of STRAND's slots gets its letter and is locked.
		reveal(game, 3);
		String locks = board(game, 'l').split(" ")[2];
		// The first and last L being at the same index means exactly one slot was locked.
		assertEquals(locks.indexOf('L'), locks.lastIndexOf('L'));
		assertEquals("STRAND".charAt(locks.indexOf('L')), board(game, 'p').split(" ")[2].charAt(locks.indexOf('L')));
		// A reveal costs 45 coins: 50 - 45 = 5.
		assertEquals(5, app.getCoins());
		// With 5 coins left, a further reveal brings up the not-enough-coins alert.
		clickHelp(game, R.id.game_revealHelp);
		assertNotEnoughCoinsLeadsToTheStore(game);
	}

	/** Reveal moves the right letter out of an unlocked slot, never a locked one, returns a wrong one, and is free on a locked word. */
	@Test
	public void revealTakesNoLockedLetterAndCostsNothingOnALockedWord() throws Exception {
		app.nextLevel();
		app.increaseCoins(150);
		// SNÖ has S and N placed and locked and a wrong V unlocked; KALL has KAL locked; VINTER
		// holds an unlocked Ö in its first slot.
		app.saveLevelState(state(2, "SNÖ:SNV:LL.", "KALL:KAL.:LLL.", "VINTER:Ö.....:......"));
		GameActivity game = play(true);
		// Revealing word 1 takes the Ö from VINTER, puts it in place of the V, locks it and
		// returns V to the pool; 150 - 45 = 105.
		reveal(game, 1);
		assertEquals("SNÖ KAL. ......", board(game, 'p'));
		assertEquals("LLL LLL. ......", board(game, 'l'));
		assertTrue(pool(game).contains("V"));
		assertEquals(105, app.getCoins());
		// Word 2 gets its last L for another 45: 105 - 45 = 60.
		reveal(game, 2);
		assertEquals("SNÖ KALL ......", board(game, 'p'));
		assertEquals("LLL LLLL ......", board(game, 'l'));
		assertEquals(60, app.getCoins());
		// Word 2 is fully locked now, so a further reveal on it costs nothing.
		reveal(game, 2);
		assertEquals(60, app.getCoins());
	}

	@Test
	public void flashShowsOneLetterOfEachWordFourTimes() {
		app.increaseCoins(100);
		GameActivity game = play(true);
		clickHelp(game, R.id.game_flashHelp);
		// A flash costs 90: 100 - 90 = 10.
		assertEquals(10, app.getCoins());
		// For each row, how often a letter appears right after a moment with none.
		int[] shows = new int[3];
		String[] before = board(game, 'p').split(" ");
		long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
		while (System.currentTimeMillis() - start < 7500) {
			TestSupport.settle(20);
			// The flashes follow real time (a thread's sleeps); keep the looper's clock, which ends them, in step.
			long behind = (System.currentTimeMillis() - start) - (SystemClock.uptimeMillis() - clock);
			if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
			String[] now = board(game, 'p').split(" ");
			for (int r = 0; r < 3; r++) {
				String shown = now[r].replace(".", "");
				// At most one letter shows in a row at a time, and it is the right letter for its
				// slot.
				assertTrue(shown.length() <= 1);
				if (shown.length() == 1) assertEquals("SOL HAV STRAND".split(" ")[r].charAt(now[r].indexOf(shown)), shown.charAt(0));
				// A show is counted only on the change from an empty row to one letter, so a
				// letter that stays visible over several passes counts once.
				if (shown.length() == 1 && before[r].replace(".", "").isEmpty()) shows[r]++;
			}
			before = now;
		}
		assertEquals("[4, 4, 4]", java.util.Arrays.toString(shows));
		// After the flashes the board is empty again.
		assertEquals("... ... ......", board(game, 'p'));
		// 10 coins are not enough for another flash.
		clickHelp(game, R.id.game_flashHelp);
		assertNotEnoughCoinsLeadsToTheStore(game);
	}

	@Test
	public void thePictureAndTheMagnifierShowItLargeUntilATouch() {
		GameActivity game = play(true);
		ViewGroup root = (ViewGroup) game.findViewById(R.id.rootLayout);
		int children = root.getChildCount();
		for (int id : new int[] {R.id.game_imageView, R.id.game_enlargeView}) {
			game.findViewById(id).performClick();
			// The picture and the magnifier each add an overlay as root's last child.
			assertEquals(children + 1, root.getChildCount());
			ViewGroup overlay = (ViewGroup) root.getChildAt(children);
			BitmapDrawable picture = (BitmapDrawable) ((ImageView) overlay.getChildAt(0)).getDrawable();
			// The overlay's bitmap is decoded from the cached level_1.jpg.
			assertEquals(new File(app.getCacheDir(), "level_1.jpg").getPath(), shadowOf(picture.getBitmap()).getCreatedFromPath());
			overlay.performClick();
			// A touch removes the overlay; 800 ms lets its closing finish before the child count
			// is checked.
			TestSupport.settle(800);
			assertEquals(children, root.getChildCount());
		}
	}

	@Test
	public void pastTheLastLevelTheCompleteOverlayRatesLikesAndShowsFriends() {
		// Five nextLevel calls take the player past the last level.
		for (int i = 0; i < 5; i++) app.nextLevel();
		GameActivity game = play(false);
		View root = game.findViewById(R.id.rootLayout);
		assertTrue(TestSupport.settle(() -> TestSupport.texts(root).contains(game.getString(R.string.COMPLETE_TITLE)), 10000));
		button(root, game.getString(R.string.COMPLETE_RATE)).performClick();
		assertEquals(STORE_PAGE, shadowOf(game).getNextStartedActivity().getDataString());
		button(root, game.getString(R.string.COMPLETE_LIKE)).performClick();
		assertEquals("https://www.facebook.com/YourFacebookPage", shadowOf(game).getNextStartedActivity().getDataString());
		button(root, game.getString(R.string.COMPLETE_FRIENDS)).performClick();
		assertEquals(FacebookFriendsStatusActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	/** The timer fires for real once (an ad is due on a first start); the later ticks are called directly. */
	@Test
	public void everyTwentySecondsAnAdThenTheInviteFromLevelTwoThenEachPopupOnce() {
		GameActivity game = play(true);
		long start = System.currentTimeMillis();
		// The first tick fires on its own timer: the interstitial load is logged under
		// GoogleAdsStandIn more than 15 s, and at most 30 s, after the start.
		assertTrue(TestSupport.settle(() -> ShadowLog.getLogsForTag("GoogleAdsStandIn").stream().anyMatch(l -> l.msg.startsWith("loadAd wordsinapic-interstitial")), 30000));
		assertTrue(System.currentTimeMillis() - start > 15000);

		// The next tick at level 1 shows the rating popup; its positive button pays 50 coins and
		// opens the store page.
		AlertDialog betyg = tick(game, true);
		assertEquals("Gillar du spelet?", shadowOf(betyg).getTitle().toString());
		betyg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(100);
		assertEquals(50, app.getCoins());
		String opened = null;
		// Several activities may have been started; the last VIEW intent is the one checked.
		for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null;) if (Intent.ACTION_VIEW.equals(i.getAction())) opened = i.getDataString();
		assertEquals(STORE_PAGE, opened);
		// A further tick opens no new dialog, so the rating popup shows only once.
		assertSame(betyg, tick(game, true));

		app.nextLevel();
		// At level 2, a tick that does not load popups offers the invite overlay and opens no
		// dialog.
		assertSame(betyg, tick(game, false));
		assertTrue(TestSupport.texts(game.findViewById(R.id.rootLayout)).contains(game.getString(R.string.FACEBOOK_INVITE_FRIENDS_TITLE)));
		// The tick after that loads the popups and shows the second one, once only.
		AlertDialog dela = tick(game, true);
		assertEquals("Tipsa en vän", shadowOf(dela).getTitle().toString());
		assertSame(dela, tick(game, true));
	}

	/** At level 5 the first popup (levels 1 to 3) is left out, the second (from 2, no end) shows once. */
	@Test
	public void aPopupShowsOnlyWithinItsLevelRange() {
		app.setPurchased("wordsinapicsweden_adfree");
		app.setFacebookInviteSeen();
		// Ad-free and invite seen, the tick goes to the popups; four nextLevel calls reach level
		// 5.
		for (int i = 0; i < 4; i++) app.nextLevel();
		GameActivity game = play(true);
		AlertDialog dela = tick(game, true);
		assertEquals("Tipsa en vän", shadowOf(dela).getTitle().toString());
		assertSame(dela, tick(game, true));
	}

	/** One 20-second tick; waits for the popups' answer when asked and gives the latest dialog. */
	private AlertDialog tick(GameActivity game, boolean popups) {
		int from = TestSupport.serverLog().size();
		// Reflection runs the tick's work by calling loadInterstitial directly instead of waiting
		// 20 s for the timer.
		ReflectionHelpers.callInstanceMethod(game, "loadInterstitial");
		if (popups) assertNotNull(TestSupport.awaitRequest(from, "GET /get-popups.php"));
		TestSupport.settle(300);
		// The latest dialog may be one an earlier tick showed; tests compare with assertSame to
		// see that nothing new opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void clickHelp(GameActivity game, int id) {
		game.findViewById(id).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(100);
	}

	private void reveal(GameActivity game, int word) {
		clickHelp(game, R.id.game_revealHelp);
		// Each word has its own choice button; word counts from 1.
		int[] words = {R.string.GAME_HELP_REVEAL_CHOOSE_WORD1, R.string.GAME_HELP_REVEAL_CHOOSE_WORD2, R.string.GAME_HELP_REVEAL_CHOOSE_WORD3};
		button(game.findViewById(R.id.rootLayout), game.getString(words[word - 1])).performClick();
		// 800 ms lets the reveal finish before the board is read.
		TestSupport.settle(800);
	}

	private void assertNotEnoughCoinsLeadsToTheStore(GameActivity game) {
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.GAME_NOT_ENOUGH_COINS_TITLE), shadowOf(alert).getTitle().toString());
		View root = game.findViewById(R.id.rootLayout);
		// The store is not on screen before the alert's positive button is pressed, so the store
		// that follows was opened by that button.
		assertFalse(TestSupport.texts(root).contains(game.getString(R.string.COIN_STORE_HEADER)));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(300);
		assertTrue(TestSupport.texts(root).contains(game.getString(R.string.COIN_STORE_HEADER)));
	}
	/** A saved board; each word as expected:placed:locks, "." an empty slot, "L" a locked one. */
	private static String state(int level, String... words) throws Exception {
		// Gives the JSON that saveLevelState takes: the level and word1_letters to word3_letters,
		// each slot with letter, current_letter (JSON null for '.') and is_locked. Exactly three
		// words are read.
		JSONObject state = new JSONObject().put("level", level);
		for (int w = 0; w < 3; w++) {
			String[] word = words[w].split(":");
			JSONArray slots = new JSONArray();
			// The expected word sets the slot count; the placed and lock strings must be at least
			// that long.
			for (int i = 0; i < word[0].length(); i++) {
				char placed = word[1].charAt(i);
				slots.put(new JSONObject().put("letter", word[0].charAt(i) + "").put("current_letter", placed == '.' ? JSONObject.NULL : placed + "")
						.put("is_locked", word[2].charAt(i) == 'L'));
			}
			state.put("word" + (w + 1) + "_letters", slots);
		}
		return state.toString();
	}

	/** From the main menu, once its level picture is there (when waitForPicture), the Play button. */
	private GameActivity play(boolean waitForPicture) {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		File image = new File(app.getCacheDir(), "level_" + app.getLevel() + ".jpg");
		// The menu caches the current level's picture as level_N.jpg; waiting up to 10 s means the
		// picture is there before Play is clicked.
		if (waitForPicture) assertTrue(TestSupport.settle(image::exists, 10000));
		menu.get().findViewById(R.id.mainMenu_playButton).performClick();
		// The Play click only records the game's intent; the test builds the game from it after
		// ending the menu.
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		menu.pause().stop().destroy();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		started.add(game);
		TestSupport.settle(100);
		return game.get();
	}

	/** Touches a free pool letter, moves it over the slot's middle and lets go there. */
	private static Button drag(GameActivity game, String letter, LetterTarget slot) {
		Button button = button(game.findViewById(R.id.game_lettersContainer), letter);
		long t = SystemClock.uptimeMillis();
		// The press goes to the pool button at (5, 5) inside it; the move and release go to the
		// drag layer at the slot's centre in screen coordinates.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		int[] at = new int[2];
		slot.getLocationOnScreen(at);
		// For example, a slot at (100, 300) that is 40 wide and 50 high is released at (120, 325).
		float x = at[0] + slot.getWidth() / 2f, y = at[1] + slot.getHeight() / 2f;
		View layer = game.findViewById(R.id.drag_layer);
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		return button;
	}

	private static void dragWord(GameActivity game, String word, List<LetterTarget> row) {
		// Letter i goes to slot i; button() skips hidden buttons, so letters already placed are
		// not picked again.
		for (int i = 0; i < word.length(); i++) drag(game, word.substring(i, i + 1), row.get(i));
	}

	private static List<List<LetterTarget>> rows(GameActivity game) {
		List<List<LetterTarget>> rows = new ArrayList<>();
		ViewGroup words = (ViewGroup) game.findViewById(R.id.game_wordsContainer);
		for (int r = 0; r < words.getChildCount(); r++) {
			List<LetterTarget> row = new ArrayList<>();
			// One list per child of the words container, in order, holding the LetterTarget views
			// found at any depth under it.
			for (View v : views(words.getChildAt(r))) if (v instanceof LetterTarget) row.add((LetterTarget) v);
			rows.add(row);
		}
		return rows;
	}

	/** The rows' expected letters ('e'), shown letters ('p', "." empty) or locks ('l', "L" locked). */
	private static String board(GameActivity game, char what) {
		StringBuilder board = new StringBuilder();
		for (List<LetterTarget> row : rows(game)) {
			if (board.length() > 0) board.append(' ');
			// 'e' gives the slot's expected letter, 'l' its lock, and any other value the first
			// shown character, or '.' when the slot is empty.
			for (LetterTarget t : row) board.append(what == 'e' ? t.letter : what == 'l' ? (t.isLocked() ? 'L' : '.') : t.getText().length() == 0 ? '.' : t.getText().charAt(0));
		}
		return board.toString();
	}

	/** The letters left in the pool. */
	private static String pool(GameActivity game) {
		StringBuilder letters = new StringBuilder();
		// Only visible buttons count, since a placed letter's button is hidden.
		for (View v : views(game.findViewById(R.id.game_lettersContainer))) if (v instanceof Button && v.getVisibility() == View.VISIBLE) letters.append(((Button) v).getText());
		return letters.toString();
	}

	private static Button button(View root, String text) {
		// The first shown button, in views() order, whose text matches; the error lists the texts
		// present.
		for (View v : views(root)) if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(text)) return (Button) v;
		throw new AssertionError("no button " + text + " in " + TestSupport.texts(root));
	}

	private static List<View> views(View root) {
		List<View> all = new ArrayList<>(Arrays.asList(root));
		// Breadth first: children are appended as the index walks the list, until no new views
		// come; the root is first.
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++) all.add(((ViewGroup) all.get(i)).getChildAt(c));
		}
		return all;
	}

	private static String sorted(String s) {
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}
}
