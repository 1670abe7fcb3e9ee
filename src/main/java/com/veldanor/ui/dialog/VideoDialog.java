/*
 * Shows a popup for one or more videos, with a play button and, for MP4 only, a cache button, plus
 * up to four recommended-game tiles read from InitHandler.obj. Every click first dismisses the
 * dialog and then does one of four things: starts a player, opens a finished cached file, queues
 * the video in the activity's download manager and switches Main to its cache list, or queues a
 * game APK in the system DownloadManager. getDownloadId finds an earlier download by URL and
 * stores its local file in cachedLocalUri, which the play path reads right after. Tile icons load
 * through ImageCache; the listener is registered in show and removed in dismiss, and
 * mImageViewsToLoad holds the tiles still waiting for an image.
 */
package com.veldanor.ui.dialog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veldanor.ESportApp;
import com.veldanor.R;
import com.veldanor.cache.ImageCache;
import com.veldanor.httphandler.InitHandler;
import com.veldanor.httphandler.TongjiHandler;
import com.veldanor.ui.activity.Main;
import com.veldanor.ui.activity.VideoPlayer;
import com.veldanor.ui.activity.WEBVideoPlayer;
import com.veldanor.utils.CommonUtils;
import com.veldanor.utils.Constant.Config;
import com.veldanor.utils.Constant.PLAYDATA;
import com.veldanor.utils.Constant.TONGJI_TYPE;
import com.veldanor.utils.Constant.VIDEO_TYPE;
import com.veldanor.utils.ToastShow;
import com.veldanor.utils.mLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.playdata.PlayDataAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDialog extends Dialog implements ImageCache.OnImageLoadListener, android.view.View.OnClickListener {

	private static final String aTag = VideoDialog.class.getSimpleName();
	private Main activity;
	private ListView listView;
	private BtnAdapter mBtnAdapter;
	/**
	 * One map per video row, with keys type, thumb, title, url, video_code and optionally
	 * des_title; setData replaces the whole list each time.
	 */
	private List<Map<String, String>> videos = new ArrayList<Map<String, String>>();
	private boolean exist = false;
	/* local file of the download that getDownloadId found last */
	private String cachedLocalUri;
	private ImageCache mCache;
	
	
	/**
	 * Per-row view holder so recycled rows skip findViewById.
	 */
	class Holder {
		public Button btn01;
		public Button btn02;
	}
	
	
	public VideoDialog(Main activity) {
		super(activity, R.style.videoDialog);
		this.activity = activity;
		final Window dialogWindow = getWindow();
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
				| WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// requestFeature has to run before setContentView, or the framework throws.
		dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.dialog_video);
		listView = (ListView) findViewById(R.id.btn_list);
		mBtnAdapter = new BtnAdapter();
		listView.setAdapter(mBtnAdapter);
		findViewById(R.id.btn_close).setOnClickListener(this);
		findViewById(R.id.btn_mydownload).setOnClickListener(this);
		findViewById(R.id.btn_mydownload).getLayoutParams().height = (int) (63f * Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_mydownload).getLayoutParams().width = (int) (75f * Config.DISPLAY_WIDTH_RATION);
		mCache = ImageCache.getInstance(activity.getApplicationContext());
		// Game tiles are filled once here; onImageLoaded refreshes them later.
		updateGames();
	}

	/**
	 * Accepts two bundle shapes: a "videos" key holding a JSON array string, or flat keys for a
	 * single video, where "img" is stored as "thumb". A malformed array throws JSONException to
	 * the caller, and a null bundle changes nothing.
	 */
	public void setData(Bundle b) throws Exception {
		if (null != b) {
			videos.clear();
			if (b.containsKey("videos")) {
				JSONArray jArray = new JSONArray(b.getString("videos"));
				if (null != jArray) {
					for (int i = 0; i < jArray.length(); i++) {
						videos.add(CommonUtils.getInstance().JSONObject2Map(
								jArray.getJSONObject(i)));
					}
				}
			} else {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", b.getString("type"));
				map.put("thumb", b.getString("img"));
				map.put("title", b.getString("title"));
				map.put("url", b.getString("url"));
				map.put("video_code", b.getString("video_code"));
				videos.add(map);
			}
			// The "my downloads" button shows only while the main tab is radio_button1.
			findViewById(R.id.btn_mydownload).setVisibility(
					(Main.mMainTab == R.id.radio_button1) ? View.VISIBLE
							: View.GONE);
			// With three or more rows the list gets a fixed height and scrolls. For example, a
			// ratio of 1.5 gives 246 × 1.5 − 2 = 367 pixels. Fewer rows use wrap_content.
			if (mBtnAdapter.getCount() >= 3) {
				listView.getLayoutParams().height = (int) (246f * Config.DISPLAY_WIDTH_RATION) - 2;
			} else {
				listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			mBtnAdapter.notifyDataSetChanged();
			if (CommonUtils.getInstance().isWifiActive()) {
				findViewById(R.id.dialog_netstatus_wifi).setVisibility(
						View.VISIBLE);
				findViewById(R.id.dialog_netstatus_not_wifi).setVisibility(
						View.GONE);
			} else {
				findViewById(R.id.dialog_netstatus_wifi).setVisibility(
						View.GONE);
				findViewById(R.id.dialog_netstatus_not_wifi).setVisibility(
						View.VISIBLE);
			}
			
			// A "title" key wins; otherwise both team names form the title, e.g. "A VS B". If
			// neither is present, the previous title stays.
			if (null != b && b.containsKey("title")) {
				((TextView) findViewById(R.id.dialog_title)).setText(b.getString("title"));
			} else if(b.containsKey("name01") && b.containsKey("name02")) {
				((TextView) findViewById(R.id.dialog_title)).setText(b.getString("name01")+" VS "+b.getString("name02"));
			}
		}
	}

	@Override
	public void show() {
		// Registering here and unregistering in dismiss means image callbacks arrive only while
		// the dialog is showing.
		mCache.registerOnImageLoadListener(this);
		super.show();
	}

	@Override
	public void dismiss() {
		mCache.unregisterOnImageLoadListener(this);
		super.dismiss();
	}

	class BtnAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are identified through the map tags instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> map = videos.get(position);
			Holder holder = null;
			if (null != convertView) {
				holder = (Holder) convertView.getTag();
			} else {
				convertView = View.inflate(getContext(),
						R.layout.item_video_dialog_btn, null);
				holder = new Holder();
				convertView.setTag(holder);
				holder.btn01 = (Button) convertView
						.findViewById(R.id.dialog_btn_play);
				holder.btn02 = (Button) convertView
						.findViewById(R.id.dialog_btn_cache);
				holder.btn01.getLayoutParams().height = (int) (82f * Config.DISPLAY_WIDTH_RATION);
				holder.btn02.getLayoutParams().height = (int) (82f * Config.DISPLAY_WIDTH_RATION);
			}
			// RTS and WEB hide the cache button with INVISIBLE, which keeps its space, and MP4
			// shows it. If the type is not numeric, only the stack trace is printed and a recycled
			// row keeps its earlier visibility.
			if (map.containsKey("type")) {
				try {
					int type = Integer.valueOf("" + map.get("type"));
					switch (VIDEO_TYPE.get(type)) {
					case RTS:
					case WEB:
						holder.btn02.setVisibility(View.INVISIBLE);
						break;
					case MP4:
						holder.btn02.setVisibility(View.VISIBLE);
						break;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// Both buttons carry the row's map as a tag so onClick can read the video without a
			// position.
			holder.btn01.setTag(map);
			if (map.containsKey("des_title")) {
				holder.btn01.setText("" + map.get("des_title"));
			} else {
				holder.btn01.setText(activity
						.getString(R.string.btn_play));
			}
			holder.btn02.setTag(map);
			holder.btn01.setOnClickListener(VideoDialog.this);
			holder.btn02.setOnClickListener(VideoDialog.this);
			return convertView;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View view) {
		// The dialog is dismissed for every click, including game tiles, before the click is
		// handled.
		dismiss();
		switch (view.getId()) {
		case R.id.dialog_btn_cache: {
			Map<String, String> map = (Map<String, String>) view.getTag();
			String url = map.get("url");
			try {
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (!url.startsWith("http://")) {
				Toast.makeText(activity, R.string.toast_download_http,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// An existing record with the same URL, finished or not, counts as already cached and
			// also stops before the list switch.
			if (Long.MIN_VALUE != getDownloadId(url)) {
				ToastShow.show(R.string.toast_already_cached);
				break;
			}
			Uri srcUri = Uri.parse(url);
			com.jallemex.providers.DownloadManager.Request request = new com.jallemex.providers.DownloadManager.Request(
					srcUri);
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS, "/");
			if (map.containsKey("thumb")) {
				request.setThumb(map.get("thumb"));
			}
			if (map.containsKey("title")) {
				request.setDistitle(map.get("title"));
			}
			if (map.containsKey("video_code")) {
				mLog.d(aTag, "VIDEO_CODE : "
						+ map.get("video_code"));
				request.setVideoCode(Integer.valueOf(""
						+ map.get("video_code")));
			}
			activity.mDownloadManager.enqueue(request);
		}
		// after queueing the download, go on to show the download list
		case R.id.btn_mydownload:
			// Switches Main to the cache view. It hides the usual views, shows the edit, cache,
			// grid and back views, checks the cache radio, and calls onCheckedChanged directly so
			// the tab logic runs. Pull to refresh is then disabled.
			activity.updateVisible(false, Main.resIdToHide);
			activity.updateVisible(true, R.id.btn_edit,
					R.id.video_cache_layout, R.id.video_gridview, R.id.btn_back);
			((RadioButton) activity.findViewById(R.id.radio_over_cache))
					.setChecked(true);
			activity.onCheckedChanged((CompoundButton) activity.findViewById(R.id.radio_over_cache), true);
			activity.enablePullToRefresh(Mode.DISABLED);
			break;
		// The type must be numeric and known to VIDEO_TYPE for play to pick a player.
		case R.id.dialog_btn_play:
			Map<String, String> map = (Map<String, String>) view.getTag();
			int type = Integer.valueOf(map.get("type"));
			String url = map.get("url");
			String video_code = map.get("video_code");
			switch (VIDEO_TYPE.get(type)) {
			case RTS:
			case MP4:
				Uri uri = Uri.parse(url);
				String cachedUrl = url; // the cache button keeps the url decoded
				try {
					cachedUrl = URLDecoder.decode(url, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The raw URL is decoded to match the form the cache button stored. getDownloadId
				// sets cachedLocalUri only when it finds a match, so a non-null value here belongs
				// to this URL and means the download finished. That case opens the local file and
				// returns, which skips the play counters below.
				if (Long.MIN_VALUE != getDownloadId(cachedUrl) && cachedLocalUri != null) {
					TongjiHandler.persistData(TONGJI_TYPE.SAISHI_SHIPIN_CACGE,
							""+video_code);
					activity.openCacheFile(Uri.parse(cachedLocalUri));
					return;
				}
				Intent intent = new Intent(activity, VideoPlayer.class);
				intent.setData(uri);
				activity.startActivityForResult(intent, activity.REQUEST_CODE);
				break;
			// The web player receives the URL as an extra, not as intent data.
			case WEB:
				Intent intent1 = new Intent(activity, WEBVideoPlayer.class);
				intent1.putExtra("url", url);
				activity.startActivityForResult(intent1, activity.REQUEST_CODE);
				break;
			}
			// Both play counters are recorded after every non-cached play path.
			PlayDataAgent.onEvent(activity, PLAYDATA.video_clicked_count);
			TongjiHandler.persistData(TONGJI_TYPE.SAISHI_SHIPIN,""+video_code);
			break;
		// Game tiles carry the JSONObject that initItemGame set as their tag.
		case R.id.item_01:
		case R.id.item_02:
		case R.id.item_03:
		case R.id.item_04:
			mLog.d(aTag, "item_01");
			if (null != view.getTag()) {
				JSONObject o = (JSONObject) view.getTag();
				if (null != o && o.has("url")) {
					try {
						if (o.has("game_ad_code")) {
							TongjiHandler.persistData(TONGJI_TYPE.TUIJIAN_YINGYONG, ""+o.getInt("game_ad_code"));
						}
						// Without a network nothing happens apart from the optional ad statistic.
						if (CommonUtils.getInstance().isNetworkAvailable()) {
							android.widget.Toast.makeText(ESportApp.self.getApplicationContext(),
									R.string.toast_download_game,
									android.widget.Toast.LENGTH_SHORT).show();
							DownloadManager downloadManager = (DownloadManager) ESportApp.self
									.getSystemService(Context.DOWNLOAD_SERVICE);
							String apkUrl = o.getString("url");
							mLog.d(aTag, "download url : " + apkUrl);
							DownloadManager.Request request = new DownloadManager.Request(
									Uri.parse(apkUrl));
							// Android 10 and later take only a standard directory here
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
									"Esports/" + new File(o.getString("name")).getName() + ".apk");
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
							downloadManager.enqueue(request);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Queries the downloads visible in the downloads UI, sorted by total size descending, and
	 * compares each COLUMN_URI exactly with the given URL. On the first match it sets
	 * cachedLocalUri, which is null unless the status is STATUS_SUCCESSFUL, and returns the row
	 * id. With no match it returns the Long.MIN_VALUE sentinel and leaves cachedLocalUri
	 * unchanged. The cursor is closed on both paths.
	 */
	private long getDownloadId(String url) {
		com.jallemex.providers.DownloadManager.Query cachedQuery = new com.jallemex.providers.DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true);
		Cursor mCachedCursor = activity.mDownloadManager.query(cachedQuery
				.orderBy(DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
						DownloadManager.Query.ORDER_DESCENDING));
		int mUriColumnId = mCachedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);
		int mIdColumnId = mCachedCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		mCachedCursor.moveToFirst();
		while (!mCachedCursor.isAfterLast()) {
			mLog.d(aTag, "->" + mCachedCursor.getString(mUriColumnId));
			if (mCachedCursor.getString(mUriColumnId).equals(url)) {
				// only a finished download has a file to play
				cachedLocalUri = mCachedCursor.getInt(mCachedCursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL ? null
						: mCachedCursor.getString(mCachedCursor
						.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
				long id = mCachedCursor.getLong(mIdColumnId);
				mCachedCursor.close();
				return id;
			}
			mCachedCursor.moveToNext();
		}
		mCachedCursor.close();
		return Long.MIN_VALUE;
	}

	/**
	 * Fills at most four tiles, the first children of games_layout, from tuijian_data. Tiles
	 * beyond the array length keep their layout state. Exceptions are printed and leave the tiles
	 * filled so far.
	 */
	private void updateGames() {
		if (null != InitHandler.obj && InitHandler.obj.has("tuijian_data")) {
			JSONArray jArray;
			try {
				jArray = InitHandler.obj.getJSONArray("tuijian_data");
				mLog.d(aTag, "jArray : " + jArray);
				mCache = ImageCache.getInstance(ESportApp.self.getApplicationContext());
				LinearLayout ll = ((LinearLayout) findViewById(R.id.games_layout));
				for (int i = 0; i < jArray.length() && i < 4; i++) {
					ll.getChildAt(i).setOnClickListener(this);
					initItemGame((TextView) ll.getChildAt(i), jArray.getJSONObject(i));
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The JSON object becomes the tile's tag for onClick. Icon and name are set only when both
	 * "thumb" and "name" exist. Names longer than four characters are cut, e.g. "Dragon" becomes
	 * "Drag...".
	 */
	private void initItemGame(TextView child, JSONObject o) throws JSONException, Exception {
		mLog.d(aTag, "initItemGame"+o);
		if (null == child || null == o)
			return;
		child.setTag(o);
		child.setVisibility(View.VISIBLE);
		if (o.has("thumb")  && o.has("name")) {
			updateImage(child, o.getString("thumb"), 80, 80);
			String name = o.getString("name");
			if(null != name) {
				if(name.length() > 4) {
					name = name.substring(0, 4)+"...";
				}
			}
			child.setText(name);
		}
	}

	/**
	 * 下载图片
	 * 
	 * @param v
	 *            下载图片的控件
	 * @param url
	 *            下载图片的地址
	 * @param width
	 *            下载图片的宽
	 * @param height
	 *            下载图片的高
	 * @throws Exception 
	 */
	private void updateImage(View v, String url, int width, int height) throws Exception {
		// An empty or null URL leaves the view as it is.
		if (null == url || 0 == url.length()) {
			return;
		}
		// Any earlier load for this view is cancelled so a late result cannot arrive for the old
		// request.
		if (null != v.getTag(R.id.ic__load_id)) {
			ImageCache.getInstance(ESportApp.self).cancel(
					(Integer) v.getTag(R.id.ic__load_id));
		}
		int id = ImageCache.getInstance(ESportApp.self).getNewID();
		v.setTag(R.id.ic__load_id, id);
		// The new load id and URI are both stored on the view.
		v.setTag(R.id.ic__uri, Uri.parse(url)); // onImageLoaded matches the loaded image by it
		Drawable d = ImageCache.getInstance(ESportApp.self).loadImage(id, Uri.parse(url),
				width, height);
		// A cached drawable is shown at once, scaled by the width ratio as the top compound
		// drawable. Otherwise the view is held by a soft reference until onImageLoaded.
		if (d != null) {
			TextView tv = (TextView)v;
			d.setBounds(0, 0, (int)(width*Config.DISPLAY_WIDTH_RATION), (int)(height*Config.DISPLAY_WIDTH_RATION));
			tv.setCompoundDrawables(null, d, null, null);
		} else {
			mImageViewsToLoad.put(id, new SoftReference<View>(v));
		}
	}

	/* views waiting for images to be downloaded, keyed by load id */
	private final SparseArray<SoftReference<View>> mImageViewsToLoad = new SparseArray<SoftReference<View>>();

	@Override
	public void onImageLoaded(int id, Uri imageUri, Drawable image) {
		mLog.d(aTag, "onImageLoaded");
		// Ids not in the map are ignored. A view already reclaimed is dropped. The URI check keeps
		// an old result from overwriting a view that has since asked for a different image. After
		// applying the image, the entry is removed and updateGames runs again, which calls
		// updateImage for every tile.
		SoftReference<View> ivRef = mImageViewsToLoad.get(id);
		if (null != ivRef) {
			View v = ivRef.get();
			if (null == v) {
				mImageViewsToLoad.remove(id);
			} else {
				mLog.d(aTag, "loading ID " + id + " with an image");
				if (imageUri.equals(v.getTag(R.id.ic__uri))) {
					TextView tv = (TextView)v;
					image.setBounds(0, 0, (int)(80f*Config.DISPLAY_WIDTH_RATION), (int)(80f*Config.DISPLAY_WIDTH_RATION));
					tv.setCompoundDrawables(null, image, null, null);
					v.invalidate();
				}
				mImageViewsToLoad.remove(id);
				updateGames();
			}
		}
	}

}
