/*
 * Reports the soft keyboard showing or hiding from the layout's own height changes: a shrink
 * counts as showing and a growth as hiding. Any height change is reported, whatever its cause.
 */
package com.veldanor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells when the soft keyboard shows or hides, from its height changes.
 */
public class CustomRelativeLayout extends RelativeLayout {

	public interface OnKeyboardStateChangeListener {
		/** -3 when the keyboard shows, -2 when it hides */
		void onKeyBoardStateChange(int state);
	}

	private OnKeyboardStateChangeListener mListener;

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangeListener(OnKeyboardStateChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 on the first layout, so the initial sizing is not reported. Example: a change
		// from 1800 to 1100 sends -3, and a change back to 1800 sends -2.
		if (mListener != null && oldh > 0 && h != oldh)
			mListener.onKeyBoardStateChange(h < oldh ? -3 : -2);
	}
}
