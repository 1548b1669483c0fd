package com.zallavio.wordsinapic.sweden.drag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Moves a floating copy of a pressed pool letter with the finger and, on release over a shown,
 * unlocked LetterTarget, places the letter there. Positions are compared in screen coordinates.
 */
public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;
	
	private Context context;
	private ArrayList<LetterTarget> dropTargets = new ArrayList<LetterTarget>();
	private boolean dragging;
	private DragLayer dragLayer;
	private Object dragInfo;
	private TextView dragView;
	/**
	 * -1 means no press has been recorded yet. The press is then not inside the view, and the copy
	 * is held by its centre.
	 */
	private float downX = -1;
	private float downY = -1;
	private float touchOffsetX;
	private float touchOffsetY;
	
	public DragController(Context context) {
		this.context = context;
	}
	
	public void addDropTarget(LetterTarget target) {
		dropTargets.add(target);
	}
	
	/**
	 * Called from the letter's ACTION_DOWN. The DragLayer saw that event first, so the finger's
	 * place inside the letter is known and the copy keeps it while moving.
	 */
	public void startDrag(View v, DragLayer dragLayer, Object dragInfo, int dragAction) {
		// A drag that is still open is ended and its copy removed before the new one starts.
		if (dragging) endDrag();
		this.dragLayer = dragLayer;
		this.dragInfo = dragInfo;
		
		int[] viewLocation = new int[2];
		v.getLocationOnScreen(viewLocation);
		int[] layerLocation = new int[2];
		dragLayer.getLocationOnScreen(layerLocation);
		// A letter at screen (100, 500), 80x90 px, pressed at (130, 520) gives an offset of (30,
		// 20). A press outside it gives (40, 45).
		boolean downInView = downX >= viewLocation[0] && downX <= viewLocation[0] + v.getWidth() && downY >= viewLocation[1] && downY <= viewLocation[1] + v.getHeight();
		touchOffsetX = downInView ? downX - viewLocation[0] : v.getWidth() / 2f;
		touchOffsetY = downInView ? downY - viewLocation[1] : v.getHeight() / 2f;
		
		dragView = new TextView(context);
		if (v instanceof TextView) {
			TextView source = (TextView) v;
			dragView.setText(source.getText());
			dragView.setTypeface(source.getTypeface());
			dragView.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
			dragView.setTextColor(source.getTextColors());
		}
		Drawable background = v.getBackground();
		// newDrawable gives the copy its own drawable instance. A background without a constant
		// state is not copied.
		if (background != null && background.getConstantState() != null) dragView.setBackgroundDrawable(background.getConstantState().newDrawable());
		dragView.setGravity(Gravity.CENTER);
		dragLayer.addView(dragView, new FrameLayout.LayoutParams(v.getWidth(), v.getHeight(), Gravity.TOP | Gravity.LEFT));
		// Layer coordinates are screen coordinates minus the layer's own screen position.
		dragView.setX(viewLocation[0] - layerLocation[0]);
		dragView.setY(viewLocation[1] - layerLocation[1]);
		dragging = true;
	}
	
	/**
	 * Records where each touch starts, and takes the events over while a drag runs.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch ends any drag left open by a gesture that got no UP or CANCEL.
			if (dragging) endDrag();
			downX = ev.getRawX();
			downY = ev.getRawY();
			// Returning false lets ACTION_DOWN reach the letter, whose handler calls startDrag.
			return false;
		}
		// Once dragging, this returns true. The child then gets ACTION_CANCEL, and the rest of the
		// gesture goes to DragLayer.onTouchEvent.
		return onTouchEvent(ev);
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int[] layerLocation = new int[2];
				dragLayer.getLocationOnScreen(layerLocation);
				// Subtracting the offset keeps the same point of the copy under the finger.
				dragView.setX(ev.getRawX() - layerLocation[0] - touchOffsetX);
				dragView.setY(ev.getRawY() - layerLocation[1] - touchOffsetY);
				break;
			case MotionEvent.ACTION_UP:
				// endDrag clears dragInfo, so it is read first.
				Object info = dragInfo;
				endDrag();
				drop(ev.getRawX(), ev.getRawY(), info);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops nothing.
				endDrag();
				break;
		}
		return true;
	}
	
	private void endDrag() {
		dragging = false;
		if (dragView != null) dragLayer.removeView(dragView);
		dragView = null;
		dragInfo = null;
	}
	
	/**
	 * Targets of earlier levels are left in the list when the board is rebuilt; they are no
	 * longer attached to the window and are dropped here.
	 */
	private void drop(float x, float y, Object info) {
		LetterTarget dropTarget = null;
		Iterator<LetterTarget> iterator = dropTargets.iterator();
		while (iterator.hasNext()) {
			LetterTarget target = iterator.next();
			if (!target.isAttachedToWindow()) {
				iterator.remove();
				continue;
			}
			if (!target.isShown() || target.isLocked()) continue;
			int[] location = new int[2];
			target.getLocationOnScreen(location);
			// The right and bottom edges are exclusive. If targets overlap, the last one in the
			// list wins.
			if (x >= location[0] && x < location[0] + target.getWidth() && y >= location[1] && y < location[1] + target.getHeight()) dropTarget = target;
		}
		// dragInfo must be the pool Button for a drop to work.
		if (dropTarget != null) dropTarget.drop((Button) info);
	}
}
