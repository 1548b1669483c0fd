/*
 * Drives the friends screen and the Facebook invite dialogs under Robolectric, checking which
 * friends are listed, which ids an invite is sent to and how many coins each send pays. Each test
 * builds real activities through ActivityController, clicks views and dialog buttons, and reads
 * the results from the application's coin count, toasts and the lines logged under the
 * FacebookStandIn tag. The static helpers wait with TestSupport.settle on a condition instead of
 * sleeping a fixed time, and FacebookPostsTest imports them. Every test that builds activities
 * ends them with pause, stop and destroy.
 */
package com.zallavio.wordsinapic.sweden.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.TestSupport;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.models.FacebookUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FacebookFriendsTest {
	/**
	 * The dialog's positive and negative buttons, passed to press() to send or to cancel an
	 * invite.
	 */
	private static final int SEND = DialogInterface.BUTTON_POSITIVE, CANCEL = DialogInterface.BUTTON_NEGATIVE;
	private WordsInAPic app;

	@Before
	public void setUp() {
		// The coin counts asserted below count from the state TestSupport.freshProcess() leaves,
		// for example 0 coins before the first main-menu invite.
		TestSupport.freshProcess();
		// The application instance the activities run in, so its level and coins can be set before
		// a screen starts and read after a click.
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	@Test
	public void friendsScreenFromTheAllPlayedOverlayListsFriendsAndInvitesOne() {
		// Five nextLevel calls take the player past the last level, so the game shows its
		// all-played overlay with the friends button.
		for (int i = 1; i < 6; i++) app.nextLevel();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		View root = game.get().findViewById(R.id.rootLayout);
		// shown() fails the test unless the friends button becomes visible within 15 s.
		shown(root, text(R.string.COMPLETE_FRIENDS), 15000).performClick();
		// Under Robolectric the click only records the intent, so the test starts the friends
		// activity itself from that intent.
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(FacebookFriendsStatusActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<FacebookFriendsStatusActivity> friends = Robolectric.buildActivity(FacebookFriendsStatusActivity.class, intent).setup();
		ListView list = friendsList(friends.get());
		List<List<String>> rows = new ArrayList<>();
		// Each row's texts in order: a header row has one text, and a friend who does not play yet
		// has a name plus the invite label.
		for (int i = 0; i < list.getChildCount(); i++) rows.add(TestSupport.texts(list.getChildAt(i)));
		// A header, the three friends who play, a second header, then the five who do not, each
		// with an invite button; names are in order within each group.
		assertEquals("[[Vänner som spelar], [Anna Johansson], [Karin Svensson], [Lars Nilsson], [Vänner som inte spelar än], [Ingrid Andersson, Bjud in], "
				+ "[Johan Eriksson, Bjud in], [Maja Karlsson, Bjud in], [Oskar Bergström, Bjud in], [Sofia Lundgren, Bjud in]]", rows.toString());

		// Row 5 is the first friend who does not play; sending that invite pays one coin and logs
		// a request whose recipient list ends with that friend's id.
		press(dialogOf(find(list.getChildAt(5), "Bjud in")), SEND);
		assertEquals(1, app.getCoins());
		assertTrue(log(), log().endsWith(" to=100001204"));
		// Cancelling the next friend's invite pays nothing, and the coin count stays at 1.
		press(dialogOf(find(list.getChildAt(6), "Bjud in")), CANCEL);
		assertEquals(1, app.getCoins());
		assertEquals("Invite cancelled", ShadowToast.getTextOfLatestToast());
		friends.pause().stop().destroy();
		game.pause().stop().destroy();
	}

	@Test
	public void mainMenuInvitePreselectsFriendsNotInvitedBeforeAndPaysOneCoinEach() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		View invite = menu.get().findViewById(R.id.invite_facebook_button);
		// The first opening is cancelled, which pays nothing and, as the following send shows,
		// marks nobody as invited.
		AlertDialog dialog = dialogOf(invite);
		assertEquals(text(R.string.FACEBOOK_INVITE_TEXT), shadowOf(dialog).getMessage().toString());
		press(dialog, CANCEL);
		assertEquals(0, app.getCoins());
		// Sending goes to five ids at once at one coin each, so coins go from 0 to 5 and the
		// menu's coin label shows the new count.
		press(dialogOf(invite), SEND);
		assertTrue(log(), log().endsWith(" to=100001201,100001202,100001203,100001204,100001205"));
		assertEquals(5, app.getCoins());
		assertEquals("5", ((TextView) menu.get().findViewById(R.id.coins_menu_item_text)).getText().toString());
		// Once all five have been invited, the request has nobody after to= and the count stays at
		// 5.
		press(dialogOf(invite), SEND);
		assertTrue("all were invited: " + log(), log().endsWith(" to="));
		assertEquals(5, app.getCoins());
		menu.pause().stop().destroy();
	}

	@Test
	public void aFriendInvitedOnTheFriendsScreenIsLeftOutOfTheMainMenuInvite() {
		// The queued refusal makes the next permission request fail; after 300 ms the list must
		// still be empty, showing the screen did not ask again.
		Session.refuseNextPermissions();
		ActivityController<FacebookFriendsStatusActivity> refused = Robolectric.buildActivity(FacebookFriendsStatusActivity.class).setup();
		TestSupport.settle(300);
		assertEquals("a refusal is not asked again", 0, ((ListView) refused.get().findViewById(R.id.facebookFriends_listView)).getChildCount());
		refused.pause().stop().destroy();
		// A second start, with no refusal queued, fills all ten rows.
		ActivityController<FacebookFriendsStatusActivity> friends = Robolectric.buildActivity(FacebookFriendsStatusActivity.class).setup();
		// Inviting row 5 here pays one coin and marks that friend, so the later menu invite leaves
		// that id out and pays four: 1 + 4 = 5.
		press(dialogOf(find(friendsList(friends.get()).getChildAt(5), "Bjud in")), SEND);
		friends.pause().stop().destroy();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		press(dialogOf(menu.get().findViewById(R.id.invite_facebook_button)), SEND);
		assertTrue(log(), log().endsWith(" to=100001201,100001202,100001203,100001205"));
		assertEquals(1 + 4, app.getCoins());
		menu.pause().stop().destroy();
	}

	@Test
	public void fromLevel2TheGameOffersTheInviteOnceAndAnAcceptedInviteRefreshesTheCoins() {
		// One nextLevel reaches level 2, from which the game offers the invite overlay; the
		// ad-free purchase lets the tick go to that overlay rather than to an ad.
		app.nextLevel();
		app.setPurchased("wordsinapicsweden_adfree");
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		View root = game.get().findViewById(R.id.rootLayout);
		String title = text(R.string.FACEBOOK_INVITE_FRIENDS_TITLE);
		// 25 s leaves room for one 20-second tick of the game's timer.
		shown(root, title, 25000);
		// Marks the log position, so the popup check below looks only at requests made after the
		// invite.
		int from = TestSupport.serverLog().size();
		press(dialogOf(find(root, text(R.string.COMMON_YES))), SEND);
		assertTrue(log(), log().endsWith(" to=100001201,100001202,100001203,100001204,100001205"));
		assertEquals(5, app.getCoins());
		// The coin label in the game is read after a further 600 ms of looper time.
		TestSupport.settle(600);
		assertEquals("5", ((TextView) game.get().findViewById(R.id.coins_menu_item_text)).getText().toString());
		assertNull("the overlay closed", find(root, title));
		// Once the invite has been sent, the next tick asks the server for popups instead of
		// offering the invite again.
		assertTrue("the next tick looks for popups instead",
				TestSupport.settle(() -> TestSupport.serverLog().subList(from, TestSupport.serverLog().size()).toString().contains("GET /get-popups.php"), 25000));
		assertNull(find(root, title));
		game.pause().stop().destroy();
	}

	@Test
	public void friendsWhoPlaySortFirstThenByNameWhateverItsCase() {
		List<FacebookUser> users = new ArrayList<>();
		// A trailing + marks a friend who has the game installed; the printed names carry no +, so
		// Name comes from the stripped second argument.
		for (String name : new String[] {"bo", "Anna", "cecilia+", "Bertil+", "adam"}) {
			users.add(new FacebookUser(name, name.replace("+", "")));
			users.get(users.size() - 1).Installed = name.endsWith("+");
		}
		Collections.sort(users);
		List<String> names = new ArrayList<>();
		for (FacebookUser user : users) names.add(user.Name);
		// Installed friends come first (Bertil, cecilia), then the others (adam, Anna, bo); adam
		// before Anna shows names are compared without regard to case.
		assertEquals("[Bertil, cecilia, adam, Anna, bo]", names.toString());
	}

	private static ListView friendsList(FacebookFriendsStatusActivity friends) {
		ListView list = (ListView) friends.findViewById(R.id.facebookFriends_listView);
		// Ten rows are two headers and eight friends; the test fails if the list does not reach
		// that within 10 s.
		assertTrue(TestSupport.settle(() -> list.getChildCount() == 10, 10000));
		return list;
	}

	/** Waits for a shown view under root with the text. */
	static View shown(View root, String text, long millis) {
		// find() runs again after the wait, so the returned view is the one visible at that
		// moment.
		assertTrue(text, TestSupport.settle(() -> find(root, text) != null, millis));
		return find(root, text);
	}

	/** Presses the dialog's button and waits until the dialog has handled it. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// A click that leaves the dialog showing fails the test after 2 s.
		assertTrue(TestSupport.settle(() -> !dialog.isShowing(), 2000));
	}

	/** Clicks the view and waits for the dialog it opens. */
	static AlertDialog dialogOf(View view) {
		// The dialog open before the click is kept, so a newly opened one is told apart from an
		// earlier one by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view.performClick();
		assertTrue("a dialog opens", TestSupport.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** What the Facebook stand-in recorded, a line each. */
	static String log() {
		StringBuilder all = new StringBuilder();
		// Each message gets a leading newline, so endsWith checks the last logged request and
		// contains checks all of them; an empty log gives an empty string.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookStandIn")) all.append('\n').append(item.msg);
		return all.toString();
	}

	static String text(int id) {
		// Strings come from the application's resources, so expected texts follow the same
		// language the views show.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The first shown view under root with the text. */
	static View find(View root, String text) {
		// A view that is not shown is skipped together with everything under it, so text in a
		// closed overlay is not found.
		if (!root.isShown()) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		// Only a ViewGroup enters the loop; its children are searched depth first in child order,
		// and null comes back when nothing matches.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
