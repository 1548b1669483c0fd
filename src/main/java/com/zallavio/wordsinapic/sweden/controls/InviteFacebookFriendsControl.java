/*
 * showDialog records the offer as seen and shows yes and no buttons. Yes removes the overlay and,
 * when no Facebook session is open, opens one and continues from its status callback.
 * inviteFacebook then fetches the invitable friends, picks up to 50 whose names are not yet
 * recorded, and opens a requests dialog addressed to their ids. Only when that dialog reports a
 * request are the names stored as invited, the coins added and the listener told.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers the Facebook invite once: showing it marks it seen. Yes invites, as the main menu does,
 * the invitable friends not invited before, a coin each once the request is sent.
 */
public class InviteFacebookFriendsControl extends OverlayControl {
	
	/**
	 * Optional; inviteCompleted fires only after a request is sent, never on no, on cancel or on
	 * an error.
	 */
	private InviteFacebookFriendsControlEventListener eventListener = null;
	
	public interface InviteFacebookFriendsControlEventListener{
		void inviteCompleted();
	}
	
	public void setEventListener(InviteFacebookFriendsControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	public InviteFacebookFriendsControl(Context c, RelativeLayout root) {
		super(c, root);
	}

	public void showDialog() {
		((WordsInAPic)context.getApplicationContext()).setFacebookInviteSeen();
		LinearLayout inviteView = createOverlay(context.getResources().getString(R.string.FACEBOOK_INVITE_FRIENDS_TITLE),
				context.getResources().getString(R.string.FACEBOOK_INVITE_FRIENDS_TEXT));

		addButton(inviteView, R.string.COMMON_YES, R.drawable.green_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   yesButtonClicked();
			   }
		});
		addButton(inviteView, R.string.COMMON_NO, R.drawable.orange_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   removeOverlay();
			   }
		});
		showOverlay();
	}

	private void yesButtonClicked(){
		removeOverlay();
		// Opening with allowLoginUI set to true may show the Facebook login, and the status
		// callback can fire more than once as the session state changes.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession((Activity)context, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// Only the first opened state continues; removing the callback stops a later
					// state change from starting a second invite. Failed or closed states do
					// nothing, so a cancelled login ends without a message.
					if (session.isOpened()) {
						Session.getActiveSession().removeCallback(this);
						inviteFacebook();
					}
				}
			});
		} else {
			inviteFacebook();
		}
	}

	private void inviteFacebook() {
		// The ids from this list go unchanged into the dialog's to parameter.
		new Request(Session.getActiveSession(), "/v2.0/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				final WordsInAPic wiap = (WordsInAPic)context.getApplicationContext();
				final ArrayList<String> friendNames = new ArrayList<String>();
				String to = "";
				GraphObject og = response.getGraphObject();
				if (og != null && og.getInnerJSONObject() != null) {
					JSONArray friendsArr = og.getInnerJSONObject().optJSONArray("data");
					// Stops after 50 picks, and skipped names do not count toward them: with 120
					// friends of whom the first 30 were invited before, entries 31 to 80 are
					// picked.
					for (int i = 0; friendsArr != null && i < friendsArr.length() && friendNames.size() < 50; i++) {
						try {
							JSONObject u = friendsArr.getJSONObject(i);
							// Friends are matched by display name, so once one friend with a given
							// name is invited, every friend with that name is skipped.
							if (!wiap.hasInvited(u.getString("name"))) {
								// Builds a comma list such as id1,id2,id3 with no leading comma.
								to += (friendNames.size() > 0 ? "," : "") + u.getString("id");
								friendNames.add(u.getString("name"));
							}
						} catch (JSONException e) {
						}
					}
				}

				// If the lookup failed or found no one new, to stays empty and the dialog still
				// opens.
				Bundle params = new Bundle();
				params.putString("message", context.getResources().getString(R.string.FACEBOOK_INVITE_TEXT));
				params.putString("to", to);
				WebDialog requestsDialog = (
						new WebDialog.RequestsDialogBuilder(context,
								Session.getActiveSession(),
								params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// A request id in the result means the invite was sent; closing
								// the dialog or an error leaves the names unrecorded and adds no
								// coins.
								if (error == null && values.getString("request") != null) {
									for (String friendName : friendNames) {
										wiap.setInvited(friendName);
									}
									// Adds one coin per name in the list, so 12 names add 12
									// coins; coinBoostFactor is not applied here.
									wiap.increaseCoins(friendNames.size());
									if (eventListener != null) {
										eventListener.inviteCompleted();
									}
								}
							}
						})
						.build();
				requestsDialog.show();
			}
		}).executeAsync();
	}
}
