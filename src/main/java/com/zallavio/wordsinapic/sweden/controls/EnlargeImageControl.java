package com.zallavio.wordsinapic.sweden.controls;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.io.File;

/**
 * The current level's picture, from the cache file level_<level>.jpg, over the whole screen. A
 * touch anywhere closes it.
 */
public class EnlargeImageControl {
	
	private Context context = null;
	private RelativeLayout root = null;
	private RelativeLayout overlay = null;

	public EnlargeImageControl(Context c, RelativeLayout root) {
		this.context = c;
		this.root = root;
	}

	public void showDialog() {
		int level = ((WordsInAPic)context.getApplicationContext()).getLevel();

		// Overlay
		this.overlay = new RelativeLayout(context);
		RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlay.setLayoutParams(overlayLP);
		this.overlay.setBackgroundColor(0xdd000000);
		int dp = (int) this.context.getResources().getDisplayMetrics().density;
		this.overlay.setPadding(10*dp, 10*dp, 10*dp, 10*dp);
		this.overlay.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   removeOverlay();
			   }
		});

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		File image = new File(context.getCacheDir(), "level_" + level + ".jpg");
		if (image.exists()) imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
		RelativeLayout.LayoutParams imageViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imageViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(imageViewLP);
		overlay.addView(imageView);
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
				EnlargeImageControl.this.root.removeView(overlay);
			}
		});
		overlay.startAnimation(anim);
	}
}
