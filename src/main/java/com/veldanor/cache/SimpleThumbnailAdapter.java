/*
 * Binds Map rows the way SimpleAdapter does, except that for the thumbnail views it stores a Uri
 * tag for ImageLoaderAdapter to load instead of setting text. When a click listener is given,
 * every Button in a row shares that listener and carries the row's Map as its tag, so one listener
 * can tell which row was clicked.
 */
package com.veldanor.cache;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.veldanor.R;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter that puts the values for thumbIds in the views' R.id.ic__uri tag
 * instead of showing them, and tags each row with its Map.
 */
public class SimpleThumbnailAdapter extends SimpleAdapter {

	private final View.OnClickListener mOnClickListener;

	public SimpleThumbnailAdapter(Context context, List<Map<String, String>> data, int layout,
			String[] from, int[] to, int[] thumbIds) {
		this(context, data, layout, from, to, thumbIds, null);
	}

	public SimpleThumbnailAdapter(Context context, List<Map<String, String>> data, int layout,
			String[] from, int[] to, final int[] thumbIds, View.OnClickListener onClickListener) {
		super(context, data, layout, from, to);
		mOnClickListener = onClickListener;
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object value, String text) {
				for (int thumbId : thumbIds)
					if (view.getId() == thumbId) {
						// An empty value leaves the tag null, so no image is loaded for that view.
						// Returning true stops SimpleAdapter from binding the view itself, while
						// false below lets it bind the other views as usual.
						view.setTag(R.id.ic__uri, text.length() > 0 ? Uri.parse(text) : null);
						return true;
					}
				return false;
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The tag is set on every call, so a recycled view carries its new row's Map, and so do
		// its buttons.
		row.setTag(getItem(position));
		if (mOnClickListener != null)
			setButtons(row, row.getTag());
		return row;
	}

	/* gives each Button under view the listener and the row's Map as tag */
	private void setButtons(View view, Object tag) {
		// A Button is not searched further; any other ViewGroup is walked depth first, so nested
		// buttons are found too.
		if (view instanceof Button) {
			view.setOnClickListener(mOnClickListener);
			view.setTag(tag);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				setButtons(((ViewGroup) view).getChildAt(i), tag);
		}
	}
}
