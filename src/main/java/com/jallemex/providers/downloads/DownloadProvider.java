/*
 * Stores every download as one row of a single SQLite table and serves it as a ContentProvider.
 * The Uri passed to each call is not examined: every query, insert, update and delete goes to the
 * one table with the caller's selection. Every write notifies CONTENT_URI, and every cursor
 * returned is registered on that same Uri, so any open cursor hears of a change to any row.
 */
package com.jallemex.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps one row a download in SQLite; every change notifies CONTENT_URI.
 */
public class DownloadProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.jallemex.downloads/my_downloads");
	private static final String TABLE = "downloads";

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// total_size is -1 while unknown, as DownloadAdapter expects.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
						+ " local_uri TEXT, title TEXT, distitle TEXT, thumb TEXT, video_code INTEGER,"
						+ " media_type TEXT, status INTEGER, reason INTEGER DEFAULT 0,"
						+ " total_size INTEGER DEFAULT -1, bytes_so_far INTEGER DEFAULT 0,"
						+ " last_modified_timestamp INTEGER, deleted INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registering on CONTENT_URI rather than the passed Uri matches the Uri that every write
		// below notifies.
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Both insert and update put last_modified_timestamp into the values they are given, so
		// every write records when it happened.
		values.put("last_modified_timestamp", System.currentTimeMillis());
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that number then
		// ends the returned Uri that DownloadManager parses as the id.
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		values.put("last_modified_timestamp", System.currentTimeMillis());
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
