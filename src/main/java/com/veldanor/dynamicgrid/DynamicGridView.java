/*
 * Lets the user reorder a grid by dragging while edit mode is on. A touch down remembers the item
 * under the finger. Each time the finger is over another item, the adapter moves the dragged item
 * there and the drag continues from the new place. Outside edit mode, touches reach the GridView
 * unchanged. The adapter must be a CheeseDynamicAdapter.
 */
package com.veldanor.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A GridView whose items, in edit mode, are dragged onto another item's place to move them there.
 */
public class DynamicGridView extends GridView {

	private boolean mEditMode;
	private int mDragPosition = INVALID_POSITION;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startEditMode() {
		mEditMode = true;
	}

	public void stopEditMode() {
		mEditMode = false;
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEditMode) {
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch outside any item stores INVALID_POSITION, so that drag moves nothing.
				mDragPosition = position;
				if (getParent() != null) // keep a scrolling parent from taking the drag
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (mDragPosition != INVALID_POSITION && position != INVALID_POSITION
						&& position != mDragPosition) {
					((CheeseDynamicAdapter) getAdapter()).move(mDragPosition, position);
					// Following the item means a drag across several cells moves it one step at a
					// time: a drag from 0 over 1 to 2 calls move(0, 1) and then move(1, 2).
					mDragPosition = position;
					// the grid's own handling ends here, so a drag is no click
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
