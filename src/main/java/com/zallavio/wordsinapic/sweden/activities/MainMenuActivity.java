/*
 * Runs the app's main menu screen. It shows the current level and its picture, the coin balance
 * and a sounds toggle, and starts the game, the store and invites over Facebook, Twitter,
 * Instagram and SMS. The picture comes from a cached file or a LevelDownloader, and loadImage is
 * called again once a download finishes. Whenever ZallavioUser.getCurrentUser() is set, a user
 * sync runs on a background thread, guarded by isSyncing, and then refreshes the image and coins
 * on the UI thread. Each one-time invite reward is tracked through isPurchased and setPurchased
 * under its own key, so it is paid only once.
 */
package com.zallavio.wordsinapic.sweden.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.controls.IntroductionControl;
import com.zallavio.wordsinapic.sweden.controls.StoreControl;
import com.zallavio.wordsinapic.sweden.dataaccess.LevelDownloader;
import com.zallavio.wordsinapic.sweden.models.AppLocale;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the StoreControl listener, so coinsPurchased and coinPurchaseCancelled are called
 * back on this activity while a store dialog it opened is in use.
 */
public class MainMenuActivity extends SherlockActivity implements StoreControl.StoreControlEventListener
{
    /**
     * Endless spin that plays on the current-level label while a sync is running; zallavioDBSync
     * starts it and the sync completion clears it.
     */
    private AnimationSet fbSyncAnimation;
    /**
     * Action bar menu kept from onCreateOptionsMenu; it stays null until then, and updateCoins
     * does nothing while it is null.
     */
    private Menu menu;
    /**
     * The store opened last, kept so onActivityResult can hand purchase results to its mHelper.
     */
    private StoreControl store;
    /**
     * True from the start of zallavioDBSync until its completion callback runs, so overlapping
     * calls from onCreate, onResume and the level label return early.
     */
    private boolean isSyncing;
    
    public ArrayList<AppLocale> appLocales;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets the layout before anything below calls findViewById, because every lookup in this
        // method depends on it.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mainmenu);   
        
        // Push registration is attempted only on API level 8 and above, and any exception is
        // swallowed, so a device or manifest check that fails leaves the menu working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                GCMRegistrar.checkDevice(this);
    
                GCMRegistrar.checkManifest(this);
    
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            catch (Exception ex) {
            }
        }

        // The application object holds level, coin, purchase and settings state, and every method
        // here reads and writes it through this cast.
        final WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext(); 
        
        // Initialize ads
        wordsInAPic.InitAds(this);

        // Config custom action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_bg));
        
        // Loads the font file from assets once and shares it between the play button and the level
        // label.
        final Typeface typeface = Typeface.createFromAsset(this.getAssets(),  "fonts/LilitaOne-Regular.ttf");
        
        // Set button style.
        Button playButton = (Button) this.findViewById(R.id.mainMenu_playButton);
        playButton.setTypeface(typeface);
        
        playButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                goToGame();
            }
        });
        
        Button inviteFacebookButton = (Button) this.findViewById(R.id.invite_facebook_button);
        
        inviteFacebookButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                loginFb();  
            }
        });
        
        Button inviteTwitterButton = (Button) this.findViewById(R.id.invite_twitter_button);
        
        inviteTwitterButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                inviteTwitter();
            }
        });
        
        Button inviteInstagramButton = (Button) this.findViewById(R.id.invite_instagram_button);
        
        inviteInstagramButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                inviteInstagram();
            }
        });
        
        // Hides the Instagram invite when the package lookup fails, so inviteInstagram is only
        // reachable with the app present.
        if (!instagramInstalled()) {
            inviteInstagramButton.setVisibility(View.GONE);
        }
        
        Button inviteMessageButton = (Button) this.findViewById(R.id.invite_message_button);
        
        inviteMessageButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                inviteMessage();
            }
        });
        
        // Sync button.
        this.fbSyncAnimation = new AnimationSet(true);
        this.fbSyncAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        this.fbSyncAnimation.setFillAfter(true);
        this.fbSyncAnimation.setFillEnabled(true);
        // Turns 1080 degrees, three full turns, around the label's centre every 2500 ms and
        // restarts with no end, until clearAnimation stops it.
        final RotateAnimation animRotate = new RotateAnimation(0.0f, 1080.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animRotate.setRepeatMode(Animation.RESTART);
        animRotate.setRepeatCount(Animation.INFINITE);
        animRotate.setDuration(2500);
        animRotate.setFillAfter(true);
        
        this.fbSyncAnimation.addAnimation(animRotate);
        final TextView currentLevelTextView = (TextView) this.findViewById(R.id.mainMenu_currentLevel);
        currentLevelTextView.setTypeface(typeface);
        // Tapping the level label forces a sync. With no open Facebook session it first opens one,
        // showing the login UI, and the callback removes itself once the state is open so
        // facebookSync runs only once for that login.
        currentLevelTextView.setOnClickListener(new TextView.OnClickListener()
        {
            public void onClick(View v)
            {
                if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
                    facebookSync();
                }
                else {
                    Session.openActiveSession(MainMenuActivity.this, true, new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (state.isOpened()) {
                                Session.getActiveSession().removeCallback(this);
                                facebookSync();
                            }
                        }
    
                    });
                }
            }
        });
        // Shows the stored level number at once, before any image or sync work; loadImage sets the
        // text again and may hide it.
        currentLevelTextView.setText("" + wordsInAPic.getLevel());
        
        this.loadImage();
         
        // With a current user the sync refreshes the image itself. Without one, a level above the
        // language's maximum is first downloaded, and loadImage runs when the level arrives.
        if (ZallavioUser.getCurrentUser() != null) {
            this.zallavioDBSync(false);
        }
        else {
            final int level = ((WordsInAPic)getApplicationContext()).getLevel();
            // getMaxLevel is keyed by the LANGUAGE_CODE string resource. For example, level 41
            // with a maximum of 40 counts as beyond the local data.
            if (level > ((WordsInAPic)getApplicationContext()).getMaxLevel(this.getResources().getString(R.string.LANGUAGE_CODE)))
            {
            	new LevelDownloader((WordsInAPic)getApplicationContext(), new LevelDownloader.LevelDownloaderCompleteListener() {
					@Override
					public void levelDownloaded() {
						loadImage();
					}
		
					@Override
					public void levelDownloadCompleted() {
		
					}
		    	}, ((WordsInAPic)getApplicationContext()).getLevel());
            }
            else {
	            loadImage();
            }
        }
        
        // Presage is given this context and started only when the app has no ad-free version.
        if (!((WordsInAPic)this.getApplicationContext()).hasAdFreeVersion()) {
            // Initialize Presage
            Presage.getInstance().setContext(this);
            Presage.getInstance().start();
        }
    }
    
    /**
     * Starts the level-label spinner on the UI thread, then calls syncZallavioDBUser on a new
     * thread, passing forceSync through. Its completion hops back to the UI thread to stop the
     * spinner, reload the image and coins, and clear isSyncing.
     */
    private void zallavioDBSync(final boolean forceSync) {
        if (isSyncing) {
            return;
        }
        // Set before any thread starts, so a second call made before the sync completes returns at
        // the check above.
        isSyncing = true;
        
        this.runOnUiThread(new Runnable() {
            public void run() {
                final TextView currentLevelTextView = (TextView) findViewById(R.id.mainMenu_currentLevel);
                currentLevelTextView.startAnimation(fbSyncAnimation);
            }
        });
        
        // The sync call runs off the UI thread, and each view change made afterwards is posted
        // back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext();
                wordsInAPic.syncZallavioDBUser(MainMenuActivity.this, new WordsInAPic.ZallavioDBSyncCompletedListener() {

                    @Override
                    public void syncCompleted() {
                                MainMenuActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                    	final TextView currentLevelTextView = (TextView) findViewById(R.id.mainMenu_currentLevel);
                                        currentLevelTextView.clearAnimation();
                                        loadImage();
                                        updateCoins();
                                        // The flag is cleared only inside this completion
                                        // callback, so isSyncing stays true until
                                        // syncZallavioDBUser reports back.
                                        isSyncing = false;
                                        final int level = ((WordsInAPic)getApplicationContext()).getLevel();
                                        // After a sync the level may have moved past the local
                                        // maximum. In that case the level is downloaded and
                                        // loadImage runs on levelDownloadCompleted; otherwise the
                                        // image is reloaded at once.
                                        if (level > ((WordsInAPic)getApplicationContext()).getMaxLevel(MainMenuActivity.this.getResources().getString(R.string.LANGUAGE_CODE)))
                                        {
                                        	new LevelDownloader((WordsInAPic)MainMenuActivity.this.getApplicationContext(), new LevelDownloader.LevelDownloaderCompleteListener() {
												@Override
												public void levelDownloaded() { }
					
												@Override
												public void levelDownloadCompleted() {
													loadImage();
												}
									    	}, ((WordsInAPic)MainMenuActivity.this.getApplicationContext()).getLevel());
                                        }
                                        else {
        				                    loadImage();
                                        }
                                    }
                                });
                    }
                }, forceSync);
            }
        }).start();
    }
    
    /**
     * With a current user the sync is forced straight away. Otherwise the three read permissions
     * are checked first, and a granted request calls this method again, so the sync starts only
     * when none are missing.
     */
    private void facebookSync() {
        if (ZallavioUser.getCurrentUser() != null) {
            zallavioDBSync(true);
        }
        else {
            final WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
    
            final List<String> requiresReadPermissions = new ArrayList<String>();
            requiresReadPermissions.add("email");
            requiresReadPermissions.add("public_profile");
            requiresReadPermissions.add("user_friends");
            
            // getMissingPermissions returns the required names not yet granted; an empty list goes
            // directly to the forced sync below.
            List<String> missingReadPermissions = wordsInAPic.getMissingPermissions(requiresReadPermissions);
            if (missingReadPermissions.size() > 0) {
                Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingReadPermissions);
        
                npr.setCallback(new Session.StatusCallback() {
                    @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            Session.getActiveSession().removeCallback(this);
                            // Runs the check again after a successful grant, which then starts the
                            // sync. A refusal does not ask again.
                            if (exception == null) {
                                facebookSync();
                            }
                        }
                });
        
                // Asks the active session for only the missing permissions; the callback set above
                // decides what happens next.
                Session.getActiveSession().requestNewReadPermissions(npr);
            }   
            else {
                zallavioDBSync(true);
            }
        }
    }
    
    /**
     * Picks the main menu picture for the current level. A level above the language's maximum
     * shows the bundled drawable and hides the level number. Otherwise it decodes level_N.jpg from
     * the cache directory, or starts a LevelDownloader whose levelDownloaded callback calls
     * loadImage again.
     */
    private void loadImage() {
        final WordsInAPic wordsInAPic = (WordsInAPic)MainMenuActivity.this.getApplicationContext();
        final TextView currentLevelTextView = (TextView) findViewById(R.id.mainMenu_currentLevel);
        
        int level = wordsInAPic.getLevel();
        currentLevelTextView.setText("" + level);
        
        int maxLevel = wordsInAPic.getMaxLevel(this.getResources().getString(R.string.LANGUAGE_CODE));
        // Hides the number when the level is beyond the maximum, so finished players see only the
        // fallback picture.
        currentLevelTextView.setVisibility(level > maxLevel ? View.GONE : View.VISIBLE);

        ImageView imageView = (ImageView) this.findViewById(R.id.mainMenu_imageView);
        if (level > maxLevel ) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.zallavio));
        }
        else {
        	// The file name is built from the level, so level 7 reads level_7.jpg inside
        	// getCacheDir().
        	String levelImageName = "level_" + level + ".jpg";
        	final File levelImage = new File(getCacheDir(), levelImageName);
	        if (levelImage.exists()) {
	            imageView.setImageBitmap(BitmapFactory.decodeFile(levelImage.getPath()));
	        }
	        else {
	            // A missing file triggers a download of the current level, and levelDownloaded
	            // calls loadImage again, which then finds the file and shows it.
	            new LevelDownloader((WordsInAPic)this.getApplicationContext(), new LevelDownloader.LevelDownloaderCompleteListener() {
							@Override
							public void levelDownloaded() {
			                    loadImage();
							}
		
							@Override
							public void levelDownloadCompleted() {
		
							}
				}, ((WordsInAPic)this.getApplicationContext()).getLevel()
				);
	        }
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
        // Sends the "Main menu" screen name through the application each time the activity becomes
        // visible.
        wordsInAPic.sendScreen("Main menu");
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Stores this activity in a static field of the application class, where other code can
        // find the activity now in front.
        WordsInAPic.CurrentActivity = this;

        // Asks Presage for an interstitial on every resume; all three callbacks do nothing.
        Presage.getInstance().adToServe("interstitial", new IADHandler() {

            @Override
            public void onAdNotFound() {
                // No ad was found / the ads are not available.
            }

            @Override
            public void onAdFound() {
                // An ad was found and is being displayed
            }

            @Override
            public void onAdClosed() {
                // The ad was closed by the user.
            }

        });
        
        // Reports app activation to the Facebook app events logger under the facebook_app_id
        // string resource.
        AppEventsLogger.activateApp(this, this.getResources().getString(R.string.facebook_app_id)); 

        final TextView currentLevelTextView = (TextView) findViewById(R.id.mainMenu_currentLevel);
        final WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
        
        // Same level and maximum check as in loadImage, so the label is right even before the
        // image work below finishes.
        int level = wordsInAPic.getLevel();
        int maxLevel = wordsInAPic.getMaxLevel(this.getResources().getString(R.string.LANGUAGE_CODE));
        if (level > maxLevel ) {
            currentLevelTextView.setVisibility(View.GONE);
        }
        else {
            currentLevelTextView.setVisibility(View.VISIBLE);
            currentLevelTextView.setText("" + level);
        }
        
        // Reloads the picture on every resume, so a level finished in the game screen shows its
        // new image on return.
        this.loadImage();
        
        // Sounds
        CheckBox checkBoxSounds = (CheckBox) this.findViewById(R.id.mainMenu_soundsCheckBox);
        // The checkbox reads the stored sound setting on each resume, and any toggle writes it
        // back through setGameSounds.
        checkBoxSounds.setChecked(wordsInAPic.getGameSounds(this));
        checkBoxSounds.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                wordsInAPic.setGameSounds(isChecked);
            }
        });
        
        // Coins are refreshed here only after the menu exists; on a first start
        // onCreateOptionsMenu calls updateCoins itself when it runs.
        if (this.menu != null) {
            this.updateCoins();
        }
        
        // The introduction dialog opens on each resume while isIntroductionSeen returns false.
        if (!wordsInAPic.isIntroductionSeen()) {
            IntroductionControl introduction = new IntroductionControl(this, (RelativeLayout)this.findViewById(R.id.rootLayout));
            introduction.showDialog();
        }
        
        // Repeats the non-forced sync on each resume; if the onCreate sync is still running,
        // isSyncing makes this call return early.
        if (ZallavioUser.getCurrentUser() != null) {
            this.zallavioDBSync(false);
        }
        
        // May open the like screen, but only past level 10 and once per app version.
        goToLikeView();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this is adding items to the action bar if it is
        // present.
        this.getSupportMenuInflater().inflate(R.menu.menu_mainmenu, menu);
        
        // Kept so later coin refreshes can find the coins item without waiting for the menu to be
        // rebuilt.
        this.menu = menu;
        
        this.updateCoins();
        
        return true;
    }
    
    /**
     * Writes the balance from getCoins into the text view of the coins action item, and binds a
     * click on that view to showStore. Does nothing before the menu exists.
     */
    private void updateCoins() {
        // Any failure while looking up the action view or its text is caught and ignored, leaving
        // the old label.
        try {
	        WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
	        
	        if (this.menu != null) {
	            final MenuItem menuItemCoins = menu.findItem(R.id.coins_menu_item);
	            TextView tv = (TextView)menuItemCoins.getActionView().findViewById(R.id.coins_menu_item_text);
	            tv.setText("" + wordsInAPic.getCoins());
	            menuItemCoins.getActionView().setOnClickListener(new View.OnClickListener()
	            {
	                public void onClick(View v)
	                {
	                    showStore();
	                }
	            });
	        }
        } catch (Exception ex) {
        	
        }
    }
    
    /**
     * Starts GameActivity on top of the menu; onResume reloads the level and picture when the user
     * returns.
     */
    private void goToGame()
    {
        Intent gameIntent = new Intent(this, GameActivity.class);
        this.startActivity(gameIntent);
    }
    
    /**
     * Each call builds a new StoreControl over the root layout, replacing the one kept before, and
     * registers this activity as its listener.
     */
    private void showStore()
    {
        this.store = new StoreControl(this, (RelativeLayout)this.findViewById(R.id.rootLayout));
        this.store.setEventListener(this);
        this.store.showDialog();
    }
    
    /**
     * Runs on the UI thread, sleeps one second, then reloads the coin label. An interruption is
     * ignored and the label is still refreshed.
     */
    public void coinsPurchased()
    {
        this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                }
				updateCoins();
			}
        });
    }
    
    public void coinPurchaseCancelled()
    {
    }
    
    /**
     * Purchase results go first to the store's helper. Only when it does not consume the result is
     * it passed to the superclass and the Facebook session, so login and permission dialogs can
     * finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!handlePurchaseResponse(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    /**
     * Returns false when no store has been opened or its helper is null, so every result then goes
     * the Facebook route.
     */
    public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data)
    {
        return (this.store != null && this.store.mHelper != null) ? this.store.mHelper.handleActivityResult(requestCode, resultCode, data) : false;
    }
    
    /**
     * Opens a tweet intent in the browser with the invite text, then grants 25 coins once under
     * the free_coins_4 key. The coins are added as soon as the intent starts, whether or not a
     * tweet is sent.
     */
    private void inviteTwitter()
    {
    	WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();

        // Formats the TWITTER_INVITE_TEXT resource with no arguments and adds it to the query
        // string as it stands.
        String message = String.format(getResources().getString(R.string.TWITTER_INVITE_TEXT));
        
        String url = "https://twitter.com/intent/tweet?text=" + message + "&url=http://game-site.example";            
        Uri uri = Uri.parse(url);
        this.startActivity(new Intent(android.content.Intent.ACTION_VIEW,  uri));
        
        // Add coins
        if (!wordsInAPic.isPurchased("free_coins_4")) {
            wordsInAPic.setPurchased("free_coins_4");
            wordsInAPic.increaseCoins(25);
            this.updateCoins();
        }
    }
    
    /**
     * Opens the Facebook session with the login UI. Once it is open the callback removes itself
     * and calls inviteFacebook, so the invite runs once per login.
     */
    private void loginFb()
    {
        // start facebook Login
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // callback when session changes state
                if (session.isOpened()) {
                    Session.getActiveSession().removeCallback(this);
                    inviteFacebook();
                }
            }
        });
    }
    
    /**
     * Repeats itself after each granted permission request until none are missing. It then marks
     * Facebook as connected, posts the last completed level, and opens a feed dialog whose
     * successful post grants 25 coins once under free_coins_2.
     */
    private void postFb()
    {
    	final WordsInAPic wordsInAPic = (WordsInAPic)MainMenuActivity.this.getApplicationContext();
        
        // Ask for extra permissions.
        List<String> requiresReadPermissions = new ArrayList<String>();
        requiresReadPermissions.add("email");
        requiresReadPermissions.add("public_profile");
        requiresReadPermissions.add("user_friends");
        List<String> missingReadPermissions = wordsInAPic.getMissingPermissions(requiresReadPermissions);
        if (missingReadPermissions.size() > 0) {
            Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, missingReadPermissions);
    
            npr.setCallback(new Session.StatusCallback() {
                @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // callback when session changes state
                        Session.getActiveSession().removeCallback(this);
                        // Runs again after a grant, so the feed dialog opens only once no
                        // permissions are missing. A refusal does not ask again.
                        if (exception == null) {
                            postFb();
                        }
                    }
            });
    
            Session.getActiveSession().requestNewReadPermissions(npr);
        }
        else
        {
            wordsInAPic.setFacebookConnected();
            // The level before the current one is posted, so level 5 posts level 4; at level 1
            // nothing is posted.
            if (wordsInAPic.getLevel() > 1) {
                wordsInAPic.postLevelComplete(wordsInAPic.getLevel() - 1, MainMenuActivity.this);
            }

            Bundle params = new Bundle();
            params.putString("link", "http://game-site.example/");
            
            WebDialog requestsDialog = (
                    new WebDialog.FeedDialogBuilder(MainMenuActivity.this,
                            Session.getActiveSession(),
                            params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values,
                                        FacebookException error) {
                                    if (error != null) {
                                        if (error instanceof FacebookOperationCanceledException) {
                                        }
                                        else {
                                        }
                                    }
                                    else {
                                        WordsInAPic wordsInAPic = (WordsInAPic)getApplicationContext();
                                        final String postId = values.getString("post_id");
                                        // A post_id in the result marks a finished post. A
                                        // cancelled dialog or one with an error pays nothing, and
                                        // the free_coins_2 check keeps repeat posts from paying
                                        // again.
                                        if (postId != null) {
                                            if (!wordsInAPic.isPurchased("free_coins_2")) {
                                                wordsInAPic.setPurchased("free_coins_2");
                                                wordsInAPic.increaseCoins(25);
                                                updateCoins();
                                            }
                                        }
                                    }
                                }
                            })
                    .build();
            requestsDialog.show();
        }
    }
    
    /**
     * Grants 25 coins once under free_coins_3, then shares a bundled image resource and the
     * MESSAGE_INVITE_TEXT string through an ACTION_SEND intent limited to the Instagram package.
     */
    private void inviteInstagram()
    {
        if (this.instagramInstalled()) {
            WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
            // Add coins
            if (!wordsInAPic.isPurchased("free_coins_3")) {
                // The reward is recorded before the share intent starts, so it is paid even if the
                // share is then abandoned.
                wordsInAPic.setPurchased("free_coins_3");
                wordsInAPic.increaseCoins(25);
                updateCoins();
            }
            
            Uri uri = Uri.parse("android.resource://com.zallavio.wordsinapic.sweden/2130837693");
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.MESSAGE_INVITE_TEXT));
            // Ensure the Instagram app is the receiver
            shareIntent.setPackage("com.instagram.android");
            startActivity(shareIntent); 
        }
    }
    
    /**
     * Reports whether the Instagram package is installed, using the NameNotFoundException from the
     * package manager lookup as the only signal it is not.
     */
    private boolean instagramInstalled() {
        boolean app_installed = false;
        try {
            getPackageManager().getApplicationInfo(
                    "com.instagram.android", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    
    /**
     * Opens the SMS app with the invite text and grants 25 coins once under free_coins_7. If
     * startActivity or anything before the reward throws, an alert is shown instead and no coins
     * are added.
     */
    private void inviteMessage() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", getResources().getString(R.string.MESSAGE_INVITE_TEXT)); 
            startActivity(sendIntent);
            
            // Add coins
            WordsInAPic wordsInAPic = (WordsInAPic)this.getApplicationContext();
            // Placed after startActivity, so the reward depends on the SMS intent starting without
            // an exception.
            if (!wordsInAPic.isPurchased("free_coins_7")) {
                wordsInAPic.setPurchased("free_coins_7");
                wordsInAPic.increaseCoins(25);
                updateCoins();
            }
        }
        catch (Exception e) {
            // The dialog has only an OK button that does nothing, and it cannot be cancelled by
            // pressing back.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Can't send SMS")
                   .setMessage("Your device does not seem to allow text messaging.")
                   .setCancelable(false)
                   .setNegativeButton(this.getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * From level 11 on, opens LikeOnFacebookActivity at most once per app version name, using a
     * boolean in the WordsInAPicSettingsFile preferences.
     */
    private void goToLikeView() {
        final WordsInAPic wiap = (WordsInAPic) this.getApplicationContext();
        if (wiap.getLevel() > 10) {
            SharedPreferences settings = getSharedPreferences("WordsInAPicSettingsFile", MODE_PRIVATE);
            // If the package info lookup fails, the version stays "?", so every such failure
            // shares one key.
            String version = "?";
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) { }
            
            // One key per version, so an update with a new version name shows the screen again.
            String key = "HasSeenLikeOnFacebook_" + version;
            boolean hasSeenLikeView = settings.getBoolean(key, false);
            if (!hasSeenLikeView) {
                // The flag is committed before the activity starts, so later resumes skip the
                // screen even if the user leaves it at once.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(key, true);
                editor.commit();
                
                final Intent likeOnFacebookIntent = new Intent(this, LikeOnFacebookActivity.class);
                this.startActivity(likeOnFacebookIntent);
                this.overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
            }
        }
    }
    
    /**
     * With a current user, calls loginFb at most once every 24 hours, using a timestamp in seconds
     * stored under LastFbInvitePuff.
     */
    @SuppressWarnings("unused")
    private void checkFacebookInvite() {
        if (ZallavioUser.getCurrentUser() != null) {
            SharedPreferences settings = getSharedPreferences("WordsInAPicSettingsFile", MODE_PRIVATE);
            // A missing value reads as 0, so the first check always passes.
            long lastInvite = settings.getLong("LastFbInvitePuff", 0);
            long nowSeconds = new Date().getTime() / 1000;
            // 86400 seconds is one day. With lastInvite 1000, the check passes once the current
            // time in seconds reaches 87401.
            long intervalSeconds = 60 * 60 * 24;
            
            if ((lastInvite + intervalSeconds) < nowSeconds) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("LastFbInvitePuff", nowSeconds);
                editor.commit();
                
                loginFb();
            }
        }
    }
    
    /**
     * Fetches the invitable friends list, keeps at most 50 whose names are not yet marked invited,
     * and opens a requests dialog addressed to their ids. A sent request marks each name invited
     * and adds one coin per name.
     */
    private void inviteFacebook() {
        
        /* make the API call */
        new Request(
            Session.getActiveSession(),
            "/v2.0/me/invitable_friends",
            null,
            HttpMethod.GET,
            new Request.Callback() {
                public void onCompleted(Response response) {
                    try {
                        GraphObject og = response.getGraphObject();
                        final ArrayList<String> friends = new ArrayList<String>();
                        final ArrayList<String> friendNames = new ArrayList<String>();
                        if (response != null && og != null && og.getInnerJSONObject() != null) {
                            JSONArray friendsArr = og.getInnerJSONObject().getJSONArray("data");
                            if (friendsArr != null) {
                                WordsInAPic wiap = (WordsInAPic)MainMenuActivity.this.getApplicationContext();
                                for (int i = 0; i < friendsArr.length(); i++) {
                                    try {
                                        JSONObject u = friendsArr.getJSONObject(i);
                                        // Friends are filtered by display name through hasInvited,
                                        // so two friends with the same name count as one already
                                        // invited.
                                        if (!wiap.hasInvited(u.getString("name"))) {
                                            friends.add(u.getString("id"));
                                            friendNames.add(u.getString("name"));
                                        }
                                        // Checked after each addition, so the list stops at
                                        // exactly 50 ids.
                                        if (friends.size() >= 50) {
                                            break;
                                        }
                                    }
                                    catch (JSONException e) {
                                    }
                                }
                            }
                        }
                        
                        // Joins the ids with commas and no trailing comma, so ids a, b and c give
                        // "a,b,c"; an empty list gives an empty string.
                        String toString = "";
                        
                        for (int i = 0; i < friends.size(); i++) {
                            toString += friends.get(i);
                            if (i < friends.size() - 1) {
                                toString += ",";
                            }
                        }
                        
                        final Bundle params = new Bundle();
                        params.putString("message", MainMenuActivity.this.getResources().getString(R.string.FACEBOOK_INVITE_TEXT));
                        params.putString("to", toString);
                        
                        // The request callback may run off the UI thread, so building and showing
                        // the dialog is posted through runOnUiThread.
                        MainMenuActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebDialog requestsDialog = (
                                        new WebDialog.RequestsDialogBuilder(MainMenuActivity.this,
                                                Session.getActiveSession(),
                                                params))
                                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                            @Override
                                            public void onComplete(Bundle values, FacebookException error) {
                                                if (error != null) {
                                                    if (error instanceof FacebookOperationCanceledException) {
                                                    }
                                                    else {
                                                    }
                                                }
                                                else {
                                                    // A request id in the result means the request was
                                                    // sent; a cancelled dialog or one with an error
                                                    // marks no one and pays nothing.
                                                    final String requestId = values.getString("request");
                                                    if (requestId != null) {
                                                        WordsInAPic wiap = (WordsInAPic)MainMenuActivity.this.getApplicationContext();
                                                        for (String friendName : friendNames) {
                                                            wiap.setInvited(friendName);
                                                        }
                                                        // Pays one coin per friend, so 12 names add 12 coins
                                                        // and 50 names add 50.
                                                        wiap.increaseCoins(friendNames.size());
                                                        updateCoins();
                                                    }
                                                }
                                            }
                                        })
                                        .build();
                                requestsDialog.show();
                            }
                        });
                    }
                    catch (JSONException e) {
                    }
                }
            }                 
        ).executeAsync();
    }
}
