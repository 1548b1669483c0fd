/*
 * Drives the main menu through Robolectric and checks, from the request log kept by TestSupport,
 * that it fetches the level list and the level picture. It also checks that the picture shown was
 * decoded from the cached file and that the introduction appears only on the first start. Each
 * test begins from TestSupport.freshProcess, so the level starts at 1 and the introduction is
 * unseen. Tests record the log size before acting, so awaitRequest matches only later requests.
 * The listener helper logs LevelDownloader callbacks together with whether the picture file exists
 * at that moment, which lets the order of saving and reporting be checked.
 */
package com.zallavio.wordsinapic.sweden.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.dataaccess.LevelDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The main menu's level and picture, the introduction, and the level download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainMenuLevelsTest {
	private WordsInAPic app;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	@Test
	public void theMenuShowsTheLevelWithItsDownloadedPictureAndTheIntroductionOnce() {
		// Log entries before this index are ignored by awaitRequest, so requests from earlier
		// activity cannot satisfy the checks below.
		int from = TestSupport.serverLog().size();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		String introduction = menu.get().getString(R.string.INTRODUCTION_TITLE);
		assertTrue(TestSupport.texts(menu.get().findViewById(R.id.rootLayout)).contains(introduction));
		assertNotNull(TestSupport.awaitRequest(from, "GET /get-levels.php?language=sv&from=1"));
		assertNotNull(TestSupport.awaitRequest(from, "GET /level-image.php?language=sv&level=1"));
		// Waits up to 10 s for the image to be a bitmap decoded from level_1.jpg in the cache
		// directory, which proves the download was written there before being shown.
		assertTrue(TestSupport.settle(() -> picture(menu.get()).equals(new File(app.getCacheDir(), "level_1.jpg").getPath()), 10000));
		TextView level = (TextView) menu.get().findViewById(R.id.mainMenu_currentLevel);
		assertEquals("1", level.getText().toString());
		assertEquals(View.VISIBLE, level.getVisibility());
		// The first menu is torn down before the second is built, so the second start sees only
		// what the first persisted, here the seen introduction.
		menu.pause().stop().destroy();

		ActivityController<MainMenuActivity> again = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// A fixed pause rather than a condition, because the check is that something does not
		// appear; waiting for it would only time out.
		TestSupport.settle(300);
		assertFalse(TestSupport.texts(again.get().findViewById(R.id.rootLayout)).contains(introduction));
		again.pause().stop().destroy();
	}

	@Test
	public void pastTheServersLastLevelTheMenuShowsZallavioWithoutANumber() {
		// With the introduction marked seen, four advances put the player on level 5, the highest
		// level the downloader test below finds on the server.
		app.setIntroductionSeen();
		for (int i = 0; i < 4; i++) app.nextLevel();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertTrue(TestSupport.settle(() -> picture(menu.get()).endsWith("level_5.jpg"), 10000));
		assertEquals("5", ((TextView) menu.get().findViewById(R.id.mainMenu_currentLevel)).getText().toString());
		menu.pause().stop().destroy();

		// One more advance reaches level 6, past the server's levels. The menu still asks for
		// levels from 6, but it must fall back to the built-in drawable and hide the number.
		app.nextLevel();
		int from = TestSupport.serverLog().size();
		ActivityController<MainMenuActivity> past = Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertNotNull(TestSupport.awaitRequest(from, "GET /get-levels.php?language=sv&from=6"));
		// There is no picture for level 6 to wait for, so a fixed pause lets the reply be handled
		// before the view is inspected.
		TestSupport.settle(500);
		Drawable shown = ((ImageView) past.get().findViewById(R.id.mainMenu_imageView)).getDrawable();
		// Robolectric's shadow records the resource id a drawable was created from, so the check
		// needs no bitmap comparison.
		assertEquals(R.drawable.zallavio, shadowOf(shown).getCreatedFromResId());
		assertEquals(View.GONE, past.get().findViewById(R.id.mainMenu_currentLevel).getVisibility());
		past.pause().stop().destroy();
	}

	/** A level the server has: stored, its picture saved before both calls; one it lacks: only the end, no picture. */
	@Test
	public void theDownloaderReportsThePictureOnlyForALevelTheServerHas() {
		List<String> calls = new ArrayList<>();
		// Constructing the downloader starts the work; the object is not kept, and results arrive
		// only through the listener.
		new LevelDownloader(app, listener(calls, 2), 2);
		assertTrue(TestSupport.settle(() -> calls.size() == 2, 10000));
		assertEquals(5, app.getMaxLevel("sv"));
		// Downloading from level 2 stored levels up to 5, including level 4's unlock_time of
		// 259200 seconds, which is 3 days.
		assertEquals(259200, app.getDownloadedLevel(4).optLong("unlock_time"));

		int from = TestSupport.serverLog().size();
		new LevelDownloader(app, listener(calls, 6), 6);
		assertTrue(TestSupport.settle(() -> calls.size() == 3, 10000));
		// This extra pause lets a late fourth callback or image request show up before the
		// exact-list assertion.
		TestSupport.settle(300);
		// For level 2 both callbacks already see the file on disk. For level 6 only
		// levelDownloadCompleted fires, with no level_6.jpg present.
		assertEquals("[downloaded true, completed true, completed false]", calls.toString());
		assertEquals(5, app.getMaxLevel("sv"));
		// Only entries logged since from are joined, so the earlier image request for level 2 does
		// not count.
		assertFalse(String.join("\n", TestSupport.serverLog().subList(from, TestSupport.serverLog().size())).contains("level-image.php"));
	}

	/** Records each call with whether the level's picture is saved. */
	private LevelDownloader.LevelDownloaderCompleteListener listener(List<String> calls, int level) {
		// The File is built once, but exists() runs inside each callback, so every entry reflects
		// the disk at that moment.
		File picture = new File(app.getCacheDir(), "level_" + level + ".jpg");
		return new LevelDownloader.LevelDownloaderCompleteListener() {
			public void levelDownloaded() {
				calls.add("downloaded " + picture.exists());
			}

			public void levelDownloadCompleted() {
				calls.add("completed " + picture.exists());
			}
		};
	}

	/** The file the menu's picture was decoded from ("" when it is no file). */
	private static String picture(MainMenuActivity menu) {
		Drawable shown = ((ImageView) menu.findViewById(R.id.mainMenu_imageView)).getDrawable();
		// Only a BitmapDrawable carries a source path. Any other drawable gives null and then "",
		// so settle conditions can call equals or endsWith before a picture arrives.
		String path = shown instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) shown).getBitmap()).getCreatedFromPath() : null;
		return path == null ? "" : path;
	}
}
