package com.zallavio.wordsinapic.sweden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.drag.LetterTarget;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicInterstitialManager;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicOfferwallManager;
import com.zallavio.wordsinapic.sweden.mediationadapters.SupersonicRewardedVideoManager;
import com.zallavio.wordsinapic.util.IabHelper;

import io.presage.Presage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Lets the main looper, the background threads and the downloads of a run settle; reads the game
 * server stand-in's request log; starts each test with the process-wide state of a fresh process.
 */
public final class TestSupport {
	/**
	 * This is the file GameServerStandIn writes the server's output to.
	 */
	public static final File SERVER_LOG = new File("target/server.log");

	private TestSupport() {
	}

	/**
	 * Robolectric gives each test a new application and preferences but keeps the statics of one
	 * process: clear those a fresh process would not have.
	 */
	public static void freshProcess() {
		// These field names must match the statics of these classes. The reset values are what a
		// new process starts with.
		ReflectionHelpers.setStaticField(Session.class, "active", null);
		ReflectionHelpers.setStaticField(Session.class, "refuseNext", false);
		ReflectionHelpers.setStaticField(IabHelper.class, "payNext", false);
		ReflectionHelpers.setStaticField(SupersonicFactory.class, "instance", null);
		ReflectionHelpers.setStaticField(SupersonicRewardedVideoManager.class, "manager", null);
		ReflectionHelpers.setStaticField(SupersonicOfferwallManager.class, "manager", null);
		ReflectionHelpers.setStaticField(SupersonicInterstitialManager.class, "manager", null);
		ReflectionHelpers.setStaticField(Presage.class, "instance", null);
		WordsInAPic.CurrentActivity = null;
	}

	/** The lines the server stand-in has printed so far. */
	public static List<String> serverLog() {
		try {
			return Files.readAllLines(SERVER_LOG.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing log reads as empty, so awaitRequest keeps waiting until its time is up.
			return new ArrayList<>();
		}
	}

	/** Waits for a request line holding all the parts, printed after the first `from` lines. */
	public static String awaitRequest(int from, String... parts) {
		String[] found = new String[1];
		settle(() -> {
			List<String> log = serverLog();
			// Math.min keeps subList valid when the log is shorter than from.
			for (String line : log.subList(Math.min(from, log.size()), log.size())) {
				boolean all = true;
				for (String part : parts) all &= line.contains(part);
				// When several lines match, the last one is kept.
				if (all) found[0] = line;
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** Runs the main looper until done holds or the time is up; tells whether done held. */
	public static boolean settle(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// idle runs only the tasks due now and does not move the looper clock. The sleep gives
			// background threads time to post results.
			shadowOf(Looper.getMainLooper()).idle();
			// done is checked once more after the deadline passes, before giving up.
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper for the given time, letting its clock advance with it. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper clock 20 ms per step, so delayed tasks such as the 500 ms
			// fades and the 700 ms flash fire.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts of the shown TextViews (buttons included) under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false under a hidden ancestor, so the whole subtree is skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The views of the type under root, in layout order. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		// Depth-first, with root itself first if it matches.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The first shown button under root whose text starts with the given text, or null. */
	public static Button button(View root, String textStart) {
		for (Button button : all(root, Button.class)) {
			if (button.isShown() && button.getText().toString().startsWith(textStart)) return button;
		}
		return null;
	}

	/** A finger pressing the view, moving onto the target and lifting there, once the screen is laid out. */
	public static void drag(Activity activity, View from, View to) {
		// Lets the layout run first, so the positions and sizes read below are real.
		settle(40);
		View root = activity.getWindow().getDecorView();
		int[] a = new int[2], b = new int[2];
		from.getLocationOnScreen(a);
		to.getLocationOnScreen(b);
		float ax = a[0] + from.getWidth() / 2f, ay = a[1] + from.getHeight() / 2f, bx = b[0] + to.getWidth() / 2f, by = b[1] + to.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The gesture is sent to the window's root at the centres of both views, in screen terms.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
		// A single MOVE jumps straight to the target, then UP lifts there.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bx, by, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bx, by, 0));
	}

	/** Drags a free pool letter onto each slot of the game's board. */
	public static void solve(Activity game) {
		for (LetterTarget target : all(game.findViewById(R.id.game_wordsContainer), LetterTarget.class)) {
			// Placed letters are GONE and therefore not shown, so each slot gets a different pool
			// button carrying its letter.
			drag(game, button(game.findViewById(R.id.game_lettersContainer), "" + target.letter), target);
		}
	}
}
