/*
 * Runs the game screen of a picture word puzzle: it shows the current level's image, builds three
 * rows of drop targets from the level's three words, and builds a shuffled pool of letter buttons
 * that the player drags onto them. checkCorrect is the LetterTargetListener callback and grades
 * the board. It swaps words that were solved in the wrong row of equal length, locks solved words,
 * and, once all three are solved, starts the level-complete flow, which advances the level and
 * awards coins. Level data and images come from the application object and are downloaded when
 * missing. The board is saved as JSON on pause and restored once after the first build. Coin-paid
 * helps, Facebook and Instagram sharing, and a 20-second timer for ads, invites and server popups
 * make up the rest.
 */
package com.zallavio.wordsinapic.sweden.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic.ZallavioDBSyncCompletedListener;
import com.zallavio.wordsinapic.sweden.controls.CompleteControl;
import com.zallavio.wordsinapic.sweden.controls.CompleteControl.CompleteControlEventListener;
import com.zallavio.wordsinapic.sweden.controls.EnlargeImageControl;
import com.zallavio.wordsinapic.sweden.controls.InviteFacebookFriendsControl;
import com.zallavio.wordsinapic.sweden.controls.InviteFacebookFriendsControl.InviteFacebookFriendsControlEventListener;
import com.zallavio.wordsinapic.sweden.controls.LevelCompleteControl;
import com.zallavio.wordsinapic.sweden.controls.LevelCompleteControl.LevelCompleteControlEventListener;
import com.zallavio.wordsinapic.sweden.controls.PurchaseEarlyBirdImagesControl;
import com.zallavio.wordsinapic.sweden.controls.PurchaseEarlyBirdImagesControl.PurchaseEarlyBirdImagesControlEventListener;
import com.zallavio.wordsinapic.sweden.controls.RevealLetterControl;
import com.zallavio.wordsinapic.sweden.controls.RevealLetterControl.RevealLetterControlEventListener;
import com.zallavio.wordsinapic.sweden.controls.StoreControl;
import com.zallavio.wordsinapic.sweden.controls.StoreControl.StoreControlEventListener;
import com.zallavio.wordsinapic.sweden.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.sweden.dataaccess.JsonDownloadTask;
import com.zallavio.wordsinapic.sweden.dataaccess.LevelDownloader;
import com.zallavio.wordsinapic.sweden.dataaccess.LevelDownloader.LevelDownloaderCompleteListener;
import com.zallavio.wordsinapic.sweden.drag.DragController;
import com.zallavio.wordsinapic.sweden.drag.DragLayer;
import com.zallavio.wordsinapic.sweden.drag.LetterTarget;
import com.zallavio.wordsinapic.sweden.drag.LetterTarget.LetterTargetListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends SherlockActivity implements StoreControlEventListener, OnTouchListener, LetterTargetListener, RevealLetterControlEventListener, CompleteControlEventListener, LevelCompleteControlEventListener, 
															  AsyncTaskCompleteListener<String> {

	/**
	 * Drop targets of the first word, one per character in word order; saveLevelState,
	 * restoreLevelState, checkCorrect and flipLetters all index targets by position, so this order
	 * must match the word's characters.
	 */
	private ArrayList<LetterTarget> word1Letters;  
	private ArrayList<LetterTarget> word2Letters;
	private ArrayList<LetterTarget> word3Letters;

	/**
	 * Pool of draggable letter buttons for the current level, cleared and refilled by loadLetters
	 * rather than replaced; getLetter skips buttons that are not VISIBLE, and revealLetterInWord
	 * hides the button it places.
	 */
	private ArrayList<Button> letters; 
	/**
	 * Set by showLevelComplete and showGameComplete, cleared by loadLevel; while true,
	 * saveLevelState writes nothing.
	 */
	private boolean isComplete;
	/**
	 * loadLevel restores saved progress only while this is false, then sets it; onResume sets it
	 * back to false, and the reset menu item sets it to true before reloading so the saved board
	 * is not reapplied.
	 */
	private boolean isInitialized;
	/**
	 * While true, loadInterstitial returns at once without loading an ad or a dialog.
	 */
	private boolean interstitialShowing;
	private InterstitialAd interstitial;
	/**
	 * Timer thread from startAdTimer; it is interrupted in onPause and again before each restart
	 * in onResume, so a resume does not leave two timers ticking.
	 */
	private Thread adThread;
	
	private DragController mDragController;   // Object that sends out drag-drop events while a view is being moved.
	private DragLayer mDragLayer;        // The ViewGroup that supports drag-drop.
	
	private CompleteControl completeControl;
	private RevealLetterControl revealLetterControl;
	private EnlargeImageControl enlargeImageControl;
	private PurchaseEarlyBirdImagesControl earlyBirdControl;
	private LevelCompleteControl levelCompleteControl;
	
	private StoreControl store;
	
	/**
	 * Cleared by helpReveal and set by the first revealLetterInWord call after it, so one
	 * confirmed reveal help reveals and charges for at most one letter even if the callback
	 * arrives twice.
	 */
	private boolean hasRevealed;
	
	/**
	 * Shared by the level download in loadLevel and the image download in loadImage; each callback
	 * dismisses whichever dialog was stored here last.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Kept from onCreateOptionsMenu; updateCoins does nothing until this is set.
	 */
	private Menu menu;
	
	/**
	 * Builds the screen once, in this order: ads are set up only without the ad-free version, the
	 * drag controller is wired to the drag layer, help buttons and image taps are hooked up,
	 * sounds are prepared, the three target lists are created, and loadLevel fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);
	
        setContentView(R.layout.game);
        
        WordsInAPic appState = ((WordsInAPic)getApplicationContext());
        if (!appState.hasAdFreeVersion()) {
        	appState.InitAds(this);
        }
        
	    mDragController = new DragController(this);
	    mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
	    mDragLayer.setDragController(mDragController);
	    
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
	    	    
        Button helpOnFacebookButton = (Button) findViewById(R.id.game_facebookHelp);
        helpOnFacebookButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpOnFacebook();  
			}
		}); 
        
        Button helpOnInstagramButton = (Button) findViewById(R.id.game_instagramHelp);
        helpOnInstagramButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpOnInstagram();  				
			}
		}); 
        
        Button helpFlashButton = (Button) findViewById(R.id.game_flashHelp);
        helpFlashButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpFlash();  				
			}
		});  
        
        Button helpRevealButton = (Button) findViewById(R.id.game_revealHelp);
        helpRevealButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helpReveal();  				
			}
		});   

        // The Instagram help is hidden when the Instagram package is not installed, because
        // shareInstagram sends only to that package.
        if (!instagramInstalled()) helpOnInstagramButton.setVisibility(View.GONE);
        
        ((WordsInAPic)getApplicationContext()).setupSounds();
                
        word1Letters = new ArrayList<LetterTarget>();
        word2Letters = new ArrayList<LetterTarget>();
        word3Letters = new ArrayList<LetterTarget>();
        
        ImageView imageView = (ImageView)findViewById(R.id.game_imageView); 
        imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enlargeImage();  				
			}
		});  
        
        ImageView enlargeImage = (ImageView)findViewById(R.id.game_enlargeView); 
        enlargeImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enlargeImage();  				
			}
		});
        
        // Must come last: loadWords adds targets to the lists created above and registers them
        // with mDragController.
        loadLevel();   	    
	}
	
	/**
	 * Stops the ad timer and saves the board, but only when the current level is not above the
	 * highest stored level for this language; past that point no board has been built to save.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (adThread != null) adThread.interrupt();
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		int maxLevel = appState.getMaxLevel(getResources().getString(R.string.LANGUAGE_CODE));
		if (level <= maxLevel) saveLevelState();
	}
	
	/**
	 * Marks this as the current activity, logs app activation with the app's Facebook id, and
	 * replaces any running ad timer with a new one. Clearing isInitialized lets the next loadLevel
	 * reapply saved progress.
	 */
	@Override
	public void onResume() {
		super.onResume();
		WordsInAPic.CurrentActivity = this;
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		if (adThread != null) adThread.interrupt();
		startAdTimer();
		isInitialized = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		((WordsInAPic)getApplicationContext()).sendScreen("Game - Level " + level);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Only ACTION_DOWN is consumed, starting the drag at the moment of the press; other actions
	 * return false and fall through to the button's own touch handling.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Start dragging a letter as soon as it is pressed
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        	return startDrag(v);
        }
        return false;
    }
	
	/**
	 * Serializes the board as {level, word1_letters, word2_letters, word3_letters}. Each array
	 * holds one object per target, in target order, with the expected letter, the placed button's
	 * text and the locked flag. Example: for the word SOL with only S placed and locked, the array
	 * is [{letter:S, current_letter:S, is_locked:true}, {letter:O, is_locked:false}, {letter:L,
	 * is_locked:false}]. A JSONException discards the whole save.
	 */
	private void saveLevelState() {
		try{
			// showLevelComplete sets isComplete and advances the level in the same call, so
			// skipping the save here keeps a finished board from being stored under the next
			// level's number.
			if (!isComplete) {
				JSONObject levelState = new JSONObject();
				WordsInAPic appState = ((WordsInAPic)getApplicationContext());
				levelState.put("level", appState.getLevel());
				JSONArray word1Array = new JSONArray();
				for (LetterTarget l : word1Letters) {
					JSONObject currentLetter = new JSONObject();
					currentLetter.put("letter", l.letter + "");
					// With Android's JSONObject, putting null removes the key, so an empty target
					// has no current_letter entry; restoreLevelState's isNull check treats a
					// missing key as empty.
					if (l.currentLetter != null) currentLetter.put("current_letter", l.currentLetter.getText() + "");
					else currentLetter.put("current_letter", null);
					currentLetter.put("is_locked", l.isLocked());
					word1Array.put(currentLetter);
				}
				levelState.put("word1_letters", word1Array);
				JSONArray word2Array = new JSONArray();
				for (LetterTarget l : word2Letters) {
					JSONObject currentLetter = new JSONObject();
					currentLetter.put("letter", l.letter + "");
					if (l.currentLetter != null) currentLetter.put("current_letter", l.currentLetter.getText() + "");
					else currentLetter.put("current_letter", null);
					currentLetter.put("is_locked", l.isLocked());
					word2Array.put(currentLetter);
				}
				levelState.put("word2_letters", word2Array);
				JSONArray word3Array = new JSONArray();
				for (LetterTarget l : word3Letters) {
					JSONObject currentLetter = new JSONObject();
					currentLetter.put("letter", l.letter + "");
					if (l.currentLetter != null) currentLetter.put("current_letter", l.currentLetter.getText() + "");
					else currentLetter.put("current_letter", null);
					currentLetter.put("is_locked", l.isLocked());
					word3Array.put(currentLetter);
				}
				levelState.put("word3_letters", word3Array);
				appState.saveLevelState(levelState.toString());
			}
		}catch (JSONException ex) {
		
		}
	}
	
	/**
	 * Returns the first pool button whose text equals the letter and that is still VISIBLE, or
	 * null when none matches. With duplicates, for example two A buttons, the earlier free one in
	 * the shuffled order is chosen.
	 */
	private Button getLetter(String letter) {
		for (Button b : letters) {
			if (b.getText().toString().equals(letter) && b.getVisibility() == View.VISIBLE) return b;
		} 
		return null;
	}
	
	/**
	 * Reapplies saved progress to the board that was just built. It runs only for a stored level,
	 * and only when the saved JSON names this level. For each saved position that has a
	 * current_letter and still exists in the rebuilt word, it places the first free pool button
	 * with that text and relocks the target if it was locked. Positions beyond the word's length
	 * are skipped by the size check.
	 */
	private void restoreLevelState() {
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		int maxLevel = appState.getMaxLevel(getResources().getString(R.string.LANGUAGE_CODE));
		if (level <= maxLevel) { 
			String state = appState.getLevelState();
			if (state != null) {
				try {
					JSONObject levelState = new JSONObject(state);
					int readLevel = levelState.getInt("level");
					// A state saved for a different level, for example level 4 while level 5 is
					// loaded, is ignored; checkCorrect below still runs.
					if (level == readLevel) {
						// valid state
						JSONArray word1Array = levelState.getJSONArray("word1_letters");
						for (int i = 0; i < word1Array.length(); i++) {
							JSONObject currentLetter = word1Array.getJSONObject(i);
							if (!currentLetter.isNull("current_letter")) {
								if (i < word1Letters.size()) {
									LetterTarget letterTarget = word1Letters.get(i);
									Button b = getLetter(currentLetter.getString("current_letter"));
									letterTarget.setButton(b);
									if (currentLetter.getBoolean("is_locked")) letterTarget.lockLetter();
								}
							}
						}
						JSONArray word2Array = levelState.getJSONArray("word2_letters");
						for (int i = 0; i < word2Array.length(); i++) {
							JSONObject currentLetter = word2Array.getJSONObject(i);
							if (!currentLetter.isNull("current_letter")) {
								if (i < word2Letters.size()) {
									LetterTarget letterTarget = word2Letters.get(i);
									Button b = getLetter(currentLetter.getString("current_letter"));
									letterTarget.setButton(b);
									if (currentLetter.getBoolean("is_locked")) letterTarget.lockLetter();
								}
							}
						}
						JSONArray word3Array = levelState.getJSONArray("word3_letters");
						for (int i = 0; i < word3Array.length(); i++) {
							JSONObject currentLetter = word3Array.getJSONObject(i);
							if (!currentLetter.isNull("current_letter")) {
								if (i < word3Letters.size()) {
									LetterTarget letterTarget = word3Letters.get(i);
									Button b = getLetter(currentLetter.getString("current_letter"));
									letterTarget.setButton(b);
									if (currentLetter.getBoolean("is_locked")) letterTarget.lockLetter();
								}
							}
						}
					}
					// Grades the restored board at once, so restored words get the same swap, lock
					// and completion handling as after a drop.
					checkCorrect();
				}catch (JSONException ex) {
					
				}
			}
		}
	}
	
	/**
	 * Starts a move drag of the pressed view inside mDragLayer, passing the view itself as drag
	 * info. It always returns true, so onTouch consumes the press.
	 */
	public boolean startDrag(View v)
    {
        mDragController.startDrag (v, mDragLayer, v, DragController.DRAG_ACTION_MOVE);
        return true;
    }
	
	/**
	 * A NameNotFoundException from the package lookup means the app is absent; any successful
	 * lookup counts as installed.
	 */
	private boolean instagramInstalled() {
		boolean app_installed = false;
		try {
			getPackageManager().getApplicationInfo("com.instagram.android", 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * A new control is created on each tap and shown over the root layout.
	 */
	private void enlargeImage() {
		enlargeImageControl = new EnlargeImageControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
		enlargeImageControl.showDialog();
	}

	private void loadLevel() {
		loadLevel(false);
	}
	
	/**
	 * Either obtains missing level data or builds the board. When the level is above the highest
	 * stored level and downloaded is false, a LevelDownloader runs behind a progress dialog.
	 * Otherwise it sets the level label, clears the targets, loads the image, and then shows
	 * either the early-bird lock dialog or the words and letters.
	 */
	private void loadLevel(boolean downloaded) {	
		isComplete = false;

		earlyBirdControl = null;
		
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		((WordsInAPic)getApplicationContext()).sendScreen("Game - Level " + level);
		// Example: with 120 levels stored and level 121 current, a download starts. If the max is
		// still 120 afterwards, no further level exists and the game-complete path runs.
		if (!downloaded && level > appState.getMaxLevel(getResources().getString(R.string.LANGUAGE_CODE))) {
			progressDialog = ProgressDialog.show(GameActivity.this, "", "Loading...", false);
			new LevelDownloader((WordsInAPic)getApplicationContext(), new LevelDownloaderCompleteListener() {
				
				@Override
				public void levelDownloadCompleted() {
					if (progressDialog.isShowing()) progressDialog.dismiss();
					WordsInAPic appState = ((WordsInAPic)getApplicationContext());
					int maxLevelDownloaded = appState.getMaxLevel(getResources().getString(R.string.LANGUAGE_CODE));
					if (level > maxLevelDownloaded) {
						((WordsInAPic)getApplicationContext()).sendScreen("Game - Complete");
						// The one-second pause runs on a worker thread and the completion control
						// is then created back on the UI thread, where views must be touched.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try{
									Thread.sleep(1000);
								}catch (Exception e) {}
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										showGameComplete();
									}
								});
							}
						}).start();
					} else {
						// Passing true skips the max-level check, so the level that was just
						// stored is built directly instead of triggering another download.
						loadLevel(true);
						if (progressDialog.isShowing()) progressDialog.dismiss();
					}
				}
				
				@Override
				public void levelDownloaded() {
					
				}
			},level);
		} else {
			((WordsInAPic)getApplicationContext()).sendScreen("Game - Level " + level);
	
			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf");
		    TextView currentLevel = (TextView)findViewById(R.id.game_currentLevel);
		    currentLevel.setText(level + "");
		    currentLevel.setTypeface(typeface);
		    
		    
		    
		    // Targets from the previous level are dropped before loadWords refills these lists;
		    // otherwise checkCorrect and saveLevelState would see letters from both levels.
		    word1Letters.clear();
		    word2Letters.clear();
		    word3Letters.clear();
		    
		    loadImage();
		    
		    
		    JSONObject levelJson = appState.getDownloadedLevel(level);
	        // unlock_time and the install time are both in seconds, so Date's milliseconds are
	        // divided by 1000. Example: unlock_time 86400 and an install 3600 seconds ago leave
	        // 82800 seconds, which is passed to the early-bird control. optLong reads a missing
	        // unlock_time as 0.
	        long cooldownTime = levelJson.optLong("unlock_time");
		    // check if the level is still locked for the time since install
	        long installTime = appState.getInstallTime();
	        long now = (new Date()).getTime() / 1000;
	        long installedTime = now - installTime;
	        Log.e("Words in a Pic", "InstalledTime: " + installedTime);
	        if (installedTime < cooldownTime && !appState.hasPurchasedEarlyBird(level)) {
	        	earlyBirdControl = new PurchaseEarlyBirdImagesControl(this, (RelativeLayout)findViewById(R.id.rootLayout), cooldownTime - installedTime, level);
	        	earlyBirdControl.setEventListener(new PurchaseEarlyBirdImagesControlEventListener() {
					
					@Override
					public void earlyBirdPurchased() {
						loadLevel();
					}

					@Override
					public void earlyBirdCancelled() {
						finish();
					}
				});
	        	earlyBirdControl.showDialog();
	        } else {
	        
			    loadWords();
			    loadLetters();
			    
			    // Saved progress is applied only on the first build after onCreate or onResume;
			    // later builds, such as the next level or a reset, start from an empty board.
			    if (!isInitialized) {
				    isInitialized = true;
				    restoreLevelState();
			    }
	        }
		}
	}
	
	/**
	 * Creates one horizontal row per word from the level JSON, with one LetterTarget per
	 * uppercased character. If any of word1, word2 or word3 is missing, it returns before clearing
	 * the container; the lists stay empty from loadLevel, so checkCorrect ignores the board.
	 */
	private void loadWords() {	
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		
		JSONObject levelJson = appState.getDownloadedLevel(level);
	        
		String word1 = "";
		String word2 = "";
		String word3 = "";
	        
		try {
			word1 = levelJson.getString("word1");
			word2 = levelJson.getString("word2");
			word3 = levelJson.getString("word3");
		}catch (JSONException ex) {
			return;
		}
		
		RelativeLayout wordsContainer = (RelativeLayout)findViewById(R.id.game_wordsContainer);
	    wordsContainer.removeAllViews();
		      
		int rows = 0;
	        	
		for (int w = 0; w < 3; w++) {
				
			String word = "";
			ArrayList<LetterTarget> letterArray = null;
				
			switch (w) {
				case 0:
					letterArray = word1Letters;
					word = word1;
					break;
				case 1:
					letterArray = word2Letters;
					word = word2;
					break;
				case 2:
					letterArray = word3Letters;
					word = word3;
					break;
			}
			
			@SuppressWarnings("deprecation")
			LinearLayout currentWord = new LinearLayout(this);
			// Row ids are 2000, 2001 and 2002, assigned before rows is incremented; the BELOW rule
			// below relies on these numbers.
			currentWord.setId(rows+2000);
				
			currentWord.setOrientation(LinearLayout.HORIZONTAL);
			wordsContainer.addView(currentWord);
				
			rows++;
				
			RelativeLayout.LayoutParams currentWordLP = (RelativeLayout.LayoutParams)currentWord.getLayoutParams();
			// After rows++, (rows - 2) + 2000 is the previous row's id: the second row (rows 2) is
			// placed below 2000 and the third (rows 3) below 2001.
			if (rows > 0) currentWordLP.addRule(RelativeLayout.BELOW, (rows - 2) + 2000);
			currentWordLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			currentWordLP.setMargins(0, 0, 0, 8);
				
			currentWord.setLayoutParams(currentWordLP);
			
			// Characters are uppercased to match the uppercased pool in loadLetters; every
			// character of the word, whatever it is, becomes one target.
			for (char c : word.toUpperCase().toCharArray()) {
				LetterTarget letter = createWordLetter(c);
				letterArray.add(letter);
				currentWord.addView(letter);
					
				LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)letter.getLayoutParams();
				letterLP.rightMargin = 1;
				letter.setLayoutParams(letterLP);
			}
		}
	}
	
	/**
	 * Each target is registered with the drag controller as a drop target and reports to this
	 * activity through its listener; the letter it stores is the expected one that checkWord
	 * grades against.
	 */
	private LetterTarget createWordLetter(char letter) {
		LetterTarget myButton = new LetterTarget(this, mDragController, mDragLayer);
    	myButton.setLetter(letter);
    	myButton.setEventListener(this);
        mDragController.addDropTarget(myButton);
		return myButton;
	}

	/**
	 * Builds the pool from all three words joined and uppercased, so the pool holds exactly one
	 * button per target character. It shuffles the pool, sizes the container by row count, and
	 * lays the buttons out in rows of eight. The same JSONException early return as in loadWords
	 * leaves the old pool in place.
	 */
	private void loadLetters() {	
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		
		JSONObject levelJson = appState.getDownloadedLevel(level);
	        
		String word1 = "";
		String word2 = "";
		String word3 = "";
	        
		try {
			word1 = levelJson.getString("word1");
			word2 = levelJson.getString("word2");
			word3 = levelJson.getString("word3");
		}catch (JSONException ex) {
			return;
		}
		
		String allLetters = word1 + word2 + word3;
		allLetters = allLetters.toUpperCase();
		
		List<Character> ar=new ArrayList<Character>();
	    for(char c:allLetters.toCharArray()) ar.add(c);

	    StringBuilder sb=new StringBuilder(allLetters.length());
	    while(ar.size()!=0) {
	        // Each step takes a uniformly random index from the remaining characters and removes
	        // it, so every ordering is equally likely. Example: six letters need picks from lists
	        // of size 6, 5, 4, 3, 2 and 1.
	        int rndPicker=(int)(Math.random()*ar.size());
	        sb.append(ar.remove(rndPicker));
	    }
		allLetters = sb.toString();
	
		RelativeLayout lettersContainer = (RelativeLayout)findViewById(R.id.game_lettersContainer);
	    lettersContainer.removeAllViews();
	    
		// Button width is (screen width - 20) / 8, rounded by adding 0.5 before truncation, so
		// eight buttons fit a row; height is 1.12 times the width. Example: a 720 px screen gives
		// 700 / 8 + 0.5 = 88.0, so buttons are 88 px wide and 98 px tall.
		int pixels = (int) (((getResources().getDisplayMetrics().widthPixels - 20) / 8f) + 0.5f);
	
		
		LinearLayout.LayoutParams lettersContainerLP = (LinearLayout.LayoutParams)lettersContainer.getLayoutParams();
		// One row per eight letters, capped at four, plus 10 px. Example: 17 letters need three
		// rows, giving 88 * 1.12 * 3 + 10 = 305.68, truncated to 305.
		if (allLetters.length() > 24) lettersContainerLP.height = (int)(pixels * 1.12 * 4 + 10);
		else if (allLetters.length() > 16) lettersContainerLP.height = (int)(pixels * 1.12 * 3 + 10);
		else if (allLetters.length() > 8) lettersContainerLP.height = (int)(pixels * 1.12 * 2 + 10);
		else lettersContainerLP.height = (int)(pixels * 1.12 * 1 + 10);
		lettersContainer.setLayoutParams(lettersContainerLP);
		
	        int rowCount = 0;
	        int rows = 0;
	        int lastRowId = 1000;
	        LinearLayout currentRow = null;
	        // The list is reused across levels, so getLetter and revealLetterInWord always search
	        // only the current pool.
	        if (letters == null) letters = new ArrayList<Button>(); 
	        else letters.clear();
	        for (char c : allLetters.toCharArray()) {
	        	Button letter = createButton(c);
	        	letters.add(letter);
	        	// A new row starts with the first letter and after every eighth. Ids run 1001,
	        	// 1002 and so on, and each row is placed below the previous id; for example, row
	        	// 1002 sits below 1001.
	        	if (rowCount == 8 || currentRow == null) {
	        		rowCount = 0;
	        		currentRow = new LinearLayout(this);
	        		currentRow.setId(lastRowId + 1);

	        		currentRow.setOrientation(LinearLayout.HORIZONTAL);
	        		lettersContainer.addView(currentRow);
	        		
	        		rows++;
	        		lastRowId++;
	        		
	        		RelativeLayout.LayoutParams currentRowLP = (RelativeLayout.LayoutParams)currentRow.getLayoutParams();
	        		if (rows > 0) currentRowLP.addRule(RelativeLayout.BELOW, lastRowId - 1);
	        		currentRowLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        		
	            	currentRow.setLayoutParams(currentRowLP);
	        	}
	        	
	        	currentRow.addView(letter);
	        	
	        	LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams)letter.getLayoutParams();
	        	letterLP.rightMargin = 1;
	        	letter.setLayoutParams(letterLP);
	        	rowCount++;
	        } 
		}
	

	
	/**
	 * Pool buttons use this activity as their touch listener, so ACTION_DOWN starts a drag. Their
	 * size follows the same formula as loadLetters, so the container height computed there fits
	 * them.
	 */
	private Button createButton(char letter) {
		Button myButton = new Button(this);
    	myButton.setText(letter + "");
    	myButton.setOnTouchListener(this);
    	myButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.letter));
    	
    	float scale = getResources().getDisplayMetrics().density;	
    	int pixels = (int) (((getResources().getDisplayMetrics().widthPixels - 20) / 8f) + 0.5f);
    	Typeface typeFaceHeader = Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf");
    	myButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    	myButton.setTypeface(typeFaceHeader);
    	myButton.setTextColor(0xff0f0f0f);
    	myButton.setShadowLayer(1, 0, 0, Color.WHITE);
    	myButton.setLayoutParams(new LinearLayout.LayoutParams(pixels, (int)(pixels * 1.12)));
    	
    	return myButton;
	}
	
	/**
	 * Shows level_N.jpg from the cache directory when it exists. Otherwise it shows a progress
	 * dialog and starts a LevelDownloader, whose levelDownloaded callback calls loadImage again to
	 * display the file. The rest of loadLevel does not wait, so the board is built while the image
	 * downloads.
	 */
	private void loadImage() {

		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		int level = appState.getLevel();
		
		String resName = "level_" + level;
		getResources().getIdentifier(resName, "drawable", "com.zallavio.wordsinapic.sweden");
		
		ImageView imageView = (ImageView)findViewById(R.id.game_imageView);
		
		String filename = "level_" + level + ".jpg";
		File image = new File(this.getCacheDir(), filename);
		if (image.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
			imageView.setImageBitmap(bitmap);
		} else {
			// need to download level
			progressDialog = ProgressDialog.show(GameActivity.this, "", "H\u00e4mtar niv\u00e5 " + level + "...", false);
			new LevelDownloader((WordsInAPic)getApplicationContext(), new LevelDownloaderCompleteListener() {
				
				@Override
				public void levelDownloadCompleted() {
					
				}
				
				@Override
				public void levelDownloaded() {
					loadImage();
					progressDialog.dismiss();
				}
			},level);
		}
	}
	
	/**
	 * Reset sets isInitialized to true before reloading, so loadLevel rebuilds an empty board
	 * instead of reapplying the saved one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            finish();
	            break;
	        case R.id.reset_level_menu_item:
	        	isInitialized = true;
	        	loadLevel();
	        	break;
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	/**
	 * Keeps the menu so updateCoins can reach the coin counter's action view, then fills the
	 * counter at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.menu_game, menu);
		this.menu = menu;
	    updateCoins();
		return true;
	}
	
	/**
	 * Posts to the UI thread so network callbacks and worker threads, such as the sync threads,
	 * can call it. Each call rewrites the coin count and reattaches the click listener that opens
	 * the store.
	 */
	public void updateCoins() {
	    runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
            	if (menu != null) {
            		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
            		MenuItem menuItemCoins = menu.findItem(R.id.coins_menu_item);
            		TextView coinsText = (TextView)menuItemCoins.getActionView().findViewById(R.id.coins_menu_item_text);
            		coinsText.setText(appState.getCoins() + "");
            		menuItemCoins.getActionView().setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showStore();
						}
					});
            	}
            }
        });
	}
	
	/**
	 * The store is kept in a field so handlePurchaseResponse can route billing results to its
	 * helper.
	 */
	private void showStore() {
		store = new StoreControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
	    store.setEventListener(this);
	    store.showDialog();
	}
	
	/**
	 * Reached when no level beyond the current one can be downloaded. It marks the game complete
	 * and logs a Flurry event. When Facebook is connected or a current user exists, it syncs the
	 * user on a worker thread and refreshes coins when the sync ends. It then shows the completion
	 * control with this activity as its listener.
	 */
	private void showGameComplete() {
		isComplete = true;
	    
	    FlurryAgent.logEvent("Completed last level");
	    
	    final WordsInAPic appState = ((WordsInAPic)getApplicationContext());
	    new Thread(new Runnable() {
               public void run() {
                       if (appState.isFacebookConnected() || ZallavioUser.getCurrentUser() != null) {
                               appState.syncZallavioDBUser(GameActivity.this, new ZallavioDBSyncCompletedListener() {
                                       
                                       @Override
                                       public void syncCompleted() {
                                               updateCoins();
                                       }
                               });
                       }
               }
        }).start();
	    
    	completeControl = new CompleteControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
    	completeControl.setEventListener(this);
    	completeControl.showDialog();
	}
	
	/**
	 * Calls nextLevel before the dialog, so when the player continues, loadNextLevel builds the
	 * new level and bragFb refers to the finished one as level - 1. The reward is
	 * coinBoostFactor() * 3; for example, a factor of 2 gives 6 coins. A background user sync
	 * follows, as in showGameComplete.
	 */
	private void showLevelComplete() {
		isComplete = true;
	    
	    FlurryAgent.logEvent("Completed level");
	    
	    final WordsInAPic appState = ((WordsInAPic)getApplicationContext());
	    appState.nextLevel();
	    int level = appState.getLevel();
	    
	    levelCompleteControl = new LevelCompleteControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
	    levelCompleteControl.setEventListener(this);
	    levelCompleteControl.showDialog();
	    
	    appState.increaseCoins(appState.coinBoostFactor() * 3);
	       this.updateCoins();
	    
	    new Thread(new Runnable() {
               public void run() {
                       if (appState.isFacebookConnected() || ZallavioUser.getCurrentUser() != null) {
                               appState.syncZallavioDBUser(GameActivity.this, new ZallavioDBSyncCompletedListener() {
                                       
                                       @Override
                                       public void syncCompleted() {
                                               updateCoins();
                                       }
                               });
                       }
               }
        }).start();
	}
	
	/**
	 * Without an open session it opens one with the login UI. The callback removes itself once the
	 * session is open, so later state changes do not start a second post, and then calls
	 * ensurePermissions.
	 */
	private void helpOnFacebook() {
		// check if we need an intermediate login
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			 Session.openActiveSession(this, true, new Session.StatusCallback() {
		        
		      @Override
		      public void call(Session session, SessionState state, Exception exception) {
		    	  if (state.isOpened()) {
		    		  Session.getActiveSession().removeCallback(this);
		    		  ensurePermissions();
		    	  }
		      }
		  });
		} else {
			ensurePermissions();
		}
	}
	
	/**
	 * Asks for any missing read permissions and calls itself again from the result callback after a
	 * grant; a refusal posts nothing. Only with none missing does it post the help request to the feed.
	 */
	private void ensurePermissions() {
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		
		List<String> readPermissions = new ArrayList<String>();
		readPermissions.add("email");
		readPermissions.add("public_profile");
		readPermissions.add("user_friends");
		List<String> missingReadPermissions = appState.getMissingPermissions(readPermissions);
		if (missingReadPermissions.size() > 0) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, missingReadPermissions);
		    newPermissionsRequest.setCallback(new StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					 // Only a grant checks again; a user who declines is not asked again.
					 Session.getActiveSession().removeCallback(this);
		    		 if (exception == null) ensurePermissions();				
				}
			});
		     Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest);
		     return;
		} else {
			appState.setFacebookConnected();
			// getLevel() - 1 is the level before the current one, reported as complete whenever
			// the current level is above 1.
			if (appState.getLevel() > 1) appState.postLevelComplete(appState.getLevel() - 1, this);
			Bundle params = new Bundle();
			// The title and text strings are formatted with the current level, and the link and
			// picture carry the level number so the post shows this puzzle.
			params.putString("name", String.format(getResources().getString(R.string.FACEBOOK_HELP_TITLE), appState.getLevel()));
			params.putString("link", "http://share.example/help/?level=" + appState.getLevel()  + "&lang=" + getResources().getString(R.string.LANGUAGE_CODE));
			params.putString("picture", "http://share.example/levels/image.php?level=" + appState.getLevel());
			params.putString("caption", getResources().getString(R.string.APP_NAME));			
			params.putString("description", String.format(getResources().getString(R.string.FACEBOOK_HELP_TEXT), appState.getLevel()));
			
			WebDialog requestsDialog = (
				    new WebDialog.FeedDialogBuilder(this,
				        Session.getActiveSession(),
				        params))
				        .setOnCompleteListener(new OnCompleteListener() {
	
				            @Override
				            public void onComplete(Bundle values, FacebookException error) {
				                // A cancel or any other error simply closes the dialog; only a
				                // completed post shows the confirmation toast.
				                if (error != null) {
				                    if (error instanceof FacebookOperationCanceledException) {
				                    } else {
				                    }
				                } else {
				                	facebookPostDone();		
				                }   
				            }
	
				        })
				        .build();
			requestsDialog.show();
			// The user sync starts as soon as the dialog is shown, not after the post finishes.
			appState.syncZallavioDBUser(this,  new ZallavioDBSyncCompletedListener() {
				
				@Override
				public void syncCompleted() {
					updateCoins();
				}
			});
		}
	}

	/**
	 * Posts a full-width screenshot, cropped below the status bar, as a photo with the help
	 * message through the Graph API; the toast appears only when the response has no error.
	 */
	private void uploadScreenshot() {
		Bitmap bmp = takeScreenShot(this, false);
        Bundle postParams = new Bundle();
        postParams.putString("message", getResources().getString(R.string.GAME_FACEBOOK_HELP_ME));
        postParams.putParcelable("picture", bmp);
        Request.Callback callback= new Request.Callback() {
        	public void onCompleted(Response response) {
        		if (response.getError() == null) facebookPostDone();
        	}
        };        	

        Request request = new Request(Session.getActiveSession(), "/me/photos", postParams, 
        	HttpMethod.POST, callback);

        request.executeAsync();
	}
	
	private void facebookPostDone() {
		Toast.makeText(getBaseContext(), getResources().getString(R.string.GAME_FACEBOOK_HELP_ME_DONE_TITLE), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Takes a square screenshot and writes it as a quality-100 PNG to the public pictures
	 * directory, replacing any earlier screenshot.png, then shares it. Any exception while writing
	 * returns without sharing.
	 */
	private void helpOnInstagram() {
		Bitmap bmp = takeScreenShot(this, true);
		String path = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES) + "";
		File file = new File(path, "screenshot.png");

	    if (file != null) file.delete();
	    
	    file = new File(path, "screenshot.png");
	    FileOutputStream out;
	    try {
	        out = new FileOutputStream(file);
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
	        out.close();
	    }
	    catch (Exception e) { return; }
	    
	    this.shareInstagram(Uri.fromFile(file));
	}
	
	/**
	 * Restricts ACTION_SEND to the Instagram package, sending the screenshot as the image stream
	 * and the invite text as the caption.
	 */
	private void shareInstagram(Uri uri) {
	    final Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("image/*");
	    intent.putExtra(Intent.EXTRA_STREAM, uri);
	    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.MESSAGE_INVITE_TEXT));
	    intent.setPackage("com.instagram.android");
	    startActivity(intent);
	}

	/**
	 * Waits one second inside the UI runnable before refreshing the coin counter.
	 */
	@Override
	public void coinsPurchased() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				try{
					Thread.sleep(1000);
				}catch (InterruptedException ex) {}
				updateCoins();
			}
		});
	}

	@Override
	public void coinPurchaseCancelled() {
		
	}
	
	/**
	 * Billing helpers get the result first; only when neither handles it does the result go to
	 * super and to the Facebook session, which needs it for login and permission requests.
	 */
	@Override
	public  void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!handlePurchaseResponse(requestCode, resultCode, data))	{
			super.onActivityResult(requestCode, resultCode, data);
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/**
	 * The early-bird helper wins when both controls exist. loadLevel resets earlyBirdControl to
	 * null, so it is only set while the current level went through the lock dialog.
	 */
	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (earlyBirdControl != null && earlyBirdControl.mHelper != null) return earlyBirdControl.mHelper.handleActivityResult(requestCode, resultCode, data); 
		else if (store != null && store.mHelper != null) return store.mHelper.handleActivityResult(requestCode, resultCode, data); 
		else return false;
	}
	
	/**
	 * Copies the decor view's drawing cache and cuts off the status bar, whose height is the top
	 * of the visible frame. In square mode the rest of the screen is drawn centered in a
	 * height-by-height bitmap. Example: 720x1280 with a 50 px bar gives a 1280x1280 image; the
	 * source (0,50,720,1280) is drawn into (280,0,1000,1280), so 1230 source rows fill 1280.
	 * Otherwise the result is width by height minus the bar.
	 */
	private static Bitmap takeScreenShot(Activity activity, boolean square) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();

        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        Bitmap b = null;
        if (square) {
        	b = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
        	Canvas canvas = new Canvas(b);
            canvas.drawBitmap(b1, new Rect(0, statusBarHeight, width, height), new Rect((height - width) / 2, 0, (height - width) / 2 + width, height), new Paint());
        } else {
            b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
        }

        view.destroyDrawingCache();
        return b;
	}

	/**
	 * checkWord yields 0 when some target is empty, 1 when all are filled but wrong, and 2 when
	 * correct. Words may be solved in any row, so a filled wrong word is tested against another
	 * unsolved word of equal length; if its letters spell that word, flipLetters swaps the
	 * expected letters. Example: rows expecting CAT and DOG, with D, O, G in row 1, become rows
	 * expecting DOG and CAT. Solved words then play a sound and lock, and all three solved start
	 * completion.
	 */
	@Override
	public void checkCorrect() {
		// Empty lists mean no words are built yet, or loadWords returned early; checkWord would
		// report an empty word as complete.
		if (word1Letters.size() == 0 || word2Letters.size() == 0 || word3Letters.size() == 0) return;
		
		int word1Status = checkWord(1);
		boolean word1AllSet = (word1Status == 1 || word1Status == 2);
		boolean word1Complete = word1Status == 2;
		int word2Status = checkWord(2);
		boolean word2AllSet = (word2Status == 1 || word2Status == 2);
		boolean word2Complete = word2Status == 2;
		int word3Status = checkWord(3);	
		boolean word3AllSet = (word3Status == 1 || word3Status == 2);
		boolean word3Complete = word3Status == 2;
		
		// try to reverse incomplete words
		
		if (word1AllSet && !word1Complete) {
			if (!word2Complete && word1Letters.size() == word2Letters.size() && areLettersCorrect(word1Letters, word2Letters)) {
				flipLetters(word1Letters, word2Letters);
				word1Complete = true;
			}
			// !word1Complete stops a second swap once the swap with word 2 has already matched.
			if (!word3Complete && !word1Complete && word1Letters.size() == word3Letters.size() && areLettersCorrect(word1Letters, word3Letters)) {
				flipLetters(word1Letters, word3Letters);
				word1Complete = true;
			}
			// The incorrect sound plays only for a filled word that no swap could match.
			if (!word1Complete && ((WordsInAPic)getApplicationContext()).getGameSounds(this)) ((WordsInAPic)getApplicationContext()).playIncorrect();
		}
		
		if (word1Complete) {
			// A word whose targets are all locked already, for example after a restore or an
			// earlier check, is not announced or locked again.
			boolean shouldRun = false;
			for (LetterTarget lt : word1Letters) {
				if (!lt.isLocked()) shouldRun = true;
			}
			if (shouldRun) {
				correctAnimation(1);
				for (LetterTarget lt : word1Letters) {
					if (!lt.isLocked()) lt.lockLetter();
				}
			}
		}
		
		// Uses word1Complete as updated above, so word 1 is not offered for a swap once it has
		// been matched.
		if (word2AllSet && !word2Complete) {
			if (!word1Complete && word2Letters.size() == word1Letters.size() && areLettersCorrect(word2Letters, word1Letters)) {
				flipLetters(word2Letters, word1Letters);
				word2Complete = true;
			}
			if (!word3Complete && !word2Complete && word2Letters.size() == word3Letters.size() && areLettersCorrect(word2Letters, word3Letters)) {
				flipLetters(word2Letters, word3Letters);
				word2Complete = true;
			}
			if (!word2Complete && ((WordsInAPic)getApplicationContext()).getGameSounds(this)) ((WordsInAPic)getApplicationContext()).playIncorrect();
		}
		
		if (word2Complete) {
			boolean shouldRun = false;
			for (LetterTarget lt : word2Letters) {
				if (!lt.isLocked()) shouldRun = true;
			}
			if (shouldRun) {
				correctAnimation(2);
				for (LetterTarget lt : word2Letters) {
					if (!lt.isLocked()) lt.lockLetter();
				}
			}
		}
		
		if (word3AllSet && !word3Complete) {
			if (!word1Complete && word3Letters.size() == word1Letters.size() && areLettersCorrect(word3Letters, word1Letters)) {
				flipLetters(word3Letters, word1Letters);
				word3Complete = true;
			}
			if (!word2Complete && !word3Complete && word3Letters.size() == word2Letters.size() && areLettersCorrect(word3Letters, word2Letters)) {
				flipLetters(word3Letters, word2Letters);
				word3Complete = true;
			}
			if (!word3Complete && ((WordsInAPic)getApplicationContext()).getGameSounds(this)) ((WordsInAPic)getApplicationContext()).playIncorrect();
		}
		
		if (word3Complete) {
			boolean shouldRun = false;
			for (LetterTarget lt : word3Letters) {
				if (!lt.isLocked()) shouldRun = true;
			}
			if (shouldRun) {
				correctAnimation(3);
				for (LetterTarget lt : word3Letters) {
					if (!lt.isLocked()) lt.lockLetter();
				}
			}
		}
		
		if (word1Complete && word2Complete && word3Complete) {
			final int currentLevel = ((WordsInAPic)getApplicationContext()).getLevel();
			if (((WordsInAPic)getApplicationContext()).isFacebookConnected()) {
				((WordsInAPic)getApplicationContext()).postLevelComplete(currentLevel, this);
			}
			
			// The level-complete sound and dialog come one second after the last lock, on the UI
			// thread.
			new Thread(new Runnable() {
					
					@Override
					public void run() {
						try{
							Thread.sleep(1000);
						}catch (InterruptedException e) {}
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (((WordsInAPic)getApplicationContext()).getGameSounds(GameActivity.this)) ((WordsInAPic)getApplicationContext()).playComplete();
								showLevelComplete();
							}
						});
						try{
							Thread.sleep(2000);
						}catch (InterruptedException e) {}
					}
			}).start();
		}
	}
	
	/**
	 * Plays the correct sound when game sounds are enabled.
	 */
	private void correctAnimation(int word) {
		if (((WordsInAPic)getApplicationContext()).getGameSounds(this)) ((WordsInAPic)getApplicationContext()).playCorrect();	
	}
	
	/**
	 * Compares the letters placed in l1 with the expected letters of l2 at the same index. Callers
	 * pass lists of equal size where every target in l1 holds a button, because currentLetter is
	 * read without a null check.
	 */
	private boolean areLettersCorrect(ArrayList<LetterTarget> l1, ArrayList<LetterTarget> l2) {
  		boolean lettersCorrect = true;
		for (int j = 0; j < l1.size(); j++) {
			LetterTarget lt1 = l1.get(j);
			LetterTarget lt2 = l2.get(j);
			if (!lt1.currentLetter.getText().equals(lt2.letter + "")) lettersCorrect = false;
		}
		return lettersCorrect;
	}
	
	/**
	 * Swaps only the expected letters; placed buttons stay where they are. Example: rows expecting
	 * CAT and DOG now expect DOG and CAT, so the row holding D, O, G grades as correct.
	 */
	private void flipLetters(ArrayList<LetterTarget> l1, ArrayList<LetterTarget> l2) {
		for (int j = 0; j < l1.size(); j++) {
			LetterTarget lt1 = l1.get(j);
			LetterTarget lt2 = l2.get(j);
			
			char tmpChar = lt2.letter;
			lt2.letter = lt1.letter;
			lt1.letter = tmpChar;
		}
	}
	
	/**
	 * Returns 2 when every target isCorrect, 1 when every target isSet but at least one is wrong,
	 * and 0 otherwise; an empty list returns 2.
	 */
	public int checkWord(int word) {
		ArrayList<LetterTarget> wordLetters = null;
		switch (word) {
			case 1:
				wordLetters = word1Letters;
				break;
			case 2:
				wordLetters = word2Letters;
				break;
			case 3:
				wordLetters = word3Letters;
				break;
		}
		
		boolean wordComplete = true;
		boolean wordAllSet = true;
		
		for (LetterTarget target : wordLetters) {
			if (!target.isCorrect()) wordComplete = false;
			if (!target.isSet()) wordAllSet = false;
		}
		
		return (wordComplete ? 2 : (wordAllSet&& !wordComplete) ? 1 : 0);
	}
	
	/**
	 * Called on each timer tick. With shouldShowSplash it loads an ad. Otherwise, from level 2
	 * until the invite has been seen, it shows the friend-invite dialog, and after that it asks
	 * the server for popups.
	 */
	private void loadInterstitial() {
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		if (appState.shouldShowSplash()) {
			if (interstitialShowing) return;
			((WordsInAPic)getApplicationContext()).loadAd(this, false);
		} else {
			if (interstitialShowing) return;
			
			if (appState.getLevel() >= 2 && !appState.isFacebookInviteSeen()) {
				InviteFacebookFriendsControl inviteControl = new InviteFacebookFriendsControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
				inviteControl.setEventListener(new InviteFacebookFriendsControlEventListener() {
					
					@Override
					public void inviteCompleted() {
						updateCoins();
					}
				});
				inviteControl.showDialog();
			} else {
				getPopups();	
			}
		}
	}
	
	/**
	 * Each loop sleeps 20 seconds and then posts loadInterstitial to the UI thread. An interrupt
	 * during the sleep throws out of the loop into the catch, which ends the thread.
	 */
	private void startAdTimer() {
		adThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					while (true) {
						Thread.sleep(20000);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loadInterstitial();
							}
						});
					}
				}catch (InterruptedException e) {}
				
			}
		});
		adThread.start();
	}
	
	/**
	 * The download runs asynchronously; onTaskComplete receives the body together with the request
	 * URL and uses the URL to recognize it.
	 */
	private void getPopups() {
		JsonDownloadTask getPopupsTask = new JsonDownloadTask(this);
		getPopupsTask.execute("https://api.example/get-popups.php?multiple=1&device=android&language=" + getResources().getString(R.string.LANGUAGE_CODE));
	}
	
	/**
	 * Picks a random unlocked target in the chosen word. If it already holds the right letter, it
	 * is only revealed. Otherwise a pool button with the expected letter that does not sit on a
	 * locked target is taken off whatever target holds it. The target's previous button is
	 * returned to the pool, and the new button is placed, hidden and revealed. 45 coins are
	 * charged and the board is graded. A fully locked word returns without a charge.
	 */
	@Override
	public void revealLetterInWord(int word) {
		if (hasRevealed) return;
		hasRevealed = true;
		ArrayList<LetterTarget> wordLetters = null;
		switch (word) {
			case 1:
				wordLetters = word1Letters;
				break;
			case 2:
				wordLetters = word2Letters;
				break;
			case 3:
				wordLetters = word3Letters;
				break;
		}
		
		// get a random index
		Random rand = new Random();
		
		boolean letterFound = false;
		
		boolean allLocked = true;
		for (int i = 0; i < wordLetters.size(); i++) {
			if (!wordLetters.get(i).isLocked()) allLocked = false;
		}
		
		if (allLocked) return;
		
		LetterTarget letterTarget = null;
		// The retries end because the allLocked check above guarantees at least one unlocked
		// target.
		while (!letterFound) {
			int letterIndex = rand.nextInt(wordLetters.size());
			letterTarget = wordLetters.get(letterIndex);
			if (!letterTarget.isLocked()) {
				letterFound = true;
				break;
			}
		}
		
		if (!letterTarget.isCorrect()) { 
		
			Button letter = null;
			for (int i = 0; i < letters.size(); i++) {
				letter = letters.get(i);
				if (letter.getText().toString().equals(letterTarget.letter + "")) {
					// check to see if this letter is locked
					boolean letterLocked = false;
					for (LetterTarget lt : word1Letters) {
						if (lt.currentLetter == letter && lt.isLocked()) letterLocked = true;
					}
					for (LetterTarget lt : word2Letters) {
						if (lt.currentLetter == letter && lt.isLocked()) letterLocked = true;
					}
					for (LetterTarget lt : word3Letters) {
						if (lt.currentLetter == letter && lt.isLocked()) letterLocked = true;
					}
					if (!letterLocked) break;
				}
			}
			
			// Returns without a charge when no pool button carries the expected letter.
			if (letter == null || !letter.getText().toString().equals(letterTarget.letter + "")) return;
			
			// In each word, only the first target holding the chosen button is cleared, freeing it
			// for letterTarget.
			for (LetterTarget lt : word1Letters) {
				if (lt.currentLetter == letter) { lt.setButton(null); break; }
			}
			for (LetterTarget lt : word2Letters) {
				if (lt.currentLetter == letter) { lt.setButton(null); break; }
			}
			for (LetterTarget lt : word3Letters) {
				if (lt.currentLetter == letter) { lt.setButton(null); break; }
			}
			
			if (letterTarget.currentLetter != null) { 
				letterTarget.currentLetter.setVisibility(View.VISIBLE);
				letterTarget.currentLetter = null;
			}
			letterTarget.currentLetter = letter;
			
			letter.setVisibility(View.GONE);
			
			letterTarget.reveal();
			
			
		} else letterTarget.reveal();
		((WordsInAPic)getApplicationContext()).increaseCoins(-45);
		this.updateCoins();
		
		checkCorrect();
	}
	
	/**
	 * The help runs only after the player confirms; No just closes the dialog.
	 */
	private void helpFlash() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.GAME_HELP_BOLB_TITLE)
			   .setMessage(R.string.GAME_HELP_BOLB_TEXT)
		       .setCancelable(false)
		       .setPositiveButton(getResources().getText(R.string.COMMON_YES), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   doHelpFlash();
		           }
		       })
		       .setNegativeButton(getResources().getText(R.string.COMMON_NO), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		      
		           }
		       })
		       ;
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * With at least 90 coins it charges 90 up front, then flashes one random target per word four
	 * times from a worker thread: at 1 s, 2.5 s, 4 s and 5.5 s. With fewer coins it shows a notice
	 * whose OK opens the store.
	 */
	private void doHelpFlash() {
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		if (appState.getCoins() >= 90) {
			appState.increaseCoins(-90);
			updateCoins();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								flashLetters();
							}
						});
						Thread.sleep(1500);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								flashLetters();
							}
						});
						Thread.sleep(1500);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								flashLetters();
							}
						});
						Thread.sleep(1500);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								flashLetters();
							}
						});
					}catch (InterruptedException ex) {
						
					}
				}
			}).start();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.GAME_NOT_ENOUGH_COINS_TITLE)
				   .setMessage(R.string.GAME_NOT_ENOUGH_COINS_TEXT)
			       .setCancelable(false)
			       .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   showStore();
			           }
			       })
			       ;
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * One random target in each of the three words flashes; nextInt needs non-empty lists, so a
	 * board must be built.
	 */
	private void flashLetters() {
		// get a random index
		Random rand = new Random();
		int word1Index = rand.nextInt(word1Letters.size());
		int word2Index = rand.nextInt(word2Letters.size());
		int word3Index = rand.nextInt(word3Letters.size());
		
		LetterTarget letterTarget1 = word1Letters.get(word1Index);
		LetterTarget letterTarget2 = word2Letters.get(word2Index);
		LetterTarget letterTarget3 = word3Letters.get(word3Index);
		
		letterTarget1.flash();
		letterTarget2.flash();
		letterTarget3.flash();
	}
	
	/**
	 * hasRevealed is cleared before asking, so the next revealLetterInWord call is allowed to
	 * reveal once.
	 */
	private void helpReveal() {
		hasRevealed = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.GAME_HELP_REVEAL_TITLE)
			   .setMessage(R.string.GAME_HELP_REVEAL_TEXT)
		       .setCancelable(false)
		       .setPositiveButton(getResources().getText(R.string.COMMON_YES), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   doHelpReveal();
		           }
		       })
		       .setNegativeButton(getResources().getText(R.string.COMMON_NO), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		      
		           }
		       })
		       ;
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * With at least 45 coins it opens the word-choice control, with this activity as its listener
	 * for revealLetterInWord and revealLetterCanceled; otherwise it shows the same
	 * not-enough-coins notice as doHelpFlash.
	 */
	private void doHelpReveal() {
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		if (appState.getCoins() >= 45) {
			revealLetterControl = new RevealLetterControl(this, (RelativeLayout)findViewById(R.id.rootLayout));
			revealLetterControl.setEventListener(this);
			revealLetterControl.showDialog();
		} 
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.GAME_NOT_ENOUGH_COINS_TITLE)
				   .setMessage(R.string.GAME_NOT_ENOUGH_COINS_TEXT)
			       .setCancelable(false)
			       .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   showStore();
			           }
			       })
			       ;
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	public void revealLetterCanceled() {
	}

	/**
	 * Requests an ad unless the ad-free version is owned, then builds the level that
	 * showLevelComplete has already advanced to.
	 */
	@Override
	public void loadNextLevel() {
		if (!((WordsInAPic)getApplicationContext()).hasAdFreeVersion()) ((WordsInAPic)getApplicationContext()).loadAd(this, false);
		loadLevel();
	}

	/**
	 * Opens the app's store listing with ACTION_VIEW.
	 */
	@Override
	public void rateWordsInAPic() {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=com.zallavio.wordsinapic.sweden"));
		startActivity(goToMarket);
	}

	/**
	 * When the Facebook app package is found, the page opens through the app's URI; any exception,
	 * including a missing package, falls back to the web page.
	 */
	@Override
	public void likeOnFacebook() {
		Intent fbIntent = null;
		try {   
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"));
		} catch (Exception e) {
			fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/YourFacebookPage"));
		}
		startActivity(fbIntent);
	}

	@Override
	public void checkoutFriends() {

		Intent friendsIntent = new Intent(this, FacebookFriendsStatusActivity.class);
		startActivity(friendsIntent);
		
	}

	/**
	 * Resets bragCoinsReceived so this brag can pay its reward once, then opens a session if
	 * needed before bragFb. Unlike helpOnFacebook, the callback checks session.isOpened().
	 */
	@Override
	public void bragLevelComplete() {
		bragCoinsReceived = false;
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			 Session.openActiveSession(this, true, new Session.StatusCallback() {
		        
		      @Override
		      public void call(Session session, SessionState state, Exception exception) {
		    	  if (session.isOpened()) {
		    		  Session.getActiveSession().removeCallback(this);
		    		  bragFb();
		    	  }
		      }
		  });
		} else {
			bragFb();
		}
	}
	
	/**
	 * Ensures the 5-coin brag reward is paid at most once per bragLevelComplete, even if the
	 * dialog completes more than once.
	 */
	private boolean bragCoinsReceived;
	/**
	 * Follows the same permission loop as ensurePermissions, but a refused request goes straight
	 * to the next level. With all permissions granted it posts level - 1, the level just finished,
	 * because showLevelComplete already advanced, and it pays 5 coins only when the dialog returns
	 * a post_id.
	 */
	private void bragFb() { 
		WordsInAPic appState = ((WordsInAPic)getApplicationContext());
		
		List<String> readPermissions = new ArrayList<String>();
		readPermissions.add("email");
		readPermissions.add("public_profile");
		readPermissions.add("user_friends");
		List<String> missingReadPermissions = appState.getMissingPermissions(readPermissions);
		if (missingReadPermissions.size() > 0) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, missingReadPermissions);
		    newPermissionsRequest.setCallback(new StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					 Session.getActiveSession().removeCallback(this);
					 // A refusal is not asked again: it moves on as a cancelled brag does.
		    		 if (exception == null) bragFb();
		    		 else loadNextLevel();
				}
			});
		     Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest);
		     return;
		} else {
			appState.setFacebookConnected();
			if (appState.getLevel() > 1) appState.postLevelComplete(appState.getLevel() - 1, this);
			Bundle params = new Bundle();
			
			params.putString("name", getResources().getString(R.string.APP_NAME));
			// level - 1 is the finished level, since nextLevel ran before the completion dialog
			// offered the brag.
			params.putString("picture", "http://share.example/levels/image.php?level=" + (appState.getLevel()-1));
			params.putString("link", "http://home.example/");
			params.putString("description", String.format(getResources().getString(R.string.FACEBOOK_BRAG_TEXT), appState.getLevel() - 1));
			
			WebDialog requestsDialog = (
				    new WebDialog.FeedDialogBuilder(this,
				        Session.getActiveSession(),
				        params))
				        .setOnCompleteListener(new OnCompleteListener() {
	
				            @Override
				            public void onComplete(Bundle values,
				                FacebookException error) {
				                if (error != null) {
				                    if (error instanceof FacebookOperationCanceledException) {
				                    } else {
				                    }
				                } else {
				                	final String postId = values.getString("post_id");
				                	if (postId != null && !bragCoinsReceived) {
				                		bragCoinsReceived = true;
				                		((WordsInAPic)getApplicationContext()).increaseCoins(5);
				                		updateCoins();
				                	}		                		
				                }
				                // Runs after success, cancel or error alike, so every brag ends
				                // with the next level being built.
				                loadNextLevel();
				            }

				        })
				        .build();
			requestsDialog.show();
		}

	}

	/**
	 * Handles the popups response. NONE or an empty body shows nothing. Otherwise it walks the
	 * JSON array and shows the first popup whose level range fits and whose id_key pair has not
	 * been seen, marks it seen and returns, so each response shows at most one popup. Any
	 * exception ends the method without showing anything.
	 */
	@Override
	public void onTaskComplete(String result, String url) {
    	if (url.contains("get-popups.php")) {
    		if (result.equals("NONE") || result.equals("")) return;
    		else {
    			try{
    				final WordsInAPic appState = ((WordsInAPic)getApplicationContext());
    				JSONArray popups = new JSONArray(result);
    				for (int i = 0; i < popups.length(); i++) {
    					JSONObject popup = popups.getJSONObject(i);
    					int minLevel = popup.getInt("min_level");
    					// optInt reads a missing max_level as 0, which means no upper limit; for
    					// example, min_level 3 with no maximum matches from level 3 on.
    					int maxLevel = popup.optInt("max_level");
    					if (appState.getLevel() >= minLevel) {
    						if (maxLevel == 0 || appState.getLevel() <= maxLevel) {
    							if (appState.isPopupSeen(popup.getLong("id") + "_" + popup.getString("key"))) continue;
    							final int coins = popup.getInt("coins");
    							final String target = popup.getString("target");
    							
    							AlertDialog.Builder builder = new AlertDialog.Builder(this);
    							builder.setMessage(popup.getString("text"))
    							       .setTitle(popup.getString("title"))
    									.setCancelable(false)
    									.setPositiveButton(popup.getString("yes_button_text"), new DialogInterface.OnClickListener() {
    										// Yes adds the popup's coins, opens its target with
    										// ACTION_VIEW, and refreshes the counter two seconds
    										// later from a worker thread through the UI thread.
    										public void onClick(DialogInterface dialog, int id) {
    											// increase coins	 
    											appState.increaseCoins(coins);
    											Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
    											startActivity(goToMarket); 
    											
    											new Thread(new Runnable() {
    								    			@Override
    								    			public void run() {
    								    				try{
    								    					Thread.sleep(2000);
    								    				}catch(InterruptedException ex) {}
    								    				
    								    				runOnUiThread(new Runnable(){

    								    	                @Override
    								    	               
    								    	                public void run() {
    								    	                	updateCoins();
    								    	                }

    								    		           });
    								    			}
    								    		}).start();
    										}
    									})
    									.setNegativeButton(popup.getString("no_button_text"), new DialogInterface.OnClickListener() {
    										public void onClick(DialogInterface dialog, int id) {		      
    										}
    									})
    									;
    										AlertDialog alert = builder.create();
    										alert.show();
    										// The popup is marked seen as soon as it is shown, so
    										// answering No also keeps it from appearing again.
    										appState.setPopupSeen(popup.getLong("id") + "_" + popup.getString("key"));
    										return;    
    							
    						}
    					}
    				}
    			} catch (Exception ex) {
    			}
    		}
    	} 
    
	}
}
