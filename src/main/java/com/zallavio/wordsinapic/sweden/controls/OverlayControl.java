/*
 * Gives the game's message overlays their common build, show and close steps. createOverlay makes
 * the dark, click-absorbing layer and, given a title, a centred column holding the title and the
 * text; addButton adds styled buttons to that column; showOverlay attaches the layer to root and
 * fades it in over 500 ms; removeOverlay fades it out and detaches it when the fade ends.
 * createOverlay must run first, since addButton uses the typeface it loads and showOverlay uses
 * the layer it builds.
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
import android.widget.TextView;

/**
 * What the game's message overlays share: a dark layer over the screen holding a centred column
 * of a title, a text and buttons, faded in when shown and out when closed.
 */
abstract class OverlayControl {
	
	protected Context context = null;
	protected RelativeLayout root = null;
	protected RelativeLayout overlay = null;
	protected Typeface typefaceHeader = null;
	/**
	 * Display density cut to an int and used to scale paddings: a density of 1.5 gives 1, so 20*dp
	 * is 20 px, and a density of 3.0 gives 60 px.
	 */
	protected int dp;
	private boolean closed;

	OverlayControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
		this.dp = (int) c.getResources().getDisplayMetrics().density;
	}

	/**
	 * Makes a new overlay; with a title it also makes the centred column, with the title and the
	 * text in it, and returns the column.
	 */
	protected LinearLayout createOverlay(String title, String text) {
		this.typefaceHeader = Typeface.createFromAsset(this.context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		this.overlay = new RelativeLayout(context);
		overlay.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Clickable so that touches on the dark area are consumed here instead of reaching the
		// views beneath it.
		this.overlay.setClickable(true);
		// The alpha byte 0xdd (221 of 255) leaves the black about 87% opaque.
		this.overlay.setBackgroundColor(0xdd000000);
		this.overlay.setPadding(20*dp, 20*dp, 20*dp, 20*dp);
		// Without a title only the bare layer is built, and the caller gets no column to add
		// buttons to.
		if (title == null) return null;

		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams columnLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		columnLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		column.setLayoutParams(columnLP);
		overlay.addView(column);

		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		textViewTitle.setText(title);
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f,Color.BLACK);
		column.addView(textViewTitle);

		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(text);
		textViewText.setTextColor(Color.WHITE);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setShadowLayer(1.0f, 1.0f, 1.0f,Color.BLACK);
		textViewText.setPadding(0, 10*dp, 0, 10*dp);
		column.addView(textViewText);
		return column;
	}

	protected void addButton(LinearLayout column, int text, int background, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setBackgroundDrawable(context.getResources().getDrawable(background));
		button.setTypeface(typefaceHeader);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setTextColor(Color.WHITE);
		button.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
		button.setText(context.getResources().getString(text));
		button.setOnClickListener(listener);
		column.addView(button);
		// The LayoutParams exist only after addView has given the button the column's defaults, so
		// the margin is set after adding.
		LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) button.getLayoutParams();
		buttonLP.topMargin = 10;
		button.setLayoutParams(buttonLP);
	}

	protected void showOverlay() {
		root.addView(overlay);

		// Animate
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
	}

	/**
	 * Returns false when the overlay is already closing.
	 */
	protected boolean removeOverlay(){
		// closed is only ever set and never cleared, so once a fade-out has started every later
		// call returns false without starting another.
		if (closed) return false;
		closed = true;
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
				// The layer leaves root only after the fade; until then it stays clickable and
				// keeps absorbing touches.
				root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
		return true;
	}
}
