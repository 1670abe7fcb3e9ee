/*
 * Keeps decoded bitmaps in memory per Uri and loads missing ones one at a time on a single
 * background thread. A caller takes a load id from getNewID and passes it to loadImage. On a miss,
 * every registered listener is called with that id on the main thread once the image is loaded.
 * cancel drops the id, which stops the download or the delivery if it has not happened yet.
 * mPendingIds is shared by the calling thread, the worker and the main thread.
 */
package com.veldanor.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread and keeps them in memory, keyed by their Uri.
 */
public class ImageCache {

	public interface OnImageLoadListener {
		void onImageLoaded(int id, Uri imageUri, Drawable image);
	}

	private static ImageCache sInstance;

	private final Resources mResources;
	/**
	 * Bitmaps stay here once loaded, so later calls for the same Uri return at once.
	 */
	private final Map<Uri, Bitmap> mBitmaps = new ConcurrentHashMap<Uri, Bitmap>();
	/* load ids not yet delivered nor cancelled */
	private final Set<Integer> mPendingIds = ConcurrentHashMap.newKeySet();
	private final CopyOnWriteArrayList<OnImageLoadListener> mListeners = new CopyOnWriteArrayList<OnImageLoadListener>();
	/**
	 * With one worker thread, loads run in submission order, so a second request for a Uri already
	 * queued finds the bitmap in mBitmaps and skips the download.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mLastId;

	private ImageCache(Context context) {
		// Only the application context's Resources are kept, so the singleton holds no Activity.
		mResources = context.getApplicationContext().getResources();
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ImageCache(context);
		return sInstance;
	}

	public int getNewID() {
		return ++mLastId;
	}

	/**
	 * Returns the image if it is in memory; otherwise returns null and tells the listeners
	 * on the main thread once it is loaded.
	 */
	public Drawable loadImage(final int id, final Uri uri, final int width, final int height) {
		Bitmap bitmap = mBitmaps.get(uri);
		if (bitmap != null)
			return new BitmapDrawable(mResources, bitmap);
		mPendingIds.add(id);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A load cancelled before its turn does no download at all.
				if (!mPendingIds.contains(id))
					return;
				try {
					if (!mBitmaps.containsKey(uri))
						mBitmaps.put(uri, download(uri, width, height));
				} catch (ImageCacheException e) {
					// A failed load is dropped from the pending set, and no listener is called for
					// it.
					mPendingIds.remove(id);
					e.printStackTrace();
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// remove returns false once cancel has taken the id, so a load cancelled
						// after its download still fills the cache but is not delivered. Every
						// listener receives every delivery and must match the id itself.
						if (mPendingIds.remove(id))
							for (OnImageLoadListener listener : mListeners)
								listener.onImageLoaded(id, uri, new BitmapDrawable(mResources, mBitmaps.get(uri)));
					}
				});
			}
		});
		return null;
	}

	private static Bitmap download(Uri uri, int width, int height) throws ImageCacheException {
		byte[] data;
		try {
			InputStream in = new URL(uri.toString()).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			throw new ImageCacheException(uri + ": " + e);
		}
		// decode once for the size only, then subsample to about width x height
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Example: a 1600x1200 image requested at 400x400 gives min(4, 3) = 3. Taking the smaller
		// ratio keeps both decoded sides at or above the request, and an image smaller than the
		// request gets 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null)
			throw new ImageCacheException("cannot decode " + uri);
		return bitmap;
	}

	public void cancel(int id) {
		mPendingIds.remove(id);
	}

	public void registerOnImageLoadListener(OnImageLoadListener listener) {
		// addIfAbsent lets an adapter register on every miss without being called twice per
		// delivery.
		mListeners.addIfAbsent(listener);
	}

	public void unregisterOnImageLoadListener(OnImageLoadListener listener) {
		mListeners.remove(listener);
	}
}
