/*
 * Builds the level-complete overlay on the shared overlay base and sends its two button taps to a
 * listener. Each tap first starts the fade-out through removeOverlay and reports to the listener
 * only when that call returns true, so at most one of the two actions is reported.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.sweden.R;
import com.zallavio.wordsinapic.sweden.application.WordsInAPic;

/**
 * Shown after a level is solved, when the app has already moved on to the next level. Both
 * buttons close it; a second tap while it fades out does nothing.
 */
public class LevelCompleteControl extends OverlayControl {
	
	/**
	 * Null until setEventListener is called; taps then still close the overlay but report nothing.
	 */
	private LevelCompleteControlEventListener eventListener = null;
	
	public interface LevelCompleteControlEventListener{
		void loadNextLevel();
		void bragLevelComplete();
	}
	
	public void setEventListener(LevelCompleteControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	public LevelCompleteControl(Context c, RelativeLayout root) {
		super(c, root);
	}

	public void showDialog() {
		// The application's level has already moved on, so the finished level is the one below it:
		// a current level of 5 shows 4 in the text.
		int completedLevel = ((WordsInAPic)context.getApplicationContext()).getLevel() - 1;
		LinearLayout completeView = createOverlay(context.getResources().getString(R.string.LEVEL_COMPLETE_TITLE),
				String.format(context.getResources().getString(R.string.LEVEL_COMPLETE_TEXT), completedLevel));

		addButton(completeView, R.string.LEVEL_COMPLETE_NEXT, R.drawable.green_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if (removeOverlay() && eventListener != null) eventListener.loadNextLevel();
			   }
		});
		addButton(completeView, R.string.LEVEL_COMPLETE_BRAG, R.drawable.orange_medium, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if (removeOverlay() && eventListener != null) eventListener.bragLevelComplete();
			   }
		});
		showOverlay();
	}
}
