/*
 * Writes the seen flag to the preferences before building the overlay, then shows the title and
 * text with a single OK button that removes it. Because the flag is written when the overlay is
 * shown, not on OK, leaving the screen without tapping OK still counts as seen.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

/**
 * How to play. Showing it marks the introduction as seen, so it comes only once.
 */
public class IntroductionControl extends OverlayControl {

	public IntroductionControl(Context c, RelativeLayout root) {
		super(c, root);
	}

	public void showDialog() {
		((WordsInAPic)context.getApplicationContext()).setIntroductionSeen();
		LinearLayout introductionView = createOverlay(context.getResources().getString(R.string.INTRODUCTION_TITLE),
				context.getResources().getString(R.string.INTRODUCTION_TEXT));

		addButton(introductionView, R.string.COMMON_OK, R.drawable.green_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   removeOverlay();
			   }
		});
		showOverlay();
	}
}
