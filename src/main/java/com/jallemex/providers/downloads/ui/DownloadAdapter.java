/*
 * Binds each row of a download cursor to an inflated list item: it sizes the parts of the item by
 * a display ratio, tags the views with the row's id, position, local URI and video code, and sets
 * the title, size and percent text. The row's status decides which of the progress bar, pause
 * button and play button are shown. The adapter can also swap the whole list for a single disabled
 * indeterminate progress bar while data loads. swapCursor, changeCursor and setExpectedCount
 * switch that mode on or off, and getCount, getView and isEnabled follow it. Column indexes are
 * looked up once from the first cursor and reused for every cursor bound later.
 */
package com.jallemex.providers.downloads.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallemex.providers.DownloadManager;
import com.veldanor.R;
import com.veldanor.ui.activity.Main;
import com.veldanor.utils.Constant;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This class manages the view for given download.
 */
public class DownloadAdapter extends CursorAdapter {
	private static final String TAG = DownloadAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * Row the helpers read from; bindView(View, Context, Cursor) reassigns it before each bind, so
	 * it is not always the constructor's cursor.
	 */
	private Cursor mCursor;
	private Resources mResources;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	private SparseArray<List<String>> mAlternateImages = new SparseArray<List<String>>();
	/**
	 * Resolved once in the constructor, so any later cursor must keep the same column order.
	 */
	private int mDistitleColumnId;
	private int mIdColumnId;
	private int mURIColumnId;
	private int mVideoCodeColumnId;
	private int mTitleColumnId;
	private int mThumbColumnId;

	private int mStatusColumnId;
	private int mReasonColumnId;
	private int mTotalBytesColumnId;
	private int mCurrentBytesColumnId;
	private int mMediaTypeColumnId;
	private int mDateColumnId;
	private View.OnClickListener mOnClickListener;

	/**
	 * Spinner shown in place of all rows while loading; it is created lazily and then reused.
	 */
	private View mIndeterminate;
	/**
	 * When true the adapter reports exactly one row, the spinner, and real rows are hidden.
	 */
	private boolean mShowIndeterminate = false;
	// how many actual rows we should have, -1 when unknown
	private int mExpectedCount = -1;

	/**
	 * The cursor is dereferenced at once, so it must not be null, and getColumnIndexOrThrow throws
	 * IllegalArgumentException if any named column is missing.
	 */
	public DownloadAdapter(Context context, Cursor cursor,
			View.OnClickListener onClickListener) {
		super(context, cursor);
		mContext = context;
		mCursor = cursor;
		mResources = mContext.getResources();
		mOnClickListener = onClickListener;
		mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		mThumbColumnId = cursor.getColumnIndexOrThrow("thumb");
		mDistitleColumnId = cursor.getColumnIndexOrThrow("distitle");
		mIdColumnId = cursor.getColumnIndexOrThrow("_id");
		mURIColumnId = cursor.getColumnIndexOrThrow("local_uri");
		mVideoCodeColumnId = cursor.getColumnIndexOrThrow("video_code");
		mTitleColumnId = cursor.getColumnIndexOrThrow("title");
		mStatusColumnId = cursor.getColumnIndexOrThrow("status");
		mReasonColumnId = cursor.getColumnIndexOrThrow("reason");
		mTotalBytesColumnId = cursor.getColumnIndexOrThrow("total_size");
		mCurrentBytesColumnId = cursor.getColumnIndexOrThrow("bytes_so_far");
		mMediaTypeColumnId = cursor.getColumnIndexOrThrow("media_type");
		mDateColumnId = cursor.getColumnIndexOrThrow("last_modified_timestamp");
	}

	/**
	 * Inflating with a null root means the parent does not supply layout parameters to the item's
	 * root.
	 */
	public View newView() {
		return LayoutInflater.from(mContext).inflate(R.layout.item_video,
				null);
	}

	/**
	 * Update the view with given download properties
	 */
	public void bindView(View v) {

		// Reads whatever row mCursor is on: CursorAdapter moves its cursor to the row before
		// binding, and bindView(View, Context, Cursor) makes that cursor mCursor.
		// These tags let click handlers find the row without the cursor.
		v.setTag(R.id.tag__downlaod__id, mCursor.getLong(mIdColumnId));
		v.setTag(R.id.tag__download__position, mCursor.getPosition());
		v.setTag(R.id.tag__download__uri, mCursor.getString(mURIColumnId));
		v.setTag(R.id.tag__download__video_code, mCursor.getInt(mVideoCodeColumnId));
		
		
		// Sizes are design values multiplied by the ratio, e.g. a ratio of 1.5 makes this
		// background 282 high and 322 wide, since the int cast drops 322.5's fraction.
		RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) v.findViewById(R.id.shipin_bg)
				.getLayoutParams();
		rll.height = (int) (188 * Constant.Config.DISPLAY_WIDTH_RATION);
		rll.width = (int) (215 * Constant.Config.DISPLAY_WIDTH_RATION);
		
		RelativeLayout video_top_layout = (RelativeLayout) v
				.findViewById(R.id.video_top_layout);
		
		video_top_layout.getLayoutParams().width = (int) (190 * Constant.Config.DISPLAY_WIDTH_RATION);
		video_top_layout.setVisibility(View.VISIBLE);
		// The width and height are copied into margin params to add left and top margins of 12.5
		// scaled units, e.g. 25 pixels at a ratio of 2, and then set back as RelativeLayout
		// params.
		ViewGroup.MarginLayoutParams m = new ViewGroup.MarginLayoutParams(video_top_layout
				.getLayoutParams());
		m.setMargins((int) (12.5 * Constant.Config.DISPLAY_WIDTH_RATION), (int) (12.5 * Constant.Config.DISPLAY_WIDTH_RATION), 0, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				m);
		video_top_layout.setLayoutParams(layoutParams);

		ImageView video_img = (ImageView) v.findViewById(R.id.video_img);
		if (video_img != null) {
			video_img.getLayoutParams().height = (int)(150*Constant.Config.DISPLAY_WIDTH_RATION);
			video_img.getLayoutParams().width = (int) (190* Constant.Config.DISPLAY_WIDTH_RATION);
			ViewGroup.MarginLayoutParams m2 = new ViewGroup.MarginLayoutParams(
					video_img.getLayoutParams());
			m2.setMargins((int) (12.5 * Constant.Config.DISPLAY_WIDTH_RATION), (int) (12.5 * Constant.Config.DISPLAY_WIDTH_RATION), 0, 0);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					m2);
			video_img.setLayoutParams(layoutParams2);
		}
		// Only records the thumbnail URI as a tag under ic__uri; no image is loaded here.
		setViewImageAndTag(video_img, mCursor.getString(mThumbColumnId));

		String title = mCursor.getString(mDistitleColumnId);
		long totalBytes = mCursor.getLong(mTotalBytesColumnId);
		long currentBytes = mCursor.getLong(mCurrentBytesColumnId);
		int status = mCursor.getInt(mStatusColumnId);
		// An empty display title falls back to the missing-title string.
		if (title.length() == 0) {
			title = mResources.getString(R.string.missing_title);
		}
		View titleView = v.findViewById(R.id.title);
		titleView.getLayoutParams().width =(int) (190*Constant.Config.DISPLAY_WIDTH_RATION);
		setTextForView(v, R.id.title, title);
		// Every row's delete button shares one listener, and the position tag set next lets it
		// tell rows apart.
		v.findViewById(R.id.btn_delete).setOnClickListener(mOnClickListener);
		v.findViewById(R.id.btn_delete).setTag(R.id.tag__download__position,
				mCursor.getPosition());

		// Show the delete button only in edit mode
		updateVisible(v, Main.editMode, R.id.btn_delete);

		ProgressBar downloadProgress = (ProgressBar) v
				.findViewById(R.id.progress);
		if (downloadProgress != null) {
			// The percent is also written to the percent text below, so bar and label agree.
			int percent = getProgressValue(totalBytes, currentBytes);
			downloadProgress.setProgress(percent);
			downloadProgress.getLayoutParams().width = (int)(190* Constant.Config.DISPLAY_WIDTH_RATION);
			if (totalBytes > 0) {
				float ts = (float) totalBytes;
				// Size is total bytes over 1048576 to two places, e.g. 5242880 bytes shows 5.00MB.
				setTextForView(v, R.id.size, String.format("%1$.2fMB", ts
						/ (1024 * 1024)));
				setTextForView(v, R.id.percent, percent + "%");
			}
		}

		// Download action button (pause/resume)
		switch (status) {
		// Pending and running look the same: the bar and pause button show and play is hidden.
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:

			updateVisible(v, true, R.id.progress, R.id.btn_pause);
			updateVisible(v, false, R.id.btn_play);
			break;
		case DownloadManager.STATUS_PAUSED:

			updateVisible(v, true, R.id.progress, R.id.btn_play);
			updateVisible(v, false, R.id.btn_pause);
			break;

		// A finished download hides the bar and the pause button and shows only play.
		case DownloadManager.STATUS_SUCCESSFUL:

			updateVisible(v, true, R.id.btn_play);
			updateVisible(v, false,R.id.progress,R.id.btn_pause);
			break;
		// Failed is shown like paused, with the bar kept and play offered.
		case DownloadManager.STATUS_FAILED:

			updateVisible(v, true, R.id.progress,R.id. btn_play);
			updateVisible(v, false,  R.id.btn_pause);
			break;
		}

	}

	/**
	 * Ids not found in the view are skipped; GONE also frees the layout space rather than just
	 * hiding.
	 */
	private void updateVisible(View v, boolean visible, int... ids) {
		for (int i : ids) {
			if (v.findViewById(i) != null) {
				v.findViewById(i).setVisibility(
						visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Get the string for last modified date retrieve from the database. If the
	 * item was modified today, display the time instead of the date
	 * 
	 * @return the formatted string
	 */
	private String getDateString() {
		// Timestamp is in milliseconds; anything before midnight today shows as a short date, and
		// anything from midnight on as a short time, e.g. yesterday 23:59 gives a date and today
		// 00:01 gives a time.
		Date d = new Date(mCursor.getLong(mDateColumnId));
		if (d.before(getStartOfToday())) {
			return mDateFormat.format(d);
		} else {
			return mTimeFormat.format(d);
		}
	}

	/**
	 * Midnight at the start of the current day in the device's default time zone.
	 */
	private Date getStartOfToday() {
		Calendar today = new GregorianCalendar();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}

	public int getProgressValue(long totalBytes, long currentBytes) {
		// A total of -1 means the size is unknown, and it and an empty file show 0. Otherwise the
		// result is a whole percent rounded down, e.g. 512 of 2048 bytes gives 25.
		return (totalBytes <= 0) ? 0 : (int) ((currentBytes * 100) / totalBytes);
	}

	/**
	 * Return a human readable string corresponding to the size given in
	 * argument
	 * 
	 * @param totalBytes
	 *            the size to be displayed
	 * @return the string corresponding to this size
	 */
	private String getSizeText(long totalBytes) {
		// A negative total, used when the size is unknown, yields an empty string instead of a
		// size.
		String sizeText = "";
		if (totalBytes >= 0) {
			sizeText = Formatter.formatFileSize(mContext, totalBytes);
		}
		return sizeText;
	}

	/**
	 * Return a the resource id corresponding to the given status
	 * 
	 * @param status
	 *            the status to query the ressource
	 * @return the resource id for this string
	 */
	private int getStatusStringId(int status) {
		// Status 0 maps to the no-downloads text; any value not listed falls through and throws,
		// with the message showing the cursor's status column.
		switch (status) {
		case 0:
			return R.string.no_downloads;
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			return R.string.download_running;
		case DownloadManager.STATUS_PAUSED:
			int reason = mCursor.getInt(mReasonColumnId);
			// Under STATUS_PAUSED, reason 3 is shown as queued instead of paused.
			if (reason == 3) {
				return R.string.download_queued;
			}
			return R.string.download_paused;
		case DownloadManager.STATUS_SUCCESSFUL:
			return R.string.download_success;
		case DownloadManager.STATUS_FAILED:
			return R.string.download_error;
		}
		throw new IllegalStateException("Unknown status: "
				+ mCursor.getInt(mStatusColumnId));
	}

	/**
	 * Set the icon for the current media type
	 * 
	 * @param v
	 *            the view in which the icon will be displayed
	 */
	private void retrieveAndSetIcon(View v) {
		// A null media type leaves the icon invisible; otherwise it shows the icon of the first
		// activity that can view that type, or a generic file icon when no activity matches.
		String mimeType = mCursor.getString(mMediaTypeColumnId);
		ImageView iconView = (ImageView) v.findViewById(R.id.download_icon);
		iconView.setVisibility(View.INVISIBLE);
		if (mimeType != null) {
			Intent mimetypeIntent = new Intent(Intent.ACTION_VIEW);
			// An empty file URI is given only so that intent filters can match on the file scheme
			// together with the type.
			mimetypeIntent.setDataAndType(Uri.fromParts("file", "", null),
					mimeType);
			PackageManager pm = mContext.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(mimetypeIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() == 0) {
				iconView.setImageResource(R.drawable.ic_download_misc_file_type);
			} else {
				Drawable icon = list.get(0).activityInfo.loadIcon(pm);
				iconView.setImageDrawable(icon);
			}
			iconView.setVisibility(View.VISIBLE);
		}
	}

	private void setTextForView(View v, int viewId, String text) {
		// The id must exist in the view, or the cast result is null and setText fails.
		TextView tView = (TextView) v.findViewById(viewId);
		tView.setText(text);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newView();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Points mCursor at the cursor CursorAdapter has already moved to this row, so the
		// one-argument bindView reads the right data.
		mCursor = cursor;
		bindView(view);
	}

	private void setViewImageAndTag(ImageView v, String imageUri) {
		if (imageUri != null && imageUri.length() > 0) {
			// Empty or null URIs clear the tag, so a recycled view does not keep the previous
			// row's thumbnail URI.
			v.setTag(R.id.ic__uri, Uri.parse(imageUri));
		} else {
			v.setTag(R.id.ic__uri, null);
		}
	}

	/**
	 * if true, the head element should be an indeterminate progress bar, and no
	 * real elements should show
	 */
	private void setIndeterminateLoading(boolean indeterminate) {
		// Notifies only on a real change; invalidated and then changed makes the list drop its old
		// views and query the count again.
		if (indeterminate != mShowIndeterminate) {
			mShowIndeterminate = indeterminate;
			notifyDataSetInvalidated();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mShowIndeterminate ? 1 : super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!mShowIndeterminate) {
			// The spinner is never handed back as a convertView, so a real row is not bound into
			// the ProgressBar.
			return super.getView(position, convertView == mIndeterminate ? null : convertView, parent);
		}
		if (mIndeterminate == null) {
			mIndeterminate = new ProgressBar(mContext);
		}
		return mIndeterminate;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the spinner row reports itself as disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mShowIndeterminate ? false : super.isEnabled(position);
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Loading shows when the cursor is null or its row count differs from the expected count,
		// e.g. expected 5 with 3 rows gives the spinner; here the mode is set before the swap,
		// while changeCursor sets it after.
		setIndeterminateLoading(cursor == null || isNotShowingExpectedCount(cursor));
		return super.swapCursor(cursor);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		setIndeterminateLoading(cursor == null || isNotShowingExpectedCount(cursor));
	}

	private boolean isNotShowingExpectedCount(Cursor c) {
		// An expected count of -1 turns the check off, so only a null cursor can then trigger the
		// spinner.
		return ((c != null) && (mExpectedCount > -1) && (c.getCount() != mExpectedCount));
	}

	public void setExpectedCount(int expectedCount) {
		mExpectedCount = expectedCount;
		// Tests mCursor, which is the constructor's cursor or the one last bound, not necessarily
		// the cursor most recently swapped in.
		setIndeterminateLoading(mCursor == null || isNotShowingExpectedCount(mCursor));
	}
}
