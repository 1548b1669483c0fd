package com.zallavio.wordsinapic.sweden.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class InviteFacebookFriendsControl {
	
	private Context context = null;
	private RelativeLayout root = null;
	private RelativeLayout overlay = null;
	private InviteFacebookFriendsControlEventListener eventListener = null;
	
	public interface InviteFacebookFriendsControlEventListener{
		void inviteCompleted();
	}
	
	public void setEventListener(InviteFacebookFriendsControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	public InviteFacebookFriendsControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	public void showDialog() {
		final Typeface typefaceHeader = Typeface.createFromAsset(this.context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		((WordsInAPic)context.getApplicationContext()).setFacebookInviteSeen();

		// Overlay
		this.overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(overlayLP);
		this.overlay.setClickable(true);
		this.overlay.setBackgroundColor(0xdd000000);
		int dp = (int) this.context.getResources().getDisplayMetrics().scaledDensity;
		this.overlay.setPadding(10*dp, 50*dp, 10*dp, 50*dp);

		// Invite View
		RelativeLayout inviteView = new RelativeLayout(context);
		inviteView.setPadding(10*dp, 10*dp, 10*dp, 10*dp);
		RelativeLayout.LayoutParams inviteViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		inviteViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		inviteView.setLayoutParams(inviteViewLP);
		
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.FACEBOOK_INVITE_FRIENDS_TITLE));
		textViewTitle.setTextColor(0xffffffff);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f,0xff000000);
		inviteView.addView(textViewTitle);
		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);
 
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(R.string.FACEBOOK_INVITE_FRIENDS_TEXT));
		textViewText.setTextColor(0xffffffff);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1.0f, 1.0f, 1.0f,0xff000000);
		inviteView.addView(textViewText);
		RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams) textViewText.getLayoutParams();
		textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);

		LinearLayout buttonsContainer = new LinearLayout(context);
		buttonsContainer.setId(1003);

		Button yesButton = new Button(context);
		yesButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_medium));
		yesButton.setTypeface(typefaceHeader);
		yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		yesButton.setTextColor(Color.WHITE);
		yesButton.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
		yesButton.setText(context.getResources().getString(R.string.COMMON_YES));
		yesButton.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   yesButtonClicked();
			   }
		});
		buttonsContainer.addView(yesButton);
		LinearLayout.LayoutParams yesButtonLP = (LinearLayout.LayoutParams) yesButton.getLayoutParams();
		yesButtonLP.setMargins(0, 0, 5*dp, 0);
		yesButton.setLayoutParams(yesButtonLP);

		Button noButton = new Button(context);
		noButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_medium));
		noButton.setTypeface(typefaceHeader);
		noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		noButton.setTextColor(Color.WHITE);
		noButton.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
		noButton.setText(context.getResources().getString(R.string.COMMON_NO));
		noButton.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   removeOverlay();
			   }
		});
		buttonsContainer.addView(noButton);
		LinearLayout.LayoutParams noButtonLP = (LinearLayout.LayoutParams) noButton.getLayoutParams();
		noButtonLP.setMargins(5*dp, 0, 0, 0);
		noButton.setLayoutParams(noButtonLP);

		inviteView.addView(buttonsContainer);
		RelativeLayout.LayoutParams buttonsContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsContainerLP.addRule(RelativeLayout.BELOW, 1002);
		buttonsContainerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonsContainerLP.setMargins(0, 20*dp, 0, 0);
		buttonsContainer.setLayoutParams(buttonsContainerLP);
		
		overlay.addView(inviteView);
		root.addView(overlay);

		// Animate
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
	}

	private void yesButtonClicked(){
		removeOverlay();
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession((Activity)context, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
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
		new Request(Session.getActiveSession(), "/v2.0/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				final WordsInAPic wiap = (WordsInAPic)context.getApplicationContext();
				final ArrayList<String> friendNames = new ArrayList<String>();
				String to = "";
				GraphObject og = response.getGraphObject();
				if (og != null && og.getInnerJSONObject() != null) {
					JSONArray friendsArr = og.getInnerJSONObject().optJSONArray("data");
					for (int i = 0; friendsArr != null && i < friendsArr.length() && friendNames.size() < 50; i++) {
						try {
							JSONObject u = friendsArr.getJSONObject(i);
							if (!wiap.hasInvited(u.getString("name"))) {
								to += (friendNames.size() > 0 ? "," : "") + u.getString("id");
								friendNames.add(u.getString("name"));
							}
						} catch (JSONException e) {
						}
					}
				}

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
								if (error == null && values.getString("request") != null) {
									for (String friendName : friendNames) {
										wiap.setInvited(friendName);
									}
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
	
	private void removeOverlay(){
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				InviteFacebookFriendsControl.this.root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
	}
}
