/*
 * Builds an overlay with the completion title and text through OverlayControl's createOverlay,
 * adds four buttons with addButton and shows it with showOverlay. Three buttons use the store item
 * drawable and forward to a listener supplied by the hosting screen through setEventListener. The
 * fourth, with the orange drawable, calls removeOverlay.
 */
package com.zallavio.wordsinapic.sweden.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zallavio.wordsinapic.sweden.R;

/**
 * Shown when every level has been played. Rate, Like and Friends open other screens and leave it
 * open; only the close button removes it.
 */
public class CompleteControl extends OverlayControl {
	
	/**
	 * Null until setEventListener is called; each click reads the field at that moment, so a
	 * listener set after showDialog still receives the clicks.
	 */
	private CompleteControlEventListener eventListener = null;
	
	public interface CompleteControlEventListener{
		void rateWordsInAPic();
		void likeOnFacebook();
		void checkoutFriends();
	}
	
	public void setEventListener(CompleteControlEventListener eventListener){
		this.eventListener = eventListener;
	}

	public CompleteControl(Context c, RelativeLayout root) {
		super(c, root);
	}

	public void showDialog() {
		LinearLayout completeView = createOverlay(context.getResources().getString(R.string.COMPLETE_TITLE),
				context.getResources().getString(R.string.COMPLETE_TEXT));

		addButton(completeView, R.string.COMPLETE_RATE, R.drawable.store_item_button, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   // Clicks made before a listener is set are ignored.
				   if (eventListener != null) eventListener.rateWordsInAPic();
			   }
		});
		addButton(completeView, R.string.COMPLETE_LIKE, R.drawable.store_item_button, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if (eventListener != null) eventListener.likeOnFacebook();
			   }
		});
		addButton(completeView, R.string.COMPLETE_FRIENDS, R.drawable.store_item_button, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   if (eventListener != null) eventListener.checkoutFriends();
			   }
		});
		addButton(completeView, R.string.COMPLETE_CLOSE, R.drawable.orange_small, new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				   removeOverlay();
			   }
		});
		showOverlay();
	}
}
