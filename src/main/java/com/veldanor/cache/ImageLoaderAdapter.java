/*
 * Wraps another ListAdapter, passing through its rows and its data changes, and fills the listed
 * image views of each row through the ImageCache. For an image view whose R.id.ic__uri tag holds a
 * Uri, getView asks the cache for the image. A hit is shown at once; a miss leaves the view empty,
 * records the load id on the view and waits. When the cache reports that id as loaded, the adapter
 * asks for a redraw, and the next getView finds the bitmap in memory.
 */
package com.veldanor.cache;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.veldanor.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps an adapter and fills its image views from their R.id.ic__uri tag through the ImageCache.
 */
public class ImageLoaderAdapter extends BaseAdapter implements ImageCache.OnImageLoadListener {

	private final ListAdapter mAdapter;
	private final ImageCache mCache;
	private final int[] mImageIds;
	private final int mWidth;
	private final int mHeight;
	/* load ids of images that shown views wait for */
	private final Set<Integer> mWaitingIds = new HashSet<Integer>();

	public ImageLoaderAdapter(ListAdapter adapter, ImageCache cache, int[] imageIds, int width, int height) {
		mAdapter = adapter;
		mCache = cache;
		mImageIds = imageIds;
		mWidth = width;
		mHeight = height;
		// Forwarding the wrapped adapter's changes keeps views attached to this adapter in step
		// with its data.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount() {
		return mAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = mAdapter.getView(position, convertView, parent);
		for (int imageId : mImageIds) {
			ImageView image = (ImageView) row.findViewById(imageId);
			if (image == null)
				continue;
			// a recycled view no longer waits for its previous image
			Object oldId = image.getTag(R.id.ic__load_id);
			if (oldId != null) {
				// Dropping the id from both the cache and mWaitingIds stops its delivery and keeps
				// it from holding the listener registration open.
				mCache.cancel((Integer) oldId);
				mWaitingIds.remove(oldId);
			}
			image.setTag(R.id.ic__load_id, null);
			Uri uri = (Uri) image.getTag(R.id.ic__uri);
			Drawable drawable = null;
			if (uri != null) {
				int id = mCache.getNewID();
				drawable = mCache.loadImage(id, uri, mWidth, mHeight);
				if (drawable == null) {
					image.setTag(R.id.ic__load_id, id);
					mWaitingIds.add(id);
					mCache.registerOnImageLoadListener(this);
				}
			}
			// On a miss the view is set to null, so a recycled view does not show the previous
			// row's image while it waits.
			image.setImageDrawable(drawable);
		}
		return row;
	}

	@Override
	public void onImageLoaded(int id, Uri imageUri, Drawable image) {
		if (mWaitingIds.remove(id)) {
			// The listener is removed only once no shown view is waiting, and the next miss
			// registers it again.
			if (mWaitingIds.isEmpty())
				mCache.unregisterOnImageLoadListener(this);
			notifyDataSetChanged();
		}
	}
}
