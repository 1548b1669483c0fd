/*
 * Shows the player's Facebook friends in a list split into playing and non-playing sections, and
 * lets the player invite friends for coins. On each resume it opens a Facebook session if needed.
 * getFriends then requests any missing read permission, marks the account connected, posts level
 * progress and fetches /me/friends. The request callback parses and sorts the friends and inserts
 * header rows before refreshListView binds them. The action bar shows the coin count from the
 * application object, and tapping it opens the store, whose purchase results arrive through
 * onActivityResult.
 */
package com.zallavio.wordsinapic.sweden.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.adapters.FacebookUserAdapter;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.controls.StoreControl;
import com.zallavio.wordsinapic.sweden.models.FacebookUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsStatusActivity extends SherlockActivity  implements StoreControl.StoreControlEventListener, IFacebookInviteActivity {
	/**
	 * Created on each tap of the coin item and null until the store is first opened;
	 * handlePurchaseResponse uses it to route billing results.
	 */
	private StoreControl					store;
	/**
	 * Rows for the adapter, including header rows with user id "-1"; rebuilt each time friends
	 * load and indexed by InviteUser.
	 */
	private ArrayList<FacebookUser> 		facebookUsers;
	
  	
	@SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.facebook_friends_status);
	    
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));	    
	}
	
	@Override
	public void onStart() {
	   // Reports this screen's name through the application's sendScreen each time the activity
	   // starts.
	   super.onStart();
	   ((WordsInAPic)getApplicationContext()).sendScreen("Facebook Friends Status");	   
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	}
	
	/**
	 * Saved by onCreateOptionsMenu so updateCoins can find the coins item.
	 */
	private Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.menu_mainmenu, menu);

	    this.menu = menu;
	    updateCoins();
	    return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		
		// Without an open session one is opened with the login UI allowed; the callback removes
		// itself once the session opens, so later state changes don't fetch friends again.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
	    	Session.openActiveSession(this, true, new Session.StatusCallback() {
				
				@Override
			      public void call(Session session, SessionState state, Exception exception) {			        
					if(session.isOpened()){
						Session.getActiveSession().removeCallback(this);
						getFriends();
					} 
			      }
	    	   }
	    );
		} else {
			getFriends();
		}		
	}

	/**
	 * Needs an open active session; it is reached from onResume and from its own permission
	 * callback.
	 */
	private void getFriends(){
		//Setup permissions
		WordsInAPic wordsInAPic = ((WordsInAPic)this.getApplicationContext());
		List<String> requiresReadPermissions = new ArrayList<String>();
		requiresReadPermissions.add("email");
		requiresReadPermissions.add("public_profile");
		requiresReadPermissions.add("user_friends");
		
		// Any missing permission is requested first; after a grant the callback calls getFriends
		// again, so friends load only when all three are granted.
		List<String> missingReadPermissions = wordsInAPic.getMissingPermissions(requiresReadPermissions);	
		if(missingReadPermissions.size() > 0){
			// Requests only the missing permissions, not all three.
			Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingReadPermissions);
		    npr.setCallback(new Session.StatusCallback(){
	
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// The callback is removed whatever the result, and only a grant checks
						// again, so a refused request does not loop.
						Session.getActiveSession().removeCallback(this);
						if (exception == null) getFriends();
					}
		    	
		    });
		    Session.getActiveSession().requestNewReadPermissions(npr);
		} else {
			wordsInAPic.setFacebookConnected();			
			
			// Posts the level before the current one as completed, e.g. level 5 posts 4; at level
			// 1 nothing is posted.
			if(wordsInAPic.getLevel() > 1){				
				wordsInAPic.postLevelComplete(wordsInAPic.getLevel() - 1, this);
			}
			
			Bundle params = new Bundle();
            // Asks for the installed flag, which marks each friend as playing or not.
            params.putString("fields", "installed,name,id");
            Request friendsRequest = new Request(Session.getActiveSession(), "/me/friends", params, null, new Request.Callback() {
                public void onCompleted(Response response) {            	
	                GraphObject friends = response.getGraphObject();
	                FacebookUser[] fbUsers = null;
	                // A response with no graph object leaves fbUsers null, so the list below is
	                // cleared and shown empty.
	                if(friends != null){
		                try {
		                	
		                	if(friends.getInnerJSONObject() != null){
			                	JSONArray friendsArr = friends.getInnerJSONObject().getJSONArray("data"); 
			                	if(friendsArr != null){
			                		fbUsers = new FacebookUser[friendsArr.length()];
			                		for (int i=0;i<friendsArr.length();i++){
			                			try {
			                				JSONObject u = friendsArr.getJSONObject(i);
							                FacebookUser fbUser = new FacebookUser();
							                fbUser.Name = u.getString("name");
							                fbUser.UserId = u.getString("id");
							                // Friends without the installed field count as not
							                // playing.
							                if(u.has("installed")){
							                	fbUser.Installed = u.getBoolean("installed");
							                } else {
							                	fbUser.Installed = false;
							                }							                					               
							                						                
							                fbUsers[i] = fbUser;
			                			} catch (JSONException e) {		                			
			            	        	} 
			            			}	                		
			                	}
		                	}
		                } catch(JSONException e){				                  
		                }
	                }
	                
	                Comparator<FacebookUser> userComparator = new Comparator<FacebookUser>() {
	                    public int compare(FacebookUser user1, FacebookUser user2) {
	                    	return user1.compareTo(user2);
	                    }
	                };

	                if(fbUsers != null){
	                	Arrays.sort(fbUsers, userComparator);
	                }
	                
	                // Cleared rather than replaced when it already exists, so a reload drops the
	                // old rows.
	                if(facebookUsers == null){
	                	facebookUsers = new ArrayList<FacebookUser>();
	                } else {
	                	facebookUsers.clear();
	                }
	                
	                if(fbUsers != null){
		                // Starting at true means a first friend who isn't playing gets the
		                // non-playing header right after the playing one. Example: sorted
		                // A(installed), B(installed), C(not) gives [PLAYING, A, B, NON_PLAYING,
		                // C]. A header is added at each change of Installed, so the sort order
		                // decides how many sections appear.
		                boolean prevInstalled = true;
			                for(final FacebookUser fbU : fbUsers) {
			                	if(facebookUsers.size() == 0){
			                		facebookUsers.add(new FacebookUser("-1", getResources().getString(R.string.FACEBOOK_FRIENDS_PLAYING)));
			                	}
			                	
			                	if(prevInstalled != fbU.Installed){
			                		facebookUsers.add(new FacebookUser("-1", getResources().getString(R.string.FACEBOOK_FRIENDS_NON_PLAYING)));
			                	}
			                	
			                	facebookUsers.add(fbU);
			                	prevInstalled = fbU.Installed;			                	
			                }             
		                }
	                
		                refreshListView();	                
                	}
                
                });
            
            Request.executeBatchAsync(friendsRequest);		
		}	
	}

			
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar's up button just finishes this activity.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Builds a fresh adapter over facebookUsers on every call rather than updating the existing
	 * one.
	 */
	private void refreshListView(){	
		//Assign data
		ListView listView = (ListView) findViewById(R.id.facebookFriends_listView);
		FacebookUserAdapter facebookUserAdapter = new FacebookUserAdapter(this, R.layout.facebook_user_item, facebookUsers);
		listView.setAdapter(facebookUserAdapter);
		facebookUserAdapter.notifyDataSetChanged();
	}

	/**
	 * Refreshes the coin text from the application and re-attaches the click listener that opens
	 * the store; called at menu creation, after a purchase and after an invite.
	 */
	private void updateCoins(){
		WordsInAPic wordsInAPic = ((WordsInAPic)this.getApplicationContext());
		MenuItem menuItemCoins = menu.findItem(R.id.coins_menu_item);		
		TextView tv = (TextView) menuItemCoins.getActionView().findViewById(R.id.coins_menu_item_text);
		tv.setText(wordsInAPic.getCoins() + "");
		
		menuItemCoins.getActionView().setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showStore();
			}
		});
	}
	
	private void showStore(){
		// A new StoreControl replaces any earlier one, so purchase results go to the latest
		// store's helper.
		store = new StoreControl(this, (RelativeLayout) findViewById(R.id.rootLayout));
		store.setEventListener(this);
		store.showDialog();
	}
	
	@Override
	public void coinsPurchased() {
		// The update is posted to the UI thread and waits one second before reading the coin count
		// again.
		this.runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
		    // Stuff that updates the UI
			  try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		      updateCoins();
		  }
		});	
	}
	
	@Override
	public void coinPurchaseCancelled() {	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The store's billing helper sees each result first; only results it doesn't handle reach
	    // the superclass and the Facebook session, which uses them to finish login and permission
	    // flows.
	    if(!handlePurchaseResponse(requestCode,resultCode,data)){
	    	super.onActivityResult(requestCode, resultCode, data);
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    } 
	}
	
	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
		if(store != null && store.mHelper != null){
			return store.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
		return false;
	}

	@Override
	public void InviteUser(int position) {
		// Position indexes facebookUsers, header rows included.
		final FacebookUser u = facebookUsers.get(position);
		if(u != null){
			final WordsInAPic wordInAPic = ((WordsInAPic)this.getApplicationContext());
			Bundle params = new Bundle();	
	        params.putString("message", getResources().getString(R.string.FACEBOOK_INVITE_TEXT));
	        // Targets the single chosen friend by user id.
	        params.putString("to", u.UserId);
	        WebDialog requestsDialog = (
	            new WebDialog.RequestsDialogBuilder(this,
	                Session.getActiveSession(),
	                params))
	                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                    @Override
	                    public void onComplete(Bundle values,
	                        FacebookException error) {
	                        if (error != null) {
	                            if (error instanceof FacebookOperationCanceledException) {
	                                Toast.makeText(getApplicationContext(), 
	                                    "Invite cancelled", 
	                                    Toast.LENGTH_SHORT).show();
	                            } else {
	                                Toast.makeText(getApplicationContext(), 
	                                    "Network error", 
	                                    Toast.LENGTH_SHORT).show();
	                            }
	                        } else {
	                            // A completed dialog with no request id counts as a cancel; with
	                            // one, the friend's name is recorded as invited and one coin is
	                            // added and shown.
	                            final String requestId = values.getString("request");
	                            if (requestId != null) {
	                            	wordInAPic.setInvited(u.Name);
	                            	wordInAPic.increaseCoins(1);
		                			updateCoins();	                                    
	                            } else {
	                                Toast.makeText(getApplicationContext(), 
	                                    "Invite cancelled", 
	                                    Toast.LENGTH_SHORT).show();
	                            }
	                        }   
	                    }

	                })
	                .build();
	        requestsDialog.show();
		}		
	}	
}
