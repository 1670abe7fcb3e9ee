/*
 * Measures a ListView tall enough for every row, so that inside a ScrollView the list does not
 * scroll on its own and the outer view scrolls instead.
 */
package com.veldanor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as high as all its rows, for a list inside a ScrollView.
 */
public class AllRowsListView extends ListView {

	public AllRowsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold beside its mode bits.
		// AT_MOST with that size lets the list take the height of all its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
