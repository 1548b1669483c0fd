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

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

/**
 * How to play. Showing it marks the introduction as seen, so it comes only once.
 */
public class IntroductionControl {
	
	private Context context = null;
	private RelativeLayout root = null;
	private RelativeLayout overlay = null;

	public IntroductionControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	public void showDialog() {
		final Typeface typefaceHeader = Typeface.createFromAsset(this.context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		((WordsInAPic)context.getApplicationContext()).setIntroductionSeen();

		// Overlay
		this.overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(overlayLP);
		this.overlay.setClickable(true);
		this.overlay.setBackgroundColor(0xdd000000);
		int dp = (int) this.context.getResources().getDisplayMetrics().density;
		this.overlay.setPadding(20*dp, 20*dp, 20*dp, 20*dp);

		LinearLayout introductionView = new LinearLayout(context);
		introductionView.setOrientation(LinearLayout.VERTICAL);
		introductionView.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams introductionViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		introductionViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		introductionView.setLayoutParams(introductionViewLP);

		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
		textViewTitle.setText(context.getResources().getString(R.string.INTRODUCTION_TITLE));
		textViewTitle.setTextColor(0xffffffff);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f,0xff000000);
		introductionView.addView(textViewTitle);

		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(context.getResources().getString(R.string.INTRODUCTION_TEXT));
		textViewText.setTextColor(0xffffffff);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setShadowLayer(1.0f, 1.0f, 1.0f,0xff000000);
		textViewText.setPadding(0, 10*dp, 0, 20*dp);
		introductionView.addView(textViewText);

		Button okButton = new Button(context);
		okButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_medium));
		okButton.setTypeface(typefaceHeader);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		okButton.setTextColor(Color.WHITE);
		okButton.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
		okButton.setText(context.getResources().getString(R.string.COMMON_OK));
		okButton.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   removeOverlay();
			   }
		});
		introductionView.addView(okButton);

		overlay.addView(introductionView);
		root.addView(overlay);

		// Animate
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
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
				IntroductionControl.this.root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
	}
}
