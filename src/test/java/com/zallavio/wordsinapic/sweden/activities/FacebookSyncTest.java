/*
 * Checks how the main menu signs a player in to Facebook and syncs the level and coins with the
 * server, and which permissions the application still lacks. Requests are read from
 * TestSupport.serverLog(), and each sync-user line is reduced by the SYNC pattern to a "user level
 * coins" string. Waits move the main looper's clock in 20 ms steps until the level label's
 * spinning animation ends, since frames are paused from setUp until tearDown. The sign-in test
 * compares the app's final level and coins with the highest-level sync the server received for
 * that user.
 */
package com.zallavio.wordsinapic.sweden.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.facebook.Session;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class FacebookSyncTest {
	/**
	 * A sync line carries either a numeric facebook_id or a user_id up to the next comma, then the
	 * device, the level and a coin count that may be negative; groups 1 or 2 give the user, 3 the
	 * level and 4 the coins.
	 */
	private static final Pattern SYNC = Pattern.compile("POST /sync-user.php \\{(?:facebook_id=(\\d+)|user_id=([^,]*)), device_id=\\w+, level=(\\d+), coins=(-?\\d+)\\}");
	private WordsInAPic app;
	private String device;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		// Frames wait for the clock to move (stops() moves it): the sync spinner's endless animation
		// would otherwise keep every idle() of the main looper busy, setup()'s too.
		ShadowChoreographer.setPaused(true);
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		// The installation id that each set-installation-user request is expected to carry.
		device = ZallavioInstallation.getCurrentInstallation().getInstallationId();
	}

	@After
	public void tearDown() {
		// Frames are resumed so that later tests in the same run are not left paused.
		ShadowChoreographer.setPaused(false);
	}

	@Test
	public void tappingTheLevelSignsInGrantsAndThenSyncsWithTheServer() {
		// Four nextLevel calls reach level 5, and 40 coins are added: the values the first sync
		// carries.
		for (int i = 1; i < 5; i++) app.nextLevel();
		app.increaseCoins(40);
		int from = TestSupport.serverLog().size();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		TextView level = (TextView) menu.get().findViewById(R.id.mainMenu_currentLevel);
		Session.refuseNextPermissions();
		level.performClick();
		// Five short settles let the frame-bound callbacks run; the refused sign-in must then
		// leave no sync and no grant in the log.
		for (int frame = 0; frame < 5; frame++) TestSupport.settle(20); // the callbacks wait for frames
		assertTrue("a refusal is not asked again", syncs(from).isEmpty() && !ShadowLog.getLogsForTag("FacebookStandIn").toString().contains("grant"));

		level.performClick();
		// The second tap must sign in, get the grant, sync and end the spinner, all within
		// moving()'s 15 s.
		assertTrue("the one tap signs in, is granted and syncs", moving(() -> !syncs(from).isEmpty() && level.getAnimation() == null));
		String log = ShadowLog.getLogsForTag("FacebookStandIn").toString();
		assertTrue(log, log.contains("login 100004217") && log.contains("grant [email, user_friends]"));
		// The first sync since the mark reports the device's own values, level 5 and 40 coins.
		assertEquals("[fb100004217 5 40]", syncs(from).toString());
		assertNotNull(TestSupport.awaitRequest(from, "POST /set-installation-user.php {device_id=" + device + ", user_id=fb100004217}"));
		assertEquals("fb100004217", ZallavioUser.getCurrentUser().getUserId());
		String answer = "0"; // the server keeps each user's highest level for the whole run
		// The answer is the highest-level sync this user made anywhere in the log; with >= a tie
		// goes to the later line. For example "5 40" followed by an earlier run's "7 12" gives "7
		// 12", and the starting "0" lets any first sync win.
		for (String[] sync : syncs(0).stream().map(line -> line.split(" ")).toArray(String[][]::new)) {
			if (sync[0].equals("fb100004217") && Integer.parseInt(sync[1]) >= Integer.parseInt(answer.split(" ")[0])) answer = sync[1] + " " + sync[2];
		}
		assertEquals(answer, app.getLevel() + " " + app.getCoins());
		assertEquals("" + app.getLevel(), level.getText().toString());
		menu.pause().stop().destroy();
	}

	@Test
	public void aSignedInPlayerIsSyncedOnStartButNotAgainWithinMinutes() {
		// With a current user already set, the menu syncs as it starts, without a tap.
		ZallavioUser.setCurrentUser(new ZallavioUser("facebooksync-later-start"));
		for (int i = 1; i < 4; i++) app.nextLevel();
		app.increaseCoins(30);
		int from = TestSupport.serverLog().size();
		start();
		// Three nextLevel calls give level 4, so the first sync sends 4 and 30.
		assertEquals("[facebooksync-later-start 4 30]", syncs(from).toString());
		assertNotNull(TestSupport.awaitRequest(from, "POST /set-installation-user.php {device_id=" + device + ", user_id=facebooksync-later-start}"));

		start();
		// A second start right away sends no request, even after 500 ms more.
		TestSupport.settle(500);
		assertEquals("no second sync within minutes", 1, syncs(from).size());

		// Minutes later, with less progress on this device: the server's higher level wins.
		app.getSharedPreferences("WordsInAPicSettingsFile", 0).edit().putInt("Level", 2).putInt("Coins", 5)
			.putLong("LastSync", System.currentTimeMillis() / 1000 - 600).commit();
		TextView level = start();
		assertEquals("[facebooksync-later-start 4 30, facebooksync-later-start 2 5]", syncs(from).toString());
		// The app then takes the server's higher level and its coins, 4 and 30.
		assertEquals("4 30", app.getLevel() + " " + app.getCoins());
		assertEquals("4", level.getText().toString());
	}

	@Test
	public void aRefusedSyncStillEndsTheSpinnerAndKeepsTheProgress() {
		ZallavioUser.setCurrentUser(new ZallavioUser(""));
		app.nextLevel();
		app.increaseCoins(7);
		int from = TestSupport.serverLog().size();
		start();
		// An empty user_id leaves the user field empty, so the string starts with a space: "[ 2
		// 7]".
		assertEquals("the server refuses an empty user", "[ 2 7]", syncs(from).toString());
		// The local level 2 and 7 coins stay as they were.
		assertEquals("2 7", app.getLevel() + " " + app.getCoins());
	}

	@Test
	public void missingPermissionsAreThoseTheOpenSessionLacks() {
		List<String> needed = Arrays.asList("email", "public_profile", "user_friends");
		// With no open session all three permissions are missing.
		assertEquals(needed, app.getMissingPermissions(needed));
		Session.openActiveSession(null, true, null);
		// After the session opens, only public_profile is granted, leaving email and user_friends.
		assertEquals(Arrays.asList("email", "user_friends"), app.getMissingPermissions(needed));
		Session.getActiveSession().requestNewReadPermissions(new Session.NewPermissionsRequest(null, Arrays.asList("user_friends")));
		// Once user_friends is granted, only email is left; the result keeps the order of the
		// requested list.
		assertEquals(Arrays.asList("email"), app.getMissingPermissions(needed));
	}

	/** A start of the main menu: waits until its sync spinner stops, ends it; its level number. */
	private TextView start() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		TextView level = (TextView) menu.get().findViewById(R.id.mainMenu_currentLevel);
		// stops() fails the test after 15 s if the spinner never ends.
		assertTrue("the spinner stops", stops(level));
		// The menu is ended but its level view is still returned, so callers can read the number
		// it showed.
		menu.pause().stop().destroy();
		return level;
	}

	/** Runs the main looper, its clock moving, for up to 15 s until the level number stops spinning. */
	private static boolean stops(TextView level) {
		return moving(() -> level.getAnimation() == null);
	}

	/**
	 * Runs the main looper, its clock moving, for up to 15 s until done holds: the frames, and the
	 * session's callbacks posted behind them, wait for the clock.
	 */
	private static boolean moving(BooleanSupplier done) {
		// done is tested before the deadline on each pass, so a condition that holds at the 15 s
		// mark still counts.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); TestSupport.settle(20)) {
			if (System.currentTimeMillis() > end) return false;
		}
		return true;
	}

	/** The sync requests since `from`, as "user level coins". */
	private static List<String> syncs(int from) {
		List<String> syncs = new ArrayList<>();
		List<String> log = TestSupport.serverLog();
		// Only lines after from are read, and lines that are not sync requests are skipped.
		for (String line : log.subList(from, log.size())) {
			Matcher m = SYNC.matcher(line);
			// A facebook_id gets the fb prefix, for example fb100004217, matching the user id the
			// installation is linked to; a user_id is used as it stands.
			if (m.find()) syncs.add((m.group(1) != null ? "fb" + m.group(1) : m.group(2)) + " " + m.group(3) + " " + m.group(4));
		}
		return syncs;
	}
}
