/*
 * Shows a full-screen prompt without an action bar, with its title in a font loaded from the app's
 * assets. The yes button opens the game's Facebook page and the no button only closes the screen.
 * Either button finishes the activity, and each start logs a screen event through the application.
 */
package com.zallavio.wordsinapic.sweden.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

/**
 * Asks the player to like the game's Facebook page.
 */
public class LikeOnFacebookActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_on_facebook);
		getSupportActionBar().hide();

		((TextView) findViewById(R.id.likeOnFacebook_title)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf"));

		((Button) findViewById(R.id.likeOnFacebook_yesButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeOnFacebook();
				// Finishes right after starting the view intent, so returning from the page lands
				// on the previous screen rather than on this prompt.
				finish();
			}
		});

		((Button) findViewById(R.id.likeOnFacebook_noButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		((WordsInAPic)getApplicationContext()).sendScreen("Like On Facebook");
	}

	private void likeOnFacebook() {
		Intent fbIntent = null;
		try {
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"));
		} catch (Exception e) {
			fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/YourFacebookPage"));
		}
		startActivity(fbIntent);
	}
}
