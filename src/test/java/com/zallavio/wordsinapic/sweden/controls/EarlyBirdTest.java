/*
 * Drives the early-bird offer that GameActivity shows when level 4 is opened before its unlock
 * time. The tests check the ticking countdown text, the decline button, the countdown reaching
 * zero, a paid purchase, and the hours:minutes:seconds format. startLevel4 advances a fresh
 * application three times, starts the game, and waits for the offer's buy button. Views are then
 * found by the leading text of their visible labels. The countdown runs on its own thread, so
 * tearDown stops the control held in the activity's earlyBirdControl field before destroying the
 * activity.
 */
package com.zallavio.wordsinapic.sweden.controls;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.activities.GameActivity;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The early-bird offer of a level whose unlock_time has not passed since install (level 4 of the server stand-in: 3 days). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EarlyBirdTest {
	private ActivityController<GameActivity> game;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	@After
	public void tearDown() {
		// Requires game to be set, which holds because every test calls startLevel4.
		stop(ReflectionHelpers.getField(game.get(), "earlyBirdControl"));
		game.pause().stop().destroy();
	}

	@Test
	public void aLockedLevelCountsDownAndAnUnpaidPurchaseLeaves() {
		TextView text = startLevel4();
		String first = text.getText().toString();
		// Level 4 unlocks 72 hours after a fresh install, so the first reading is 72 or 71 hours
		// depending on timing; the regex allows either.
		assertTrue(first, first.matches("Nästa nivå blir gratis om 7[12]:[0-5]\\d:[0-5]\\d\\. Vill du spela den direkt\\?"));
		// The text must change within 3 s, which shows the countdown actually ticks.
		assertTrue(TestSupport.settle(() -> !text.getText().toString().equals(first), 3000));
		Button yes = button("Spela nu\n7,00 kr");
		yes.performClick();
		// Without payNextPurchase the purchase goes unpaid, so the activity finishes and no early
		// bird is recorded for level 4.
		assertTrue(TestSupport.settle(() -> game.get().isFinishing(), 3000));
		assertFalse(app().hasPurchasedEarlyBird(4));
	}

	@Test
	public void noLeavesTheScreen() {
		startLevel4();
		button("Jag väntar").performClick();
		assertTrue(game.get().isFinishing());
	}

	@Test
	public void whenTheCountdownEndsTheLevelOpens() {
		// installed 3 days less 6 seconds ago: level 4 opens in 6 seconds
		app().getSharedPreferences("WordsInAPicSettingsFile", 0).edit().putLong("InstallTime", System.currentTimeMillis() / 1000 - 259200 + 6).commit();
		TextView text = startLevel4();
		// Between 1 and 6 seconds remain, depending on how long startup took.
		assertTrue(text.getText().toString(), text.getText().toString().matches("Nästa nivå blir gratis om 00:00:0[1-6]\\..*"));
		// The board counts as open once the pool holds 14 letters. The 12 s limit covers the 6 s
		// countdown plus setup.
		assertTrue("the board of level 4 opens", TestSupport.settle(() -> letters() == 14, 12000));
		assertFalse(game.get().isFinishing());
	}

	@Test
	public void aBoughtEarlyBirdOpensTheLevelAtOnce() {
		startLevel4();
		IabHelper.payNextPurchase();
		button("Spela nu\n7,00 kr").performClick();
		assertTrue(TestSupport.settle(() -> letters() == 14, 3000));
		assertTrue(app().hasPurchasedEarlyBird(4));
		assertFalse(game.get().isFinishing());
	}

	@Test
	public void theCountdownReadsHoursMinutesSeconds() {
		startLevel4();
		ViewGroup root = (ViewGroup) game.get().findViewById(R.id.rootLayout);
		// Boundaries: 59 stays in seconds, 3661 is 1 h 1 min 1 s, 86399 is the last second under
		// 24 h, and 360000 is 100 h, where the hours widen past two digits.
		long[] seconds = { 0, 59, 3661, 86399, 359999, 360000 };
		String[] shown = { "00:00:00", "00:00:59", "01:01:01", "23:59:59", "99:59:59", "100:00:00" };
		for (int i = 0; i < seconds.length; i++) {
			// Each control is built directly on the activity's root with a chosen seconds count,
			// then stopped so its thread cannot touch the next one's views.
			PurchaseEarlyBirdImagesControl control = new PurchaseEarlyBirdImagesControl(game.get(), (android.widget.RelativeLayout) root, seconds[i], 4);
			control.showDialog();
			assertEquals("Nästa nivå blir gratis om " + shown[i] + ". Vill du spela den direkt?", find(root, "Nästa nivå blir").getText().toString());
			stop(control);
		}
	}

	private TextView startLevel4() {
		WordsInAPic app = app();
		app.nextLevel();
		app.nextLevel();
		app.nextLevel();
		game = Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue("the early-bird offer shows", TestSupport.settle(() -> find(game.get().getWindow().getDecorView(), "Spela nu\n7,00 kr") != null, 10000));
		// No letters while the offer shows, so the board is not built before the level unlocks or
		// is bought.
		assertEquals(0, letters());
		return (TextView) find(game.get().getWindow().getDecorView(), "Nästa nivå blir gratis om ");
	}

	private static WordsInAPic app() {
		return (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	private int letters() {
		int n = 0;
		ViewGroup rows = (ViewGroup) game.get().findViewById(R.id.game_lettersContainer);
		// Sums the buttons in every row of the pool; 0 means no board has been built.
		for (int i = 0; i < rows.getChildCount(); i++) n += ((ViewGroup) rows.getChildAt(i)).getChildCount();
		return n;
	}

	private Button button(String text) {
		return (Button) find(game.get().getWindow().getDecorView(), text);
	}

	private static TextView find(View v, String prefix) {
		// Only shown views match, so text inside hidden views is ignored.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
		if (v instanceof ViewGroup) {
			// Children are searched from last to first, so the view drawn on top, such as an
			// overlay added later, is found before older ones.
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				TextView found = find(((ViewGroup) v).getChildAt(i), prefix);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Ends a countdown thread (it ends only when its countdown does) without its listener, on an
	 * overlay that does not animate: the thread's own ending touches the views off the UI thread.
	 */
	private static void stop(PurchaseEarlyBirdImagesControl control) {
		if (control == null) return;
		// The listener is cleared first so the ending thread has nothing to call back into.
		control.setEventListener(null);
		ReflectionHelpers.setField(control, "overlay", new android.widget.RelativeLayout(RuntimeEnvironment.getApplication()) {
			@Override
			public void startAnimation(android.view.animation.Animation animation) {
			}
		});
		// A negative remaining interval is what lets the countdown thread finish, after the
		// listener and overlay have been replaced.
		ReflectionHelpers.setField(control, "freeInterval", -10L);
	}
}
