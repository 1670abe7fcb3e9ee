/*
 * Measures a GridView tall enough for every row, so that inside a ScrollView the grid does not
 * scroll on its own and the outer view scrolls instead.
 */
package com.veldanor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as high as all its rows, for a grid inside a ScrollView.
 */
public class AllRowsGridView extends GridView {

	public AllRowsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold beside its mode bits.
		// AT_MOST with that size lets the grid take the height of all its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
