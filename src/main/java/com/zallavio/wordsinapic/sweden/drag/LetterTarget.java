package com.zallavio.wordsinapic.sweden.drag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.sweden.R;

/**
 * One letter slot of an answer word. letter is the expected letter; currentLetter is the pool
 * button placed here, hidden (GONE) while it sits in the slot. Touching a filled, unlocked slot
 * gives its letter back to the pool.
 */
public class LetterTarget extends TextView implements View.OnClickListener {
	public char letter;
	public Button currentLetter;
	private boolean locked;
	private LetterTargetListener eventListener;
	
	public interface LetterTargetListener {
		void checkCorrect();
	}
	
	public LetterTarget(Context context, DragController dragController, DragLayer dragLayer) {
		super(context);
		// The slot is a tenth of the screen width less 20 px, rounded. 720 px gives 70 px wide and
		// 78 px high (70 * 1.12 = 78.4).
		int pixels = (int) (((getResources().getDisplayMetrics().widthPixels - 20) / 10f) + 0.5f);
		setLayoutParams(new LinearLayout.LayoutParams(pixels, (int)(pixels * 1.12)));
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf"));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		setTextColor(0xff0f0f0f);
		setShadowLayer(1, 0, 0, Color.WHITE);
		setOnClickListener(this);
		refresh();
	}
	
	public void setLetter(char c) {
		letter = c;
	}
	
	public void setEventListener(LetterTargetListener l) {
		eventListener = l;
	}
	
	/**
	 * Places b here (null empties the slot); any button placed earlier goes back to the pool.
	 */
	public void setButton(Button b) {
		// The earlier button goes back to the pool, unless the same button is placed again.
		if (currentLetter != null && currentLetter != b) currentLetter.setVisibility(View.VISIBLE);
		currentLetter = b;
		// GONE hides the button from the pool and frees its space there.
		if (b != null) b.setVisibility(View.GONE);
		refresh();
	}
	
	void drop(Button b) {
		setButton(b);
		// checkCorrect runs after every drop, whether the letter fits or not.
		if (eventListener != null) eventListener.checkCorrect();
	}
	
	public boolean isSet() {
		return currentLetter != null;
	}
	
	public boolean isCorrect() {
		// The button's whole text must equal the one letter, with case counting.
		return currentLetter != null && currentLetter.getText().toString().equals(letter + "");
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void lockLetter() {
		locked = true;
		refresh();
	}
	
	/**
	 * Shows and locks the letter in currentLetter, which the caller has set to the correct one.
	 */
	public void reveal() {
		lockLetter();
	}
	
	/**
	 * Shows the expected letter for 700 ms.
	 */
	public void flash() {
		// refresh after 700 ms shows whatever is placed by then, not what was there when the flash
		// began.
		setText(letter + "");
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refresh();
			}
		}, 700);
	}
	
	@Override
	public void onClick(View v) {
		// Taps on locked or empty slots do nothing.
		if (isSet() && !locked) setButton(null);
	}
	
	private void refresh() {
		setText(currentLetter != null ? currentLetter.getText() : "");
		// Locked takes precedence over set, and set over empty.
		int background = locked ? R.drawable.letter_target_locked : currentLetter != null ? R.drawable.letter_target_set : R.drawable.letter_target;
		setBackgroundDrawable(getResources().getDrawable(background));
	}
}
