/*
 * Records downloads as rows through the ContentResolver and drives their fetching. enqueue turns a
 * Request into a PENDING row and starts DownloadThread.fetch for it; pause, resume, restart and
 * remove change the row's status or delete the row, and each of them also cancels or restarts the
 * row's fetch. Status values are single bits, so query can match a set of them with one mask. Rows
 * marked deleted stay in the table, but query leaves them out.
 */
package com.jallemex.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.jallemex.providers.downloads.DownloadProvider;
import com.jallemex.providers.downloads.DownloadThread;

import java.io.File;

/**
 * The app's own download manager: rows live in DownloadProvider and are fetched by
 * DownloadThread.
 */
public class DownloadManager {
	/**
	 * Each status is its own bit, so a caller can OR several into one filter. pauseDownload also
	 * relies on their order: PENDING and RUNNING are the only values below PAUSED.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_LOCAL_URI = "local_uri";
	public static final String COLUMN_MEDIA_TYPE = "media_type";
	public static final String COLUMN_REASON = "reason";

	private ContentResolver mResolver;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
	}

	public static class Request {
		private Uri mUri;
		private File mDestination;
		private String mThumb;
		private String mDistitle = "";
		private int mVideoCode;

		public Request(Uri uri) {
			mUri = uri;
		}

		/** A subPath ending in "/" names a folder, and the file keeps the URL's name. */
		public void setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Example: dirType "Movies", subPath "clips/" and a Uri ending in "/v/a.mp4" give the
			// external storage directory plus Movies/clips/a.mp4. A subPath of "b.mp4" gives
			// Movies/b.mp4 instead.
			mDestination = new File(new File(Environment.getExternalStorageDirectory(), dirType),
					subPath.endsWith("/") ? subPath + mUri.getLastPathSegment() : subPath);
		}

		public void setThumb(String thumb) {
			mThumb = thumb;
		}

		public void setDistitle(String distitle) {
			mDistitle = distitle;
		}

		public void setVideoCode(int videoCode) {
			mVideoCode = videoCode;
		}
	}

	public static class Query {
		public static final int ORDER_DESCENDING = 2;

		/**
		 * -1 has every bit set, so until setFilterByStatus is called the query matches any row
		 * whose status is nonzero.
		 */
		private int mStatusFlags = -1;
		private String mOrderBy;

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			// Every download is visible; rows marked deleted are never returned.
			return this;
		}

		public Query setFilterByStatus(int flags) {
			mStatusFlags = flags;
			return this;
		}

		public Query orderBy(String column, int direction) {
			// Any direction other than ORDER_DESCENDING sorts ascending. Without a call, mOrderBy
			// stays null and no sort order is passed.
			mOrderBy = column + (direction == ORDER_DESCENDING ? " DESC" : " ASC");
			return this;
		}
	}

	/**
	 * Reads mDestination, so setDestinationInExternalPublicDir must have been called first; the
	 * file name also serves as the row's title. The row is inserted before the fetch starts
	 * because DownloadThread reads uri and local_uri back from it, and it only proceeds while the
	 * status is still PENDING.
	 */
	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		values.put("uri", request.mUri.toString());
		values.put(COLUMN_LOCAL_URI, Uri.fromFile(request.mDestination).toString());
		values.put("title", request.mDestination.getName());
		values.put("distitle", request.mDistitle);
		values.put("thumb", request.mThumb);
		values.put("video_code", request.mVideoCode);
		values.put(COLUMN_STATUS, STATUS_PENDING);
		long id = ContentUris.parseId(mResolver.insert(DownloadProvider.CONTENT_URI, values));
		DownloadThread.fetch(mResolver, id, true);
		return id;
	}

	/**
	 * Matches rows whose status shares a bit with the filter. Example: a filter of PAUSED|FAILED
	 * (20) matches status 4 or 16 but not 8.
	 */
	public Cursor query(Query query) {
		return mResolver.query(DownloadProvider.CONTENT_URI, null, "deleted=0 AND (status & ?) != 0",
				new String[] { String.valueOf(query.mStatusFlags) }, query.mOrderBy);
	}

	public void pauseDownload(long id) {
		// Cancelling first makes a running fetch stop at its next read and save bytes_so_far,
		// while the file keeps what was written so that a resume can continue from it.
		DownloadThread.cancel(id);
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, STATUS_PAUSED);
		// Only a pending or running row pauses, so a finished one keeps its status.
		mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=? AND status<?",
				new String[] { String.valueOf(id), String.valueOf(STATUS_PAUSED) });
	}

	public void resumeDownload(long id) {
		start(id, false);
	}

	public void restartDownload(long id) {
		start(id, true);
	}

	/**
	 * The row must be back at PENDING before the fetch starts, since DownloadThread only moves a
	 * row to RUNNING from PENDING. Resume keeps the file and asks for the rest with a Range
	 * header; restart has the thread delete the file and fetch from byte 0.
	 */
	private void start(long id, boolean restart) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, STATUS_PENDING);
		mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
		DownloadThread.fetch(mResolver, id, restart);
	}

	public void remove(long id) {
		// The file goes first because deleteFile reads its path from the row, which the delete
		// below removes.
		deleteFile(id);
		mResolver.delete(DownloadProvider.CONTENT_URI, "_id=?", new String[] { String.valueOf(id) });
	}

	/** Hides the row from every query and deletes its file. */
	public void markRowDeleted(long id) {
		deleteFile(id);
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		mResolver.update(DownloadProvider.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
	}

	private void deleteFile(long id) {
		// Cancelling before the delete means a fetch that has not yet opened the file will not
		// create it again, because the thread checks its state under the same lock just before
		// opening.
		DownloadThread.cancel(id);
		Cursor cursor = mResolver.query(DownloadProvider.CONTENT_URI, new String[] { COLUMN_LOCAL_URI }, "_id=?",
				new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			new File(Uri.parse(cursor.getString(0)).getPath()).delete();
		}
		cursor.close();
	}
}
