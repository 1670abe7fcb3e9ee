/*
 * Feeds a DynamicGridView from a list of JSON objects, showing each object's "name" in
 * R.layout.item_grid. The list is the caller's own rather than a copy, so move and set change what
 * the caller holds, and both ask the grid to redraw.
 */
package com.veldanor.dynamicgrid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldanor.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each item's "name" in a DynamicGridView, which may move the items.
 */
public class CheeseDynamicAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<JSONObject> mItems;

	public CheeseDynamicAdapter(Context context, List<JSONObject> items, int columnCount) {
		mContext = context;
		mItems = items;
	}

	public List<JSONObject> getItems() {
		return mItems;
	}

	/**
	 * The adapter works on the caller's list, so a move shows in it too; set copies first, since
	 * the caller may pass that same list back.
	 */
	public void set(List<JSONObject> items) {
		List<JSONObject> copy = new ArrayList<JSONObject>(items);
		mItems.clear();
		mItems.addAll(copy);
		notifyDataSetChanged();
	}

	public void move(int from, int to) {
		// Removing first shifts the later items left, so the item lands at index to of the final
		// list: [A, B, C, D] with move(0, 2) gives [B, C, A, D].
		mItems.add(to, mItems.remove(from));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it is moved.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, and only its title is reset.
		View view = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.item_grid, parent, false);
		((TextView) view.findViewById(R.id.item_title)).setText(getItem(position).optString("name"));
		return view;
	}
}
