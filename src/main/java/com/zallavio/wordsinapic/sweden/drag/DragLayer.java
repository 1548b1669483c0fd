package com.zallavio.wordsinapic.sweden.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The board's container. While a drag runs it takes the touch events from its children and hands
 * them to the DragController.
 */
public class DragLayer extends FrameLayout {
	private DragController dragController;
	
	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDragController(DragController controller) {
		this.dragController = controller;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true here hands every further event of the gesture to onTouchEvent below.
		if (dragController != null && dragController.onInterceptTouchEvent(ev)) return true;
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// This is reached while intercepting, or when no child consumed the event.
		if (dragController != null && dragController.onTouchEvent(ev)) return true;
		return super.onTouchEvent(ev);
	}
}
