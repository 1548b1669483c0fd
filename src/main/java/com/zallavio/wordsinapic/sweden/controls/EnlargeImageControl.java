/*
 * Reads the current level from the application, builds an overlay with no title or text and 10dp
 * padding on each side, and adds a centred image view that fills it and keeps the picture's aspect
 * ratio. The click listener sits on the overlay itself rather than on the image.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

import java.io.File;

/**
 * The current level's picture, from the cache file level_<level>.jpg, over the whole screen. A
 * touch anywhere closes it.
 */
public class EnlargeImageControl extends OverlayControl {

	public EnlargeImageControl(Context c, RelativeLayout root) {
		super(c, root);
	}

	public void showDialog() {
		int level = ((WordsInAPic)context.getApplicationContext()).getLevel();
		createOverlay(null, null);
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
		// If the cached picture is missing, the view stays empty, but the overlay still shows and
		// closes on a tap. The file is decoded on the calling thread.
		if (image.exists()) imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
		RelativeLayout.LayoutParams imageViewLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imageViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(imageViewLP);
		overlay.addView(imageView);
		showOverlay();
	}
}
