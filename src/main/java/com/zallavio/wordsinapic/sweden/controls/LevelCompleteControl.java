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
 * Shown after a level is solved, when the app has already moved on to the next level. Both
 * buttons close it; a second tap while it fades out does nothing.
 */
public class LevelCompleteControl {
	
	private Context context = null;
	private RelativeLayout root = null;
	private RelativeLayout overlay = null;
	private LevelCompleteControlEventListener eventListener = null;
	private boolean closed;
	
	public interface LevelCompleteControlEventListener{
		void loadNextLevel();
		void bragLevelComplete();
	}
	
	public void setEventListener(LevelCompleteControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	public LevelCompleteControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	public void showDialog() {
		final Typeface typefaceHeader = Typeface.createFromAsset(this.context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		int completedLevel = ((WordsInAPic)context.getApplicationContext()).getLevel() - 1;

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

		LinearLayout completeView = new LinearLayout(context);
		completeView.setOrientation(LinearLayout.VERTICAL);
		completeView.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams completeViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		completeViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		completeView.setLayoutParams(completeViewLP);

		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.LEVEL_COMPLETE_TITLE));
		textViewTitle.setTextColor(0xffffffff);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		textViewTitle.setShadowLayer(2.0f, 1.0f, 1.0f,0xff000000);
		completeView.addView(textViewTitle);

		TextView textViewText = new TextView(context);
		textViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textViewText.setText(String.format(context.getResources().getString(R.string.LEVEL_COMPLETE_TEXT), completedLevel));
		textViewText.setTextColor(0xffffffff);
		textViewText.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewText.setShadowLayer(1.0f, 1.0f, 1.0f,0xff000000);
		textViewText.setPadding(0, 10*dp, 0, 10*dp);
		completeView.addView(textViewText);

		addButton(completeView, typefaceHeader, R.string.LEVEL_COMPLETE_NEXT, R.drawable.green_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if (removeOverlay() && eventListener != null) eventListener.loadNextLevel();
			   }
		});
		addButton(completeView, typefaceHeader, R.string.LEVEL_COMPLETE_BRAG, R.drawable.orange_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if (removeOverlay() && eventListener != null) eventListener.bragLevelComplete();
			   }
		});

		overlay.addView(completeView);
		root.addView(overlay);

		// Animate
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		overlay.startAnimation(anim);
	}
	
	private void addButton(LinearLayout container, Typeface typeface, int text, int background, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setBackgroundDrawable(context.getResources().getDrawable(background));
		button.setTypeface(typeface);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setTextColor(Color.WHITE);
		button.setShadowLayer(1.0f, 1.0f, 1.0f, 0xff000000);
		button.setText(context.getResources().getString(text));
		button.setOnClickListener(listener);
		container.addView(button);
		LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) button.getLayoutParams();
		buttonLP.topMargin = 10;
		button.setLayoutParams(buttonLP);
	}
	
	/**
	 * Returns false when the overlay is already closing.
	 */
	private boolean removeOverlay(){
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
				LevelCompleteControl.this.root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
		return true;
	}
}
