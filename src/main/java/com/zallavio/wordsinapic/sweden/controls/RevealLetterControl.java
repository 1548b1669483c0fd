/*
 * Shows a full-screen overlay where the player picks one of three words in which a letter should
 * be revealed. showDialog builds a title, an explanation and a scrolling column of three buttons,
 * adds them to root and fades in. Each button calls selectWord with its word number, which informs
 * the listener and fades the overlay out. closeButtonClicked reports revealLetterCanceled and
 * removes the overlay the same way.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.util.ArrayList;

public class RevealLetterControl {
	
	private Context context = null;
	private RelativeLayout root = null;
	private RelativeLayout overlay = null;
	/**
	 * May stay null; every call to it is guarded.
	 */
	private RevealLetterControlEventListener eventListener = null;
	/**
	 * Vertical column inside the scroll view that holds the word buttons.
	 */
	private LinearLayout scrollViewContainer = null;
	ArrayList<String> skuList = new ArrayList<String>();
	
	/**
	 * revealLetterInWord receives 1, 2 or 3, matching the button pressed.
	 */
	public interface RevealLetterControlEventListener{
		void revealLetterInWord(int wordId);
		void revealLetterCanceled();
	}
	
	public void setEventListener(RevealLetterControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	/**
	 * root is the layout the overlay is added to and later removed from.
	 */
	public RevealLetterControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	/**
	 * overlay is null until this runs, so the selection and cancel paths depend on it.
	 */
	public void showDialog() {
		final Typeface typefaceHeader = Typeface.createFromAsset(this.context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		WordsInAPic applicationContext = (WordsInAPic)context.getApplicationContext();

		// Overlay
		this.overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(overlayLP);
		// Being clickable lets the overlay swallow touches meant for the game views beneath.
		this.overlay.setClickable(true);
		this.overlay.setBackgroundColor(0xdd000000);
		// scaledDensity is truncated to an int, so 1.5 gives 1 and 2.75 gives 2; all the paddings
		// below are multiples of it.
		int dp = (int) this.context.getResources().getDisplayMetrics().scaledDensity;
		this.overlay.setPadding(10*dp, 50*dp, 10*dp, 50*dp);

		// Purchase View
		RelativeLayout purchaseView = new RelativeLayout(context);
		purchaseView.setPadding(10*dp, 10*dp, 10*dp, 10*dp);
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);
		
		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		// The ids anchor the BELOW rules: the text sits under 1001 and the scroll view under 1002.
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f,Color.BLACK);
		purchaseView.addView(textViewTitle);
		// Default RelativeLayout params exist only once the view is added, which is why addView
		// comes first.
		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);
 
		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD_TEXT));
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setId(1002);
		textViewText.setShadowLayer(1.0f, 1.0f, 1.0f,Color.BLACK);
		purchaseView.addView(textViewText);
		RelativeLayout.LayoutParams textViewTextLP = (RelativeLayout.LayoutParams) textViewText.getLayoutParams();
		textViewTextLP.addRule(RelativeLayout.BELOW, 1001);
		textViewTextLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewText.setLayoutParams(textViewTextLP);

		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(5, 10, 5, 5);
		scrollView.setId(1003);
		RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Fills the space under the explanation, so the buttons scroll if they don't fit.
		scrollViewLP.addRule(RelativeLayout.BELOW, 1002);
		scrollView.setLayoutParams(scrollViewLP);
		purchaseView.addView(scrollView);
		
		scrollViewContainer = new LinearLayout(context);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams scrollViewContainerLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollViewContainer.setLayoutParams(scrollViewContainerLP);
		scrollView.addView(scrollViewContainer);
		
		Button word1Button = new Button(context);
		word1Button .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		word1Button .setTypeface(typefaceHeader);
		word1Button .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		word1Button .setTextColor(Color.WHITE);
		word1Button .setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		word1Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD1));
		word1Button.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   selectWord(1);
			   }
		});
		scrollViewContainer.addView(word1Button);
		LinearLayout.LayoutParams word1ButtonLP = (LinearLayout.LayoutParams) word1Button .getLayoutParams();
		// Only the first button gets a top margin, which separates the list from the text above.
		word1ButtonLP.topMargin = 20;
		word1ButtonLP.bottomMargin = 10;
		word1Button.setLayoutParams(word1ButtonLP);
		
		Button word2Button = new Button(context);
		word2Button .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		word2Button .setTypeface(typefaceHeader);
		word2Button .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		word2Button .setTextColor(Color.WHITE);
		word2Button .setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		word2Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD2));
		word2Button.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   selectWord(2);
			   }
		});
		scrollViewContainer.addView(word2Button);
		LinearLayout.LayoutParams word2ButtonLP = (LinearLayout.LayoutParams) word2Button .getLayoutParams();
		word2ButtonLP.bottomMargin = 10;
		word2Button.setLayoutParams(word2ButtonLP);
		
		Button word3Button = new Button(context);
		word3Button .setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		word3Button .setTypeface(typefaceHeader);
		word3Button .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		word3Button .setTextColor(Color.WHITE);
		word3Button .setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		word3Button.setText(context.getResources().getString(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3));
		word3Button.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   selectWord(3);
			   }
		});
		scrollViewContainer.addView(word3Button);
		LinearLayout.LayoutParams word3ButtonLP = (LinearLayout.LayoutParams) word3Button .getLayoutParams();
		word3ButtonLP.bottomMargin = 10;
		word3Button.setLayoutParams(word3ButtonLP);
		
		overlay.addView(purchaseView);
		root.addView(overlay);

		// Animate
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		// Keeps the overlay fully opaque after the fade-in.
		anim.setFillAfter(true);
		overlay.startAnimation(anim);

	}

	/**
	 * The listener is informed before the fade-out begins, so it acts while the overlay is still
	 * on screen.
	 */
	private void selectWord(int word){
		if (eventListener!=null){
			eventListener.revealLetterInWord(word);
		}
		removeOverlay();
	}
	
	/**
	 * Removal waits for the end of the 500 ms fade so the animation is seen.
	 */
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
				RevealLetterControl.this.root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
	}
	
	/**
	 * The cancel path notifies revealLetterCanceled, then fades the overlay out like a selection.
	 */
	private void closeButtonClicked(){
		if (eventListener!=null){
			eventListener.revealLetterCanceled();
		}
		removeOverlay();
	}
}
