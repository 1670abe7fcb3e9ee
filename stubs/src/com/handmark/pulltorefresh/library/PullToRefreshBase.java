// Stand-in for the pull-to-refresh library's base widget: a layout that wraps one refreshable view, takes the
// children declared in XML into it, and calls onRefresh when, where the mode allows, a drag released past a
// threshold began with that view at its top (pulling down) or at its bottom (pulling up).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private final T refreshableView;
	private OnRefreshListener<T> listener;
	private Mode mode = Mode.PULL_FROM_START;
	private Mode currentMode = Mode.PULL_FROM_START;
	private float downY;
	private boolean downAtTop;
	private boolean downAtBottom;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
		super(context, attrs);
		this.refreshableView = refreshableView;
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			downAtTop = !refreshableView.canScrollVertically(-1);
			downAtBottom = !refreshableView.canScrollVertically(1);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
			float pull = event.getY() - downY;
			float threshold = 60 * getResources().getDisplayMetrics().density;
			// Refreshes on release with no header and no refreshing state; the library shows a
			// loading header and stays refreshing until onRefreshComplete.
			if (pull > threshold && downAtTop && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH)) {
				currentMode = Mode.PULL_FROM_START;
				listener.onRefresh(this);
			} else if (-pull > threshold && downAtBottom && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH)) {
				currentMode = Mode.PULL_FROM_END;
				listener.onRefresh(this);
			}
		}
		// Every event still reaches the wrapped view; the library keeps a pull's moves for itself.
		return super.dispatchTouchEvent(event);
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getCurrentMode() {
		return currentMode;
	}

	public void onRefreshComplete() {
		currentMode = Mode.PULL_FROM_START;
	}

	public T getRefreshableView() {
		return refreshableView;
	}
}
