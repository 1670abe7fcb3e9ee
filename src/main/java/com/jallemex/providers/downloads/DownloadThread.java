/*
 * Downloads one row's uri into its local_uri file on a background thread and writes progress back
 * into the row. sCurrent maps each row id to its newest thread: fetch replaces the entry and
 * cancel flags it. A thread checks isCurrent before opening the file, before each write and before
 * recording a failure, so only the newest uncancelled thread changes the file or the row. Every
 * access to sCurrent and mCancelled holds the class lock, and a new thread first joins the one it
 * replaced.
 */
package com.jallemex.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jallemex.providers.DownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one download row into its file. At most one thread a row writes: a new one waits for
 * the one before it, which stops at its next read once it is cancelled or no longer the row's
 * current thread.
 */
public class DownloadThread extends Thread {
	private static final Map<Long, DownloadThread> sCurrent = new HashMap<Long, DownloadThread>();
	/**
	 * Progress is written to the row once at least 65536 bytes have arrived since the last report;
	 * with full 8192-byte reads, that is every eighth read.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	private final ContentResolver mResolver;
	private final long mId;
	private final boolean mRestart;
	private final DownloadThread mPrevious;
	private boolean mCancelled;

	private DownloadThread(ContentResolver resolver, long id, boolean restart, DownloadThread previous) {
		mResolver = resolver;
		mId = id;
		mRestart = restart;
		mPrevious = previous;
	}

	/** Fetches a pending row, from its kept bytes or, on restart, from the beginning. */
	public static synchronized void fetch(ContentResolver resolver, long id, boolean restart) {
		// The replaced thread is handed over so the new one can join it. The old thread ends at
		// its next check, because it is no longer in sCurrent.
		DownloadThread thread = new DownloadThread(resolver, id, restart, sCurrent.get(id));
		sCurrent.put(id, thread);
		thread.start();
	}

	/** Stops the row's fetch, keeping the bytes written. */
	public static synchronized void cancel(long id) {
		DownloadThread thread = sCurrent.get(id);
		if (thread != null) {
			thread.mCancelled = true;
		}
	}

	private static synchronized boolean isCurrent(DownloadThread thread) {
		return sCurrent.get(thread.mId) == thread && !thread.mCancelled;
	}

	private static synchronized void finished(DownloadThread thread) {
		// A newer thread for the same row may already have replaced this one; removing only this
		// thread's own entry leaves that newer entry in place.
		if (sCurrent.get(thread.mId) == thread) {
			sCurrent.remove(thread.mId);
		}
	}

	@Override
	public void run() {
		String[] args = { String.valueOf(mId) };
		try {
			if (mPrevious != null) {
				mPrevious.join();
			}
			Cursor cursor = mResolver.query(DownloadProvider.CONTENT_URI, new String[] { "uri", "local_uri" },
					"_id=?", args, null);
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}
			URL url = new URL(cursor.getString(0));
			File file = new File(Uri.parse(cursor.getString(1)).getPath());
			cursor.close();
			// Restart drops the kept bytes, so file.length() below reads 0 and no Range header is
			// sent.
			if (mRestart) {
				file.delete();
			}
			long bytes = file.length();
			ContentValues values = new ContentValues();
			values.put("status", DownloadManager.STATUS_RUNNING);
			values.put("bytes_so_far", bytes);
			// A row paused or removed meanwhile is left alone.
			if (mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=? AND status=?",
					new String[] { args[0], String.valueOf(DownloadManager.STATUS_PENDING) }) == 0) {
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Example: with 1000 bytes kept, the request carries "Range: bytes=1000-".
			if (bytes > 0) {
				connection.setRequestProperty("Range", "bytes=" + bytes + "-");
			}
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// The whole file is coming, whatever was kept.
				bytes = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				fail(code);
				return;
			}
			// On a 206 reply the length counts only the remainder, so the total adds the kept
			// bytes: 1000 kept and a length of 4000 give 5000. An unknown length stays -1 in
			// total_size.
			int length = connection.getContentLength();
			long total = length < 0 ? -1 : bytes + length;
			values.clear();
			values.put("total_size", total);
			values.put("media_type", connection.getContentType());
			mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", args);

			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out;
			// A fetch paused or removed while it connected leaves the file alone; cancel holds
			// the same lock, so it cannot come between the check and the open.
			synchronized (DownloadThread.class) {
				if (!isCurrent(this)) {
					in.close();
					return;
				}
				// Appends when resuming. On a 200 reply bytes was reset to 0, so the file is
				// overwritten from the start.
				out = new FileOutputStream(file, bytes > 0);
			}
			values.clear();
			try {
				byte[] buffer = new byte[8192];
				long reported = bytes;
				for (int count; (count = in.read(buffer)) != -1;) {
					// Checked before each write, so a pause or remove stops the loop within one
					// read. The bytes so far are saved so that a resume requests the right range.
					if (!isCurrent(this)) {
						values.put("bytes_so_far", bytes);
						mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", args);
						return;
					}
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes - reported >= PROGRESS_STEP) {
						values.put("bytes_so_far", bytes);
						mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", args);
						reported = bytes;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// When the total is known and the received count falls short of it, as when the reply
			// ends early, the IOException handler below marks the row failed.
			if (total >= 0 && bytes != total) {
				throw new IOException("Reply ended after " + bytes + " of " + total + " bytes");
			}
			values.put("status", DownloadManager.STATUS_SUCCESSFUL);
			values.put("bytes_so_far", bytes);
			// total_size is set to the bytes received, so a download whose length was unknown (-1)
			// ends with its real size.
			values.put("total_size", bytes);
			mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", args);
		} catch (IOException e) {
			// A FileNotFoundException is recorded as a file error; any other I/O error is recorded
			// as a data error.
			fail(e instanceof FileNotFoundException ? android.app.DownloadManager.ERROR_FILE_ERROR
					: android.app.DownloadManager.ERROR_HTTP_DATA_ERROR);
		} catch (InterruptedException e) {
		} finally {
			// Runs on every exit, including the early returns, so a finished thread never stays in
			// the map as its row's current one.
			finished(this);
		}
	}

	/** Ends the row FAILED with the reason, an HTTP status or a DownloadManager ERROR_ code. */
	private void fail(int reason) {
		// A thread that was paused, removed or replaced leaves the row alone, so a stopped fetch
		// is not recorded as failed. Example: a 404 reply stores status FAILED with reason 404.
		if (isCurrent(this)) {
			ContentValues values = new ContentValues();
			values.put("status", DownloadManager.STATUS_FAILED);
			values.put("reason", reason);
			mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(mId) });
		}
	}
}
