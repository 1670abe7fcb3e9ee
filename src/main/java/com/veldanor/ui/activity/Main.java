/*
 * Hosts the app's main screen: four top tabs, a horizontal row of channel buttons built from
 * InitHandler.obj, and content areas whose visibility is swapped as the user moves between them.
 * Checking any tab, channel or cache radio goes through onCheckedChanged, then
 * callDoOncheckChanged, then doOnCheckChanged. That path hides every region in resIdToHide,
 * refills the shared data list from the matching handler singleton, and calls onRefresh when the
 * channel's "frequent" interval has passed. Fresh data comes back as broadcasts to
 * mBroadcastReceiver, which redraws the current tab. RunTimeData keys its per-tab state by the
 * static mMainTab, so mMainTab must be set before rtd is read for a new tab. The activity also
 * drives two download cursors, an auto-advancing banner, a news WebView with comments, and login
 * restore at startup.
 */
package com.veldanor.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.veldanor.ESportApp;
import com.veldanor.R;
import com.veldanor.cache.ImageCache;
import com.veldanor.cache.ImageCache.OnImageLoadListener;
import com.veldanor.cache.ImageLoaderAdapter;
import com.veldanor.cache.SimpleThumbnailAdapter;
import com.veldanor.dynamicgrid.CheeseDynamicAdapter;
import com.veldanor.dynamicgrid.DynamicGridView;
import com.veldanor.httphandler.CommentHandler;
import com.veldanor.httphandler.HuabianHandler;
import com.veldanor.httphandler.InitHandler;
import com.veldanor.httphandler.SaishiDetailHandler;
import com.veldanor.httphandler.SaishiHandler;
import com.veldanor.httphandler.TongjiHandler;
import com.veldanor.httphandler.VideoHandler;
import com.veldanor.httphandler.ZixunHandler;
import com.veldanor.ui.dialog.CommentDialog;
import com.veldanor.ui.dialog.VideoDialog;
import com.veldanor.utils.AsyncHttpUtils;
import com.veldanor.utils.CommonUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.Constant.MEMBER_TYPE;
import com.veldanor.utils.Constant.PLAYDATA;
import com.veldanor.utils.Constant.SAISHI_STATUS;
import com.veldanor.utils.mLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jallemex.providers.DownloadManager;
import com.jallemex.providers.downloads.ui.DownloadAdapter;
import com.playdata.PlayDataAgent;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for most widgets: onClick, onItemClick, onCheckedChanged and
 * onTouch each switch on the view or parent id to find the widget that fired.
 */
@SuppressLint("UseSparseArrays")
public class Main extends Activity implements OnCheckedChangeListener,
		OnLastItemVisibleListener, OnRefreshListener, OnScrollListener,
		OnItemLongClickListener, OnClickListener, OnItemClickListener,
		OnItemSelectedListener, OnImageLoadListener, OnTouchListener {

	/**
	 * Message code for MyHandler that moves the banner gallery one step forward and re-posts
	 * itself every 3000 ms; onResume starts the cycle, onPause removes it, and onTouch holds it
	 * while the gallery is pressed.
	 */
	private static final int UPDATE_BANNER = 10;

	/**
	 * Message code that scrolls the pull-to-refresh scroll view back to the top; scrollTo00()
	 * posts it with a 10 ms delay so the scroll happens after the new content is laid out.
	 */
	private static final int SCROLL_TO00 = 11;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
	 * refreshes its arguments on every later show.
	 */
	private static final int DIALOG_VIDEO = 0;

	private static final int DIALOG_PROGRESS = 1;

	private static final int DIALOG_COMMENT = 2;

	private static final String aTag = Main.class.getSimpleName();

	/**
	 * onActivityResult sets persistUI only when a result comes back with this code.
	 */
	public final int REQUEST_CODE = 1234;

	/**
	 * When true, the next callDoOncheckChanged clears the flag and does nothing else, so the
	 * screen on show before the started activity is kept as it was when onResume runs.
	 */
	private boolean persistUI = false;

	/**
	 * Set by the first back press at the root screen, which shows a quit toast; a second back
	 * press while it is set exits, and any touch clears it again in dispatchTouchEvent.
	 */
	private boolean backed = false;

	public PullToRefreshScrollView mPullRefreshScrollView;

	private ListView listView;

	public RadioGroup cache_ration;

	private RadioGroup main_ration;

	private RadioGroup nav_ration;

	private GridView video_gridView;

	/**
	 * Id of the checked top tab. It is static, so it survives into a new instance of this activity
	 * within the same process, and it selects the branch in onRefresh, updateCommentCount and the
	 * RunTimeData maps.
	 */
	public static int mMainTab = R.id.radio_button0;

	/**
	 * Static nav tag slot; RunTimeData keeps its own per-tab mNavTag map, and that map is what the
	 * methods shown here read.
	 */
	private static Object mNavTag = null;

	private ImageLoaderAdapter mZixunHuabianAdapter;

	/**
	 * One backing list shared by the news list adapter, the match list adapter and the video grid
	 * adapter. Each updateX method clears and refills it, so only the adapter of the view
	 * currently on screen holds rows that fit its layout.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	private ImageLoaderAdapter mGridViewAdapter;

	/**
	 * Pool of nav RadioButtons removed from nav_ration; getNavRaButton pops from it before
	 * inflating a new button, so rebuilding the nav row reuses views.
	 */
	private Stack<RadioButton> nav_stack;

	private Gallery banner;

	private ImageView banner_ad;

	private ListView SaishiListView;

	private ImageLoaderAdapter mSaishiAdapter;

	private RadioGroup banner_ration;

	/**
	 * Pool of banner indicator buttons, reused by updateBannerData in the same way as nav_stack.
	 */
	private Stack<RadioButton> banner_stack;

	private List<Map<String, String>> banner_data = new ArrayList<Map<String, String>>();

	private RadioButton btn_all_zhubo;

	/**
	 * Maps an ImageCache load id to the view waiting for that image. updateImage adds an entry
	 * when the image is not cached yet, and onImageLoaded removes it. Soft references let the
	 * views be collected while a load is pending.
	 */
	private final SparseArray<SoftReference<View>> mImageViewsToLoad = new SparseArray<SoftReference<View>>();

	/**
	 * The two grids on the all-anchors screen; onClick fills their lists lazily from the "video"
	 * section of the init data.
	 */
	private GridView famouse_zhubo;

	private List<Map<String, String>> famouse_zhubo_data = new ArrayList<Map<String, String>>();

	private GridView e_player;

	private List<Map<String, String>> e_player_data = new ArrayList<Map<String, String>>();

	private ImageLoaderAdapter mCachedAdapter;

	private ImageLoaderAdapter mCachingAdapter;

	/**
	 * Downloads that finished successfully, ordered by total_size descending; it backs
	 * mCachedAdapter.
	 */
	private Cursor mCachedCursor;

	/**
	 * Downloads that are running, pending, paused or failed, in the same order; it backs
	 * mCachingAdapter and the bulk start, pause and clear buttons.
	 */
	private Cursor mCachingCursor;

	public DownloadManager mDownloadManager;

	/**
	 * Listens on mSelectedAdapter while the activity is resumed; it saves the selected channel
	 * order and rebuilds the video nav row on each change.
	 */
	private SelectedDataSetObserver mSelectedDataSetObserver = new SelectedDataSetObserver();

	private CheeseDynamicAdapter mSelectedAdapter;

	private CheeseDynamicAdapter mUnselectedAdapter;

	/**
	 * Channels shown in the video tab's nav row, in display order; clicking a cell moves an item
	 * to the end of the other list.
	 */
	private List<JSONObject> selected_data = new ArrayList<JSONObject>();

	/**
	 * Channels from the init data that are not selected, excluding the all-anchors entry, which
	 * becomes btn_all_zhubo's tag instead.
	 */
	private List<JSONObject> unselected_data = new ArrayList<JSONObject>();

	private DynamicGridView selected_gridView;

	private DynamicGridView unselected_gridView;

	private ProgressDialog progressDialog;

	/**
	 * True while the in-progress downloads list is showing. radio_going_cache sets it;
	 * radio_over_cache and a return to the video tab clear it.
	 */
	public boolean progressMode = false;

	/**
	 * Cleared by a load-more pull so that the next scrollTo00() keeps the scroll position; that
	 * call sets it again, so only one scroll-to-top is skipped.
	 */
	private boolean scrollTo00 = true;

	private VideoDialog videoDialog;

	private CommentDialog commentDialog;

	private Button command_static_bg;

	private Button comment_count;

	private WebView webView;

	private HorizontalScrollView hsv;

	private RunTimeData rtd;

	/**
	 * Position of the last clicked news row; updateCommentCount uses it to find the row whose
	 * cached comments_count gets incremented.
	 */
	private int indexOfListViewSelection;

	public MyHandler mMyHandler;

	/**
	 * Per-tab runtime state, keyed first by mMainTab: the chosen nav tag, the list scroll position
	 * for each channel code, and the last request time for each channel code.
	 */
	class RunTimeData {
		private Map<Integer, Map<Integer, Long>> mFrequent = new HashMap<Integer, Map<Integer, Long>>();

		private Map<Integer, Map<Integer, Integer>> mSelection = new HashMap<Integer, Map<Integer, Integer>>();

		private Map<Integer, JSONObject> mNavTag = new HashMap<Integer, JSONObject>();

		/**
		 * Casts to JSONObject, so a tag of any other type throws ClassCastException. A null tag is
		 * stored as null, which makes getNavTag return null for this tab instead of falling back
		 * to the first button.
		 */
		public void cacheNavTag(Object obj) {
			mNavTag.put(mMainTab, (JSONObject) obj);
		}

		/**
		 * When nothing has been cached for the tab, falls back to the tag of the first nav button,
		 * or null if the row is empty or that tag is not a JSONObject. updateInitData's delayed
		 * scroll and doOnCheckChanged's button lookup both rely on this default.
		 */
		public JSONObject getNavTag() {
			if (!mNavTag.containsKey(mMainTab))
				return (nav_ration != null && nav_ration.getChildCount() > 0
						&& nav_ration.getChildAt(0).getTag() != null && nav_ration
						.getChildAt(0).getTag() instanceof JSONObject) ? (JSONObject) nav_ration
						.getChildAt(0).getTag() : null;
			else
				return mNavTag.get(mMainTab);
		}

		/**
		 * Returns 0 when nothing is stored for this tab and channel. A nav tag without "code"
		 * makes getInt throw; the exception is caught and 0 is returned as well.
		 */
		public int getListSelection() {
			int theResult = 0;
			JSONObject tag = getNavTag();
			try {
				if (mSelection.containsKey(mMainTab) && tag != null) {
					Map<Integer, Integer> map = mSelection.get(mMainTab);
					if (map.containsKey(tag.getInt("code")))
						theResult = map.get(tag.getInt("code"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return theResult;
		}

		/**
		 * Creates the tab's map even when there is no current tag; positions are recorded only for
		 * channels whose tag has a "code".
		 */
		public void cacheListSelection(int position) {
			if (!mSelection.containsKey(mMainTab))
				mSelection.put(mMainTab, new HashMap<Integer, Integer>());
			JSONObject tag = getNavTag();
			if (tag != null) {
				try {
					Map<Integer, Integer> map = mSelection.get(mMainTab);
					if (tag.has("code"))
						map.put(tag.getInt("code"), position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Records the current time in ms; doOnCheckChanged compares it against the channel's
		 * "frequent" value in seconds.
		 */
		public void cacheLastRequestTime(int code) {
			if (!mFrequent.containsKey(mMainTab))
				mFrequent.put(mMainTab, new HashMap<Integer, Long>());
			mFrequent.get(mMainTab).put(code, System.currentTimeMillis());
		}

		/**
		 * Returns 0 for a code never requested on this tab, so the first visit to a channel is
		 * treated as overdue and triggers a refresh.
		 */
		public long getLastRequestTime(int code) {
			return !mFrequent.containsKey(mMainTab) ? 0 : (mFrequent
					.get(mMainTab).containsKey(code) ? mFrequent.get(mMainTab)
					.get(code) : 0);
		}
	}

	class SelectedDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			mLog.d(aTag, "SelectedDataSetObserver onChanged");
			// Joins the names of the selected items in adapter order. For example, items A and B
			// give "A,B," and the trailing comma is then removed to give "A,B".
			StringBuffer sb = new StringBuffer();
			try {
				for (Object o : mSelectedAdapter.getItems()) {
					if (o instanceof JSONObject
							&& ((JSONObject) o).has("name")) {
						sb.append(((JSONObject) o).getString("name"));
						sb.append(",");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the last comma is removed; when no item is selected the buffer stays empty and
			// an empty string is stored.
			if (sb.toString().contains(","))
				sb.deleteCharAt(sb.lastIndexOf(","));
			// The saved string is what initVideoSettings reads on the next start to restore the
			// channel order.
			ESportApp.sp.edit()
					.putString("VIDEO_SETTINGS",
							sb.toString()).commit();
			// Rebuilds the nav buttons so the video tab's row follows the new selection at once.
			updateSelectedNav();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases view, adapter and list references and stops ShareSDK. The static mMainTab and
		// editMode are not reset, so they carry over into a later instance.
		super.onDestroy();
		mLog.d(aTag, "onDestroy");
		rtd = null;
		hsv = null;
		ShareSDK.stopSDK(this);
		mPullRefreshScrollView = null;
		cache_ration = null;
		main_ration = null;
		nav_ration = null;
		listView = null;
		SaishiListView = null;
		video_gridView = null;
		mZixunHuabianAdapter = null;
		mSaishiAdapter = null;
		data = null;
		nav_stack = null;
		banner = null;
		banner_ad = null;
		banner_data = null;
		banner_ration = null;
		banner_stack = null;
		btn_all_zhubo = null;
		famouse_zhubo = null;
		e_player = null;
		selected_gridView = null;
		unselected_gridView = null;
		mSelectedAdapter = null;
		mUnselectedAdapter = null;
		selected_data = null;
		unselected_data = null;
		// The video dialog reference is dropped only when the dialog is showing at destroy time.
		if (videoDialog != null && videoDialog.isShowing()) {
			videoDialog.dismiss();
			videoDialog = null;
		}
		hideProgressDialog();
		progressDialog = null;
		webView = null;
		comment_count = null;
		command_static_bg = null;
		((ESportApp) getApplication()).destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLog.d(aTag, "onActivityResult " + requestCode);
		// Any other request code clears persistUI, so only a return with REQUEST_CODE keeps the
		// current screen on the following onResume.
		persistUI = requestCode == REQUEST_CODE ? true : false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d(aTag, "onCreate");
		// ShareSDK is initialized before login() because login's last branch builds a SinaWeibo
		// platform object.
		ShareSDK.initSDK(this);
		login();
		// Starts the init request only when there is no init data yet and the network is up. The
		// UPDATE_INIT_DATA branch of mBroadcastReceiver re-runs initVideoSettings for data that
		// arrives after onCreate.
		if (InitHandler.obj == null
				&& CommonUtils.getInstance().isNetworkAvailable())
			InitHandler.getInstance().request();
		PlayDataAgent.setDebugMode(true);
		PlayDataAgent.onError(this);
		// rtd, mCache and both stacks must exist before the view setup below, because
		// initVideoSettings and getNavRaButton use them.
		rtd = new RunTimeData();
		mCache = ImageCache.getInstance(getApplicationContext());
		nav_stack = new Stack<RadioButton>();
		banner_stack = new Stack<RadioButton>();
		// These are the five actions mBroadcastReceiver handles; the filter is registered in
		// onResume and unregistered in onPause.
		mIntentFilter.addAction("UPDATE_INIT_DATA");
		mIntentFilter.addAction("UPDATE_CONTENT_DATA");
		mIntentFilter.addAction("UPDATE_SAISHI_DATA");
		mIntentFilter.addAction("COMMENT_SUCCESS");
		mIntentFilter.addAction("COMMENT_FAILED");
		// Created before onResume, which posts UPDATE_BANNER to it.
		mMyHandler = new MyHandler(Main.this);
		setContentView(R.layout.activity_main);
		// Sizes are design values scaled by DISPLAY_WIDTH_RATION; with a ratio of 1.5, a height of
		// 43 becomes 64 px after the int cast. nav_layout's height is assigned again further down
		// as 60 × ratio, and that later value is the one kept.
		findViewById(R.id.nav_layout).getLayoutParams().height = (int) (43 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_about).getLayoutParams().height = (int) (63 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_about).getLayoutParams().width = (int) (75 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_back).getLayoutParams().height = (int) (63 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_back).getLayoutParams().width = (int) (100 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_mycached).getLayoutParams().height = (int) (63 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_mycached).getLayoutParams().width = (int) (75 * Constant.Config.DISPLAY_WIDTH_RATION);
		banner_ad = (ImageView) findViewById(R.id.liansai_banner);
		// The league banner is half the screen width tall; a 720 px wide display gives 360 px.
		banner_ad.getLayoutParams().height = Constant.Config.DISPLAY_WIDTH / 2;
		mLog.d(aTag, "banner_ad height : " + banner_ad.getLayoutParams().height);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(this);
		hsv = (HorizontalScrollView) findViewById(R.id.nav_content);
		findViewById(R.id.title_bar).getLayoutParams().height = (int) (63 * Constant.Config.DISPLAY_WIDTH_RATION);
		main_ration = (RadioGroup) findViewById(R.id.main_radio);
		((RadioButton) findViewById(R.id.radio_button0))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button1))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button2))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button3))
				.setOnCheckedChangeListener(this);
		// Every top tab button gets the same scaled height of 56 × ratio.
		for (int i = 0; i < main_ration.getChildCount(); i++)
			main_ration.getChildAt(i).getLayoutParams().height = (int) (56 * Constant.Config.DISPLAY_WIDTH_RATION);
		nav_ration = (RadioGroup) findViewById(R.id.nav_ration);
		findViewById(R.id.nav_layout).getLayoutParams().height = (int) (60 * Constant.Config.DISPLAY_WIDTH_RATION);
		btn_all_zhubo = (RadioButton) findViewById(R.id.btn_all_zhubo);
		btn_all_zhubo.getLayoutParams().height = (int) (55 * Constant.Config.DISPLAY_WIDTH_RATION);
		btn_all_zhubo.getLayoutParams().width = (int) (108 * Constant.Config.DISPLAY_WIDTH_RATION);
		btn_all_zhubo.setOnCheckedChangeListener(this);
		banner_ration = (RadioGroup) findViewById(R.id.banner_indicator);
		banner = (Gallery) findViewById(R.id.banner_gallery);
		banner.getLayoutParams().height = (int) (175 * Constant.Config.DISPLAY_WIDTH_RATION);
		banner.setOnItemSelectedListener(this);
		banner.setOnItemClickListener(this);
		banner.setOnTouchListener(this);
		// The banner gallery binds each map's "url" to the image and "des" to the caption;
		// updateBannerData fills banner_data.
		banner.setAdapter(new ImageLoaderAdapter(new SimpleThumbnailAdapter(
				getApplicationContext(), banner_data,
				R.layout.item_gallery_img, new String[] { "url", "des" },
				new int[] { R.id.img, R.id.des }, new int[] { R.id.img }),
				mCache, new int[] { R.id.img }, 600,
				400));
		// Both the news adapter and the match adapter below wrap the shared data list; which one
		// is on screen depends on which ListView is visible.
		mZixunHuabianAdapter = new ImageLoaderAdapter(new SimpleThumbnailAdapter(
				getApplicationContext(), data, R.layout.item_zixun_huabian,
				new String[] { "img", "title", "sub_title" }, new int[] {
						R.id.img, R.id.title, R.id.subTitle },
				new int[] { R.id.img }), mCache, new int[] { R.id.img }, 136,
				80);
		mSaishiAdapter = new ImageLoaderAdapter(new SimpleThumbnailAdapter(
				getApplicationContext(), data, R.layout.item_saishi_zonghe,
				new String[] { "img", "title", "des" }, new int[] { R.id.img,
						R.id.title, R.id.date }, new int[] { R.id.img }), mCache,
				new int[] { R.id.img }, 100, 80);
		// This one ListView serves both the news tab (radio_button0) and the other list tab
		// (radio_button3), with mZixunHuabianAdapter as its adapter.
		listView = (ListView) findViewById(R.id.listview_zixun_huabian);
		listView.setOnItemClickListener(new ListViewOnItemClick());
		listView.setOnScrollListener(this);
		listView.setAdapter(mZixunHuabianAdapter);
		SaishiListView = (ListView) findViewById(R.id.listview_saishi);
		SaishiListView
				.setOnItemClickListener(new SaishiListViewOnItemClick());
		SaishiListView.setOnScrollListener(this);
		SaishiListView.setAdapter(mSaishiAdapter);
		SaishiListView.setSelector(android.R.color.transparent);
		SaishiListView.setDividerHeight(0);
		// The video grid switches between mGridViewAdapter for online videos and the two download
		// adapters for the cache screen; updateDownloadData and doOnCheckChanged perform the swap.
		video_gridView = (GridView) findViewById(R.id.video_gridview);
		video_gridView.setOnItemClickListener(this);
		video_gridView.setOnScrollListener(this);
		video_gridView.setSelector(android.R.color.transparent);
		mGridViewAdapter = new ImageLoaderAdapter(new SimpleThumbnailAdapter(
				getApplicationContext(), data, R.layout.item_video,
				new String[] { "img", "title" }, new int[] { R.id.video_img,
						R.id.title }, new int[] { R.id.video_img }, this),
				mCache, new int[] { R.id.video_img }, 190,
				150);
		video_gridView.setAdapter(mGridViewAdapter);

		// The download provider is scoped to this package's name.
		mDownloadManager = new DownloadManager(getContentResolver(),
				getPackageName());
		DownloadManager.Query cachedQuery = new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true).setFilterByStatus(
						DownloadManager.STATUS_SUCCESSFUL);
		// The status filter ORs four status flags into one value, so a single query returns rows
		// in any of those states.
		DownloadManager.Query cachingQuery = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true)
				.setFilterByStatus(DownloadManager.STATUS_RUNNING | 
						DownloadManager.STATUS_PENDING | 
						DownloadManager.STATUS_PAUSED | 
						DownloadManager.STATUS_FAILED);
		mCachedCursor = mDownloadManager.query(cachedQuery.orderBy(
				"total_size",
				DownloadManager.Query.ORDER_DESCENDING));
		mCachingCursor = mDownloadManager.query(cachingQuery.orderBy(
				"total_size",
				DownloadManager.Query.ORDER_DESCENDING));
		// When either query returns null, the column indices and both download adapters stay
		// unset, and the cache screen has no adapter to show.
		if (mCachedCursor != null && mCachingCursor != null) {
			startManagingCursor(mCachedCursor);
			startManagingCursor(mCachingCursor);
			// Column indices are read only from mCachedCursor and are then used on both cursors
			// throughout the activity.
			mStatusColumnId = mCachedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
			mIdColumnId = mCachedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
			mLocalUriColumnId = mCachedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
			mMediaTypeColumnId = mCachedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE);
			mReasonColumnId = mCachedCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
			mCachedAdapter = new ImageLoaderAdapter(new DownloadAdapter(
					this, mCachedCursor, this), ImageCache
					.getInstance(getApplicationContext()), new int[] { R.id.video_img },
					100, 100);
			mCachingAdapter = new ImageLoaderAdapter(new DownloadAdapter(
					this, mCachingCursor, this), ImageCache
					.getInstance(getApplicationContext()), new int[] { R.id.video_img },
					100, 100);
		}

		famouse_zhubo = (GridView) findViewById(R.id.famouse_zhubo);
		famouse_zhubo.setOnItemClickListener(this);
		e_player = (GridView) findViewById(R.id.e_player);
		e_player.setOnItemClickListener(this);
		famouse_zhubo
				.setAdapter(new ImageLoaderAdapter(new SimpleThumbnailAdapter(
						getApplicationContext(), famouse_zhubo_data,
						R.layout.item_img, new String[] { "thumb", "name" },
						new int[] { R.id.img, R.id.name },
						new int[] { R.id.img }), mCache, new int[] { R.id.img }, 100,
						100));
		e_player.setAdapter(new ImageLoaderAdapter(new SimpleThumbnailAdapter(
				getApplicationContext(), e_player_data, R.layout.item_img,
				new String[] { "thumb", "name" }, new int[] { R.id.img,
						R.id.name }, new int[] { R.id.img }), mCache,
				new int[] { R.id.img }, 100, 100));

		cache_ration = (RadioGroup) findViewById(R.id.cache_ration);
		((RadioButton) findViewById(R.id.radio_going_cache))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_over_cache))
				.setOnCheckedChangeListener(this);

		// Runs after btn_all_zhubo and nav_stack exist, because it tags btn_all_zhubo and builds a
		// nav button, and before the two CheeseDynamicAdapters below are built from selected_data
		// and unselected_data. Errors are logged, and the grids then start empty.
		try {
			initVideoSettings();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		selected_gridView = (DynamicGridView) findViewById(R.id.selected_grid);
		// Both channel grids use four columns.
		mSelectedAdapter = new CheeseDynamicAdapter(this, selected_data, 4);
		selected_gridView.setAdapter(mSelectedAdapter);
		unselected_gridView = (DynamicGridView) findViewById(R.id.unselected_grid);
		mUnselectedAdapter = new CheeseDynamicAdapter(this, unselected_data, 4);
		unselected_gridView.setAdapter(mUnselectedAdapter);
		// A long press on either grid starts edit mode on both; a short press goes to onItemClick,
		// which moves the channel between the two lists.
		selected_gridView.setOnItemLongClickListener(this);
		unselected_gridView.setOnItemLongClickListener(this);
		selected_gridView.setOnItemClickListener(this);
		unselected_gridView.setOnItemClickListener(this);
		command_static_bg = (Button) findViewById(R.id.command_static_bg);
		command_static_bg.getLayoutParams().height = (int) (47 * Constant.Config.DISPLAY_WIDTH_RATION);
		command_static_bg.getLayoutParams().width = (int) (355 * Constant.Config.DISPLAY_WIDTH_RATION);
		comment_count = (Button) findViewById(R.id.comment_count);
		comment_count.getLayoutParams().height = (int) (47 * Constant.Config.DISPLAY_WIDTH_RATION);
		webView = (WebView) findViewById(R.id.webview_detail);
		setSettings(webView.getSettings());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Every link opens inside the same WebView, and the progress dialog covers each page from
		// start to finish.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation in this WebView, so
				// webView.canGoBack in onBackPressed can step back from a comment page to the
				// article.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showDialog(DIALOG_PROGRESS);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgressDialog();
			}
		});
	}

	@SuppressLint("NewApi")
	private void setSettings(WebSettings setting) {
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		setting.setDisplayZoomControls(false);
		setting.setSupportZoom(true);
		setting.setDomStorageEnabled(true);
		setting.setDatabaseEnabled(true);
		setting.setLoadWithOverviewMode(true);
	}

	/**
	 * Builds the two channel lists from the "video" section of the init data. Nothing happens when
	 * that section or its "data" array is missing.
	 */
	private void initVideoSettings() throws Exception {
		mLog.d(aTag, "initVideoSettings");
		if (InitHandler.obj != null && InitHandler.obj.has("video")) {
			JSONObject o;
			try {
				o = InitHandler.obj.getJSONObject("video");
				if (o != null && o.has("data")) {
					JSONArray jArray = o.getJSONArray("data");
					// On first run there is no saved order, so one is built from each entry's
					// "selection" index. For example, with entries A(selection 1), B(selection 0)
					// and C(selection 5) in an array of length 3, strs becomes [B, A, null], C is
					// dropped as out of range, and "B,A" is saved.
					if (!ESportApp.sp
							.contains("VIDEO_SETTINGS")) {
						String[] strs = new String[jArray.length()];
						for (int j = 0; j < jArray.length(); j++) {
							int selection = jArray.getJSONObject(j).getInt(
									"selection");
							// Two entries with the same selection index leave only the later one
							// in strs.
							if (selection >= 0 && selection < jArray.length())
								strs[selection] = jArray.getJSONObject(j)
										.getString("name");
						}
						StringBuffer sb = new StringBuffer();
						for (String s : strs) {
							// The entry named 全部主播 is never saved in the order; it belongs to
							// btn_all_zhubo rather than to the nav row.
							if (s != null && s.length() > 0
									&& !s.equals("全部主播")) {
								sb.append(s);
								sb.append(",");
							}
						}
						if (sb.toString().contains(","))
							sb.deleteCharAt(sb.lastIndexOf(","));
						ESportApp.sp.edit().putString("VIDEO_SETTINGS", sb.toString()).commit();
					}
					// Rebuilds selected_data in the saved order; a saved name that matches no
					// entry in the data is skipped.
					String[] selectionArray = ESportApp.sp.getString("VIDEO_SETTINGS", "").split(",");
					selected_data.clear();
					for (String s : selectionArray) {
						for (int j = 0; j < jArray.length(); j++)
							if (s.equals(jArray.getJSONObject(j).getString("name")))
								selected_data.add(jArray.getJSONObject(j));
					}
					unselected_data.clear();
					for (int j = 0; j < jArray.length(); j++) {
						// contains compares against the JSONObject instances just added from the
						// same array, so each entry ends up either selected, unselected, or as the
						// all-anchors tag.
						if (!selected_data.contains(jArray.getJSONObject(j)))
							if (jArray.getJSONObject(j).getString("name")
									.equals("全部主播")) {
								getNavRaButton(jArray.getJSONObject(j));
								// btn_all_zhubo's tag is the entry doOnCheckChanged later reads
								// for the video tab's code and refresh interval.
								btn_all_zhubo.setTag(jArray.getJSONObject(j));
								mLog.d(aTag, "btn_all_zhubo.getTag()  :"
										+ btn_all_zhubo.getTag());
							} else
								unselected_data.add(jArray.getJSONObject(j));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public Message ObtainMessage(int what) {
		// Returns null only before onCreate has created the handler.
		return mMyHandler == null ? null : mMyHandler.obtainMessage(what);
	}

	private MyContentObserver mContentObserver = new MyContentObserver();

	private MyDataSetObserver mDataSetObserver = new MyDataSetObserver();

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			// The Handler is created by the field initializer, on the thread that constructs the
			// activity.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			Set<Long> allIds = new HashSet<Long>();
			for (final Cursor cursor : new Cursor[] { mCachedCursor } ) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					allIds.add(cursor.getLong(mIdColumnId));
				}
			}
		}
	}

	// Redraws the download grid whenever a download cursor changes.
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// invalidateViews redraws the visible rows without requerying, so status and progress
			// changes in a download cursor show up in the grid.
			video_gridView.invalidateViews();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle b) {
		Dialog theResult = null;
		switch (id) {
		case DIALOG_VIDEO:

			if (videoDialog == null)
				videoDialog = new VideoDialog(this);
			try {
				videoDialog.setData(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
			theResult = videoDialog;
			break;
		case DIALOG_PROGRESS:
			if (progressDialog == null) {
				// setCancelable lets the back key close the waiting dialog; hideProgressDialog
				// closes it when a page load or the match detail request finishes.
				progressDialog = ProgressDialog.show(this, "", "wating...");
				progressDialog.setCancelable(true);
			}
			theResult = progressDialog;
			break;
		case DIALOG_COMMENT:
			if (commentDialog == null) {
				commentDialog = new CommentDialog(this);
				// While the comment dialog is open, the comment bar and the bottom tabs are
				// hidden; dismissing it shows both again.
				commentDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(DialogInterface dialog) {
								updateVisible(false,
										R.id.comment_static_layout,
										R.id.main_radio);
							}
						});
				commentDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								updateVisible(true, R.id.comment_static_layout,
										R.id.main_radio);
							}
						});
			}
			theResult = commentDialog;
			break;
		default:
			theResult = super.onCreateDialog(id);
			break;
		}
		return theResult;
	}

	private void hideProgressDialog() {
		// Safe to call when the dialog was never created or is already closed, which onResume and
		// the page-finished callback rely on.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_VIDEO:
			if (videoDialog == null)
				videoDialog = new VideoDialog(this);
			try {
				videoDialog.setData(args);
			} catch (Exception e) {
				mLog.d(aTag, "" + e.getMessage());
				e.printStackTrace();
			}
			break;
		case DIALOG_COMMENT:
			if (commentDialog == null) {
				commentDialog = new CommentDialog(this);
				commentDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(DialogInterface dialog) {
								updateVisible(false,
										R.id.comment_static_layout,
										R.id.main_radio);
							}
						});
				commentDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								updateVisible(true, R.id.comment_static_layout,
										R.id.main_radio);
							}
						});
			}
			commentDialog.setTargetCode(args.getInt("target_code"));
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	private void callDoOncheckChanged(CompoundButton buttonView) {
		// Central step for every check event. A pending persistUI is consumed and nothing is
		// redrawn. An unchecked button is checked, which fires onCheckedChanged and re-enters here
		// with the button now checked. An already checked button is rendered directly by
		// doOnCheckChanged.
		if (persistUI) {
			// Always sets persistUI to false here, since this branch runs only when it is true.
			persistUI = persistUI ? false : true;
		} else {
			if (!buttonView.isChecked()) {
				buttonView.setChecked(true);
			} else {
				try {
					doOnCheckChanged(buttonView, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs after both the re-check and the direct render, so the content scrolls back to
			// the top unless a load-more just cleared scrollTo00.
			scrollTo00();
		}
	}

	@Override
	public void onBackPressed() {
		// Back handling in priority order: leave grid edit mode, then return from a sub-screen to
		// the current tab, then step back from comments to the article, and finally require a
		// second press to exit.
		if (unselected_gridView.isEditMode() || selected_gridView.isEditMode()) {
			unselected_gridView.stopEditMode();
			selected_gridView.stopEditMode();
		} else {
			if (findViewById(R.id.all_zhubo_layout).getVisibility() == View.VISIBLE) {
				callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
			} else if (findViewById(R.id.saishi_liansai_layout).getVisibility() == View.VISIBLE) {
				callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
			} else if (findViewById(R.id.webview_detail).getVisibility() == View.VISIBLE) {
				// comment_count stops being clickable once the comment page is opened, so this
				// branch goes back to the article and makes the count clickable again; otherwise
				// back leaves the news detail.
				if (webView.canGoBack() && !comment_count.isClickable()) {
					webView.goBack();
					comment_count.setClickable(true);
				} else {
					callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
				}
			} else if (findViewById(R.id.video_cache_layout).getVisibility() == View.VISIBLE) {
				callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
			} else if (!backed) {
				// Always sets backed to true here, since this branch runs only when it is false.
				backed = backed ? false : true;
				Toast.makeText(getApplicationContext(), R.string.toast_quit,
						Toast.LENGTH_SHORT).show();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch clears the exit flag, so the two back presses must come with no touch in
		// between.
		backed = false;
		return super.dispatchTouchEvent(ev);
	}

	private IntentFilter mIntentFilter = new IntentFilter();

	@Override
	protected void onResume() {
		super.onResume();
		mLog.d(aTag, "onResume");
		PlayDataAgent.onResume(this);
		hideProgressDialog();
		// Broadcasts and image-load callbacks are received only while the activity is resumed;
		// onPause removes both.
		registerReceiver(mBroadcastReceiver, mIntentFilter);
		mCache.registerOnImageLoadListener(this);
		if (mCachedCursor != null && mCachingCursor != null) {
			mCachedCursor.registerContentObserver(mContentObserver);
			mCachedCursor.registerDataSetObserver(mDataSetObserver);
			mCachingCursor.registerContentObserver(mContentObserver);
			mCachingCursor.registerDataSetObserver(mDataSetObserver);
			// Requery refreshes both download lists with changes made while the activity was
			// paused.
			mCachedCursor.requery();
			mCachingCursor.requery();
		}
		// Redraws the current tab each time the activity resumes, unless persistUI is set.
		callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
		mMyHandler.sendEmptyMessage(UPDATE_BANNER);
		// Channel edits are saved only while resumed, because this observer is removed in onPause.
		mSelectedAdapter.registerDataSetObserver(mSelectedDataSetObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLog.d(aTag, "onPause");
		PlayDataAgent.onPause(this);
		unregisterReceiver(mBroadcastReceiver);
		mCache.unregisterOnImageLoadListener(this);
		if (mCachedCursor != null && mCachingCursor != null) {
			mCachedCursor.unregisterContentObserver(mContentObserver);
			mCachedCursor.unregisterDataSetObserver(mDataSetObserver);
			mCachingCursor.unregisterContentObserver(mContentObserver);
			mCachingCursor.unregisterDataSetObserver(mDataSetObserver);
		}
		mMyHandler.removeMessages(UPDATE_BANNER);
		mSelectedAdapter.unregisterDataSetObserver(mSelectedDataSetObserver);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mLog.d(aTag, "onReceive");
			if (intent != null) {
				// Init data arriving after onCreate rebuilds the channel lists, and the current
				// tab is redrawn from the new data.
				if ("UPDATE_INIT_DATA".equals(intent.getAction())) {
					mLog.d(aTag, "onReceive UPDATE_INIT_DATA");
					try {
						initVideoSettings(); // onCreate may have run before the tab data came
					} catch (Exception e) {
						e.printStackTrace();
					}
					callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
				} else if ("UPDATE_CONTENT_DATA".equals(intent
						.getAction())) {
					mLog.d(aTag, "onReceive UPDATE_CONTENT_DATA");
					// Redraws only the content of the checked top tab, using the channel currently
					// cached in rtd.
					switch (main_ration.getCheckedRadioButtonId()) {
					case R.id.radio_button0:
						updateListView(ZixunHandler.getInstance()
								.getDataByTag(rtd.getNavTag()));
						break;
					case R.id.radio_button1:
						updateGridView(CommonUtils.getInstance().JArray2List(
								VideoHandler.getInstance().getDataByTag(
										rtd.getNavTag())));
						break;
					case R.id.radio_button2:
						updateSaishiListView(SaishiHandler.getInstance()
								.getDataByTag(rtd.getNavTag()));
						break;
					case R.id.radio_button3:
						updateListView(HuabianHandler.getInstance()
								.getDataByTag(rtd.getNavTag()));
						break;
					}
					// Scrolls back to the top after new content unless the data came from a
					// load-more pull.
					scrollTo00();
				} else if ("UPDATE_SAISHI_DATA".equals(intent
						.getAction())) {
					mLog.d(aTag, "onReceive UPDATE_SAISHI_DATA");
					// Closes the waiting dialog opened by showSaishiDetail. The detail is built
					// only when both the match data and the banner URL are present.
					hideProgressDialog();
					if (SaishiDetailHandler.obj != null
							&& SaishiDetailHandler.ad != null) {
						try {
							updateLiansaiDetail();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if ("COMMENT_SUCCESS".equals(intent
						.getAction())) {
					Toast.makeText(getApplicationContext(), "发送成功",
							Toast.LENGTH_LONG).show();
					// A non-clickable count means the comment page is showing, so it is reloaded
					// to include the new comment.
					if (!comment_count.isClickable())
						webView.reload();
					try {
						updateCommentCount();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("COMMENT_FAILED".equals(intent
						.getAction())) {
					Toast.makeText(getApplicationContext(), "发送失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private ImageCache mCache;
	
	private int mStatusColumnId,mIdColumnId,mLocalUriColumnId,
	mMediaTypeColumnId,mReasonColumnId;

	/**
	 * Opening and closing a read descriptor checks that the cached file can be opened before the
	 * player starts; a missing or unreadable file just leaves the player unopened.
	 */
	public void openCacheFile(Uri url) {
		try {
			ParcelFileDescriptor pfd = getContentResolver()
					.openFileDescriptor(url, "r");
			pfd.close();
			Intent intent = new Intent(this, VideoPlayer.class);
			intent.setData(url);
			startActivity(intent);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long id) {
		switch (parent.getId()) {
		case R.id.banner_gallery:
			// Banner items carry a Map tag with "type" and "event". The type picks how the event
			// is read: a match code, a JSON object for an in-app article, a JSON object with a
			// video type and url, or a URI opened outside the app.
			if (view.getTag() != null && view.getTag() instanceof Map) {
				Map tag = (Map) view.getTag();
				if (tag.containsKey("type") && tag.containsKey("event")) {
					// The click is recorded before the type is read, so a banner item whose type
					// fails to parse is still counted.
					TongjiHandler.persistData(Constant.TONGJI_TYPE.LUNBO, ""
							+ tag.get("ad_id"));
					try {
						int type = Integer.valueOf("" + tag.get("type"));
						String event = "" + tag.get("event");
						mLog.d(aTag, "type : " + type + " event : " + event);
						switch (Constant.CLICK_TYPE.get(type)) {
						case CODE:
							showSaishiDetail(Integer.valueOf(event));
							break;
						case WEB:
							if (event != null && event.length() > 0) {
								JSONObject o = new JSONObject(event);
								mLog.d(aTag,
										o.has("url")
												+ " - "
												+ o.has("target_code")
												+ " - "
												+ o.has("comments_count")
												+ " - "
												+ o.has("comment_url"));
								// An article opens only when the event JSON has all four keys that
								// showNews needs.
								if (o != null && o.has("url")
										&& o.has("target_code")
										&& o.has("comments_count")
										&& o.has("comment_url")) {
									showNews(o.getString("url"),
											o.getString("comment_url"),
											o.getString("comments_count"),
											o.getString("target_code"));
								}
							}
							break;
						case VIDEO:
							JSONObject obj = new JSONObject(event);
							if (obj != null && obj.has("type")
									&& obj.has("url")) {
								int type1 = obj.getInt("type");
								String url = obj.getString("url");
								// RTS and MP4 streams both go to VideoPlayer with the URL as
								// intent data; the WEB type goes to WEBVideoPlayer with the URL as
								// an extra.
								switch (Constant.VIDEO_TYPE.get(type1)) {
								case RTS:
								case MP4:
									Intent intent = new Intent(this,
											VideoPlayer.class);
									Uri uri = Uri.parse(url);
									intent.setData(uri);
									startActivity(intent);
									break;
								case WEB:
									intent = new Intent(this, WEBVideoPlayer.class);
									intent.putExtra("url", url);
									startActivity(intent);
									break;
								}
							}
							break;
						case OUTWEB:
							if (event != null && event.length() > 0) {
								Uri uri = Uri.parse(event);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
							}
							break;
						case NONE:
							break;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case R.id.video_gridview:
			mLog.d(aTag,""+view.getTag(R.id.tag__download__video_code));
			mLog.d(aTag,""+view.getTag(R.id.tag__download__position));
			// On the cache screen the action depends on the row's download status: a failed
			// download restarts, a paused one resumes, a running or pending one pauses, and a
			// finished one plays from its local URI when the finished-downloads radio is checked.
			if (findViewById(R.id.video_cache_layout).getVisibility() == View.VISIBLE && view.getTag(R.id.tag__download__position) != null
					&& view.getTag(R.id.tag__download__video_code) != null) {
				int position = (Integer) view.getTag(R.id.tag__download__position);
				// The row position in the view tag indexes whichever cursor matches the checked
				// cache radio, so the tag must come from that cursor's adapter.
				Cursor cursor = ((RadioButton) findViewById(R.id.radio_over_cache)).isChecked() ? mCachedCursor : mCachingCursor;
				cursor.moveToPosition(position);
				int status = cursor.getInt(mStatusColumnId);
				if (status == DownloadManager.STATUS_FAILED) {
					mDownloadManager.restartDownload(cursor.getLong(mIdColumnId));
				} else if (status == DownloadManager.STATUS_PAUSED) {
					mDownloadManager.resumeDownload(cursor.getLong(mIdColumnId));
				} else if (status == DownloadManager.STATUS_SUCCESSFUL && view.getTag(R.id.tag__download__uri) != null) {
					Uri localUri = Uri.parse(""+view.getTag(R.id.tag__download__uri));
					int video_code = (Integer) view.getTag(R.id.tag__download__video_code);
					mLog.d(aTag, "localUri:" + localUri);
					if (((RadioButton)findViewById(R.id.radio_over_cache)).isChecked()) {
						TongjiHandler.persistData(Constant.TONGJI_TYPE.JIESHUO_SHIPIN_CACHE, "" + video_code);
						openCacheFile(localUri);
					}
				} else if (status == DownloadManager.STATUS_RUNNING
						|| status == DownloadManager.STATUS_PENDING) {
					mDownloadManager.pauseDownload(
							cursor.getLong(mIdColumnId));
				}
			}
			mLog.d(aTag, "gridview clicked!");
			// Rows from the online video adapter carry a Map tag; those are counted and open the
			// video dialog with the map turned into a bundle.
			if (view.getTag() != null && view.getTag() instanceof Map) {
				Map map = (Map) view.getTag();
				TongjiHandler.persistData(Constant.TONGJI_TYPE.JIESHUO_SHIPIN, ""+map.get("video_code"));
				mLog.d(aTag, "map : " + map);
				showDialog(DIALOG_VIDEO, CommonUtils.getInstance().Map2Bundle(
						map));
			}
			break;
		case R.id.selected_grid:
			// The item moves from its position in the selected list to the end of the unselected
			// list. mSelectedAdapter carries SelectedDataSetObserver while resumed, which saves
			// the new order and rebuilds the nav row.
			unselected_data.add(selected_data.remove(index));
			mUnselectedAdapter.set(unselected_data);
			mSelectedAdapter.set(selected_data);
			break;
		case R.id.unselected_grid:
			selected_data.add(unselected_data.remove(index));
			mUnselectedAdapter.set(unselected_data);
			mSelectedAdapter.set(selected_data);
			break;
		case R.id.famouse_zhubo:
		case R.id.e_player:
			if (view.getTag() != null && view.getTag() instanceof Map) {
				Map map = (Map) view.getTag();
				if (map.containsKey("code")) {
					// Finds the nav button whose tag has the same "code" and checks it, which runs
					// that button's listener as if it were tapped. An anchor or player not in the
					// nav row does nothing.
					int code = Integer.valueOf("" + map.get("code"));
					try {
						for (int i = 0; i < nav_ration.getChildCount(); i++) {
							RadioButton rb = (RadioButton) nav_ration
									.getChildAt(i);
							if (rb.getTag() != null
									&& rb.getTag() instanceof JSONObject) {
								JSONObject o = (JSONObject) rb.getTag();
								if (o.has("code") && o.getInt("code") == code) {
									nav_ration.check(rb.getId());
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	private void startVideoPlayer(String url) {
		Intent intent = new Intent(this, VideoPlayer.class);
		Uri uri = Uri.parse("http://imgWNAS0WNAS5WNASfs6.m5wscdn-h.kukuplay.com/ts/39079_1354004699650_1368178515827/playlist.m3u8?sn=YOUR_SN_TOKEN");
		intent.setData(uri);
		startActivity(intent);
	}

	private void updateSelectedNav() {
		// Moves every current nav button into nav_stack before clearing the row, so getNavRaButton
		// reuses them when the row is rebuilt in mSelectedAdapter's order.
		for (int i = 0; i < nav_ration.getChildCount(); i++)
			nav_stack.add((RadioButton) nav_ration.getChildAt(i));
		nav_ration.removeAllViews();
		try {
			for (Object o : mSelectedAdapter.getItems()) {
				if (o instanceof JSONObject)
					nav_ration.addView(getNavRaButton((JSONObject) o));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void removeDownload(Cursor cursor) {
		// A failed or successful download whose local file lies under external storage is only
		// marked deleted. For example, a finished file at a path starting with the external
		// storage directory path goes to markRowDeleted, while a running download or an internal
		// file goes to remove(id).
		int status = cursor.getInt(mStatusColumnId);
		long id = cursor.getLong(mIdColumnId);
		boolean isComplete = status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL;
		String localUri = cursor.getString(mLocalUriColumnId);
		if (isComplete && localUri != null) {
			String path = Uri.parse(localUri).getPath();
			// Membership is a plain string-prefix test on the file path.
			boolean isOnSdCard = path.startsWith(Environment.getExternalStorageDirectory().getPath());
			if (isOnSdCard) {
				mDownloadManager.markRowDeleted(id);
				return;
			}
		}
		mDownloadManager.remove(id);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Each forecast view holds its match target_code in the ic__code tag, set by
		// updateForcastNav.
		case R.id.ic__forcast01__id:
		case R.id.ic__forcast02__id:
			TongjiHandler.persistData(Constant.TONGJI_TYPE.TUIJIAN_BISAI,
					""+view.getTag(R.id.ic__code));
			showSaishiDetail(Integer
					.valueOf(""+view.getTag(R.id.ic__code)));
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_mycached:
			updateVisible(false, resIdToHide);
			updateVisible(true, R.id.btn_edit, R.id.video_cache_layout,
					R.id.video_gridview, R.id.btn_back);
			((RadioButton) findViewById(R.id.radio_over_cache)).setChecked(true);
			onCheckedChanged(
					(CompoundButton) findViewById(R.id.radio_over_cache), true);
			enablePullToRefresh(Mode.DISABLED);
			break;
		case R.id.btn_about:
			startActivity(new Intent(this, About.class));
			break;
		case R.id.btn_all_zhubo:
			enablePullToRefresh(Mode.DISABLED);
			// The two lists are filled only once. Anchors are ordered by their "selection" value
			// and players keep their data order; for example, anchor selections 3, 0 and 7 display
			// as 0, 3, 7, a negative selection is dropped, and a repeated selection keeps only the
			// later anchor.
			if (famouse_zhubo_data.size() == 0
					&& e_player_data.size() == 0) {
				if (InitHandler.obj != null
						&& InitHandler.obj.has("video")) {
					try {
						JSONObject o = InitHandler.obj
								.getJSONObject("video");
						if (o != null && o.has("data")) {
							List<Map<String, String>> list = CommonUtils
									.getInstance().JArray2List(
											o.getJSONArray("data"));
							Map<Integer, Map<String, String>> tmp = new HashMap<Integer, Map<String, String>>();
							for (Map<String, String> map : list) {
								if (MEMBER_TYPE.ZHUBO.get() == Integer
										.valueOf(map.get("type"))) {
									int selection = Integer.valueOf(""
											+ map.get("selection"));
									if (selection >= 0)
										tmp.put(selection, map);
								} else if (MEMBER_TYPE.PLAYER.get() == Integer
										.valueOf(map.get("type"))) {
									e_player_data.add(map);
								}
							}
							int[] tmp_keys = new int[tmp.size()];
							Iterator<Integer> iter = tmp.keySet()
									.iterator();
							for(int i = 0; iter.hasNext();i++){
								tmp_keys[i] = iter.next();
							}
							Arrays.sort(tmp_keys);
							for (int i = 0; i < tmp_keys.length; i++)
								famouse_zhubo_data
										.add(tmp.get(tmp_keys[i]));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				((ImageLoaderAdapter) famouse_zhubo.getAdapter())
						.notifyDataSetChanged();
				((ImageLoaderAdapter) e_player.getAdapter())
						.notifyDataSetChanged();
			}
			// Clearing the nav check means tapping any channel afterwards fires a real check
			// change.
			nav_ration.clearCheck();
			updateVisible(false, resIdToHide);
			updateVisible(true, R.id.btn_all_zhubo, R.id.btn_back,
					R.id.nav_right_layout, R.id.all_zhubo_layout,
					R.id.nav_settings_plus, R.id.nav_layout);
			break;
		case R.id.nav_settings_plus:
			enablePullToRefresh(Mode.DISABLED);
			updateVisible(false, resIdToHide);
			updateVisible(true, R.id.video_settings_layout,
					R.id.btn_all_zhubo, R.id.nav_layout,
					R.id.nav_right_layout, R.id.nav_settings_minus);
			nav_ration.clearCheck();
			btn_all_zhubo.setChecked(false);
			unselected_gridView.stopEditMode();
			selected_gridView.stopEditMode();
			break;
		case R.id.nav_settings_minus:
			updateVisible(false, resIdToHide);
			// Compares references: if the cached nav tag belongs to a channel and its button is
			// still in the row, checking that button restores the channel view; otherwise the
			// whole tab is redrawn.
			if (btn_all_zhubo.getTag() != rtd.getNavTag()) {
				RadioButton rb = (RadioButton) nav_ration
						.findViewWithTag(rtd.getNavTag());
				if (rb != null) {
					rb.setChecked(true);
					break;
				}
			}
			callDoOncheckChanged((CompoundButton) findViewById(mMainTab));
			break;
		case R.id.btn_edit:
			// editMode is static and shared with the grid rows; invalidateViews redraws them so
			// they reflect the new mode.
			if (!editMode) {
				editMode = true;
				updateVisible(true, R.id.btn_over);
				updateVisible(false, R.id.btn_edit);
				video_gridView.invalidateViews();
			}
			break;
		case R.id.btn_over:
			if (editMode) {
				editMode = false;
				updateVisible(false, R.id.btn_over);
				updateVisible(true, R.id.btn_edit);
				video_gridView.invalidateViews();
			}
			break;
		case R.id.btn_clear:
			// Walks every in-progress row and removes or marks it deleted through removeDownload.
			mCachingCursor.moveToFirst();
			while (!mCachingCursor.isAfterLast()) {
				removeDownload(mCachingCursor);
				mCachingCursor.moveToNext();
			}
			break;
		case R.id.btn_begin_all:
			enablePullToRefresh(Mode.DISABLED);
			// Restarts failed downloads and resumes paused ones; running and pending rows are left
			// as they are.
			mCachingCursor.moveToFirst();
			while (!mCachingCursor.isAfterLast()) {
				int status = mCachingCursor.getInt(mStatusColumnId);
				if(status == DownloadManager.STATUS_FAILED){
					mDownloadManager.restartDownload(mCachingCursor.getLong(mIdColumnId));
				}else if(status == DownloadManager.STATUS_PAUSED){
					mDownloadManager.resumeDownload(mCachingCursor.getLong(mIdColumnId));
				}
				mCachingCursor.moveToNext();
			}
			break;
		case R.id.btn_pause_all:
			// Pauses only running and pending rows.
			mCachingCursor.moveToFirst();
			while (!mCachingCursor.isAfterLast()) {
				int status = mCachingCursor.getInt(mStatusColumnId);
				if(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING){
					mDownloadManager.pauseDownload(mCachingCursor.getLong(mIdColumnId));
				}
				mCachingCursor.moveToNext();				
			}
			break;
		case R.id.btn_focus:
			// Followed channel codes are stored as strings in the "FOCUSED" set, and
			// updateVideoZhubo then swaps the follow and unfollow buttons.
			JSONObject obj = rtd.getNavTag();
			if (obj != null && obj.has("code")) {
				try {
					Set<String> focusSet = CommonUtils.getInstance()
							.getStringSet("FOCUSED",
									new HashSet<String>());
					focusSet.add(obj.getString("code"));
					CommonUtils.getInstance()
					.putStringSet(
							"FOCUSED",
							focusSet).commit();
					updateVideoZhubo();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.btn_focus_cancel:
			obj = rtd.getNavTag();
			if (obj != null && obj.has("code")) {
				try {
					Set<String> focusSet = CommonUtils.getInstance()
							.getStringSet("FOCUSED",
									new HashSet<String>());
					focusSet.remove(obj.getString("code"));
					CommonUtils.getInstance()
					.putStringSet(
							"FOCUSED",
							focusSet).commit();
					updateVideoZhubo();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.command_static_bg:
			// Commenting requires a login; without one, a toast is shown and the About screen is
			// opened through the about button's own click.
			if (ESportApp.login){
				Bundle b = new Bundle();
				// The tag holds the article's target_code, set by showNews as a String, and is
				// parsed here to an int for the dialog.
				b.putInt("target_code", Integer
						.valueOf(""+view.getTag()));
				showDialog(DIALOG_COMMENT, b);
			}else{
				Toast.makeText(getApplicationContext(), R.string.toast_login_first, Toast.LENGTH_LONG).show();
				findViewById(R.id.btn_about).performClick();
			}
			break;
		case R.id.comment_count:
			// Turning off clickability marks that the comment page is loaded; onBackPressed and
			// the COMMENT_SUCCESS handler both read this state.
			view.setClickable(false);
			String comment_url = (String) view
					.getTag(R.id.tag__comment__uri);
			mLog.d(aTag, "comment_count clicked with command-url : "
					+ comment_url);
			if (comment_url != null)
				webView.loadUrl(comment_url);
			break;
		case R.id.btn_play_alive:
		case R.id.btn_play_file:
			if (view.getTag() != null && view.getTag() instanceof Map) {
				Map tag = (Map) view.getTag();
				mLog.d(aTag, "tag : " + tag);
				Bundle bb = CommonUtils.getInstance().Map2Bundle(tag);
				mLog.d(aTag, "b : " + bb.toString());
				showDialog(DIALOG_VIDEO, bb);
			}
			break;
		case R.id.btn_delete:
			// The position tag is read against the cursor of whichever cache radio is checked;
			// with neither checked nothing is removed.
			if (view.getTag(R.id.tag__download__position) != null) {
				int position = (Integer) view
						.getTag(R.id.tag__download__position);
				RadioButton radio_going_cache = (RadioButton) findViewById(R.id.radio_going_cache);
				RadioButton radio_over_cache = (RadioButton) findViewById(R.id.radio_over_cache);
				if (radio_going_cache.isChecked()) {
					mCachingCursor.moveToPosition(position);
					removeDownload(mCachingCursor);
				} else if (radio_over_cache.isChecked()) {
					mCachedCursor.moveToPosition(position);
					removeDownload(mCachedCursor);
				}
			}
			break;
		}
	}
	
	private void sortList() {

	}

    private void handleItemClick(Cursor cursor) {
        // Maps the row's download status to the same pause, resume or restart action as a click on
        // the cache grid.
        long id = cursor.getInt(mIdColumnId);
        switch (cursor.getInt(mStatusColumnId)) {
        case DownloadManager.STATUS_PENDING:
        case DownloadManager.STATUS_RUNNING:
            mDownloadManager.pauseDownload(id);
            break;
        case DownloadManager.STATUS_PAUSED:
            mDownloadManager.resumeDownload(id);
            break;
        case DownloadManager.STATUS_FAILED:
            mDownloadManager.restartDownload(id);
            break;
        }
    }

	/**
	 * Bumps the comment count of the last clicked row in the cached list JSON stored in
	 * preferences. For example, on radio_button0 with channel code 12 and row 2 holding 5
	 * comments, key "zixun_12" is rewritten with 6 and the list redrawn. Other tabs do nothing,
	 * and a null nav tag throws, which the caller catches.
	 */
	private void updateCommentCount() throws Exception {
		int code = rtd.getNavTag().getInt("code");
		String key = null;
		switch (mMainTab) {
		case R.id.radio_button0:
			key = "zixun_" + code;
			break;
		case R.id.radio_button3:
			key = "huabian_" + code;
			break;
		}
		if(key != null){
			String spStr = ESportApp.sp.getString(key, "");
			if(!"".equals(spStr)){
				JSONArray jArray = new JSONArray(spStr);
				int commentCount = 0;
				// When the stored index is outside the cached array, the array is saved unchanged
				// and the label shows 0.
				if(indexOfListViewSelection >= 0 && indexOfListViewSelection < jArray.length()){
					JSONObject o = jArray.getJSONObject(indexOfListViewSelection);
					commentCount = o.getInt("comments_count") + 1;
					o.put("comments_count", commentCount);
				}
				ESportApp.sp.edit().putString(key, jArray.toString()).commit();
				updateListView(jArray);
				comment_count.setText(Html.fromHtml(getString(R.string.label_comment_count, commentCount)));
			}
		}
	}

	private RadioButton getNavRaButton(JSONObject obj) throws Exception {
		// A recycled button keeps its old check state and view id; only its text, tag and listener
		// are replaced here.
		RadioButton theResult = null;
		if (!nav_stack.isEmpty()) {
			theResult = nav_stack.pop();
		} else {
			theResult = (RadioButton) View.inflate(getApplicationContext(),
					R.layout.item_nav_radiobutton, null);
		}
		if (obj != null && obj.has("name"))
			theResult.setText(obj.getString("name"));
		theResult.setTag(obj);
		// Every nav button reports to this activity, so checking one runs callDoOncheckChanged
		// with its JSONObject tag.
		theResult.setOnCheckedChangeListener(this);
		return theResult;
	}

	private void updateDownloadData(ImageLoaderAdapter adapter) {
		video_gridView.setAdapter(adapter);
	}

	private void updateVideoZhubo() throws Exception {
		// Looks up the nav button tagged with the current channel and fills the anchor header from
		// that tag; nothing changes when no button carries the tag.
		View checkView = nav_ration.findViewWithTag(rtd.getNavTag());
		if (checkView != null && checkView.getTag() != null) {
			JSONObject obj = (JSONObject) checkView.getTag();
			if (obj.has("name"))
				((TextView) findViewById(R.id.zhubo_name)).setText(obj
						.getString("name") + "专区");
			if (obj.has("thumb") && obj.getString("thumb") != null
					&& obj.getString("thumb").length() > 0) {
				ImageView thumb = (ImageView) findViewById(R.id.zhubo_icon);
				updateImage(thumb, obj.getString("thumb"), 75, 75);
			}
			if (obj.has("code")) {
				Set<String> focusSet = CommonUtils.getInstance()
						.getStringSet("FOCUSED",
								new HashSet<String>());
				// The focus state is read from the same "FOCUSED" set that the follow buttons in
				// onClick write.
				boolean focused = focusSet.contains(obj.getString("code"));
				updateVisible(focused, R.id.btn_focus_cancel);
				updateVisible(!focused, R.id.btn_focus);
			}
		}
	}

	/**
	 * Rebuilds the forecast strip from the current channel's "saishi_forcast" field, which holds a
	 * JSON array as a string. At most two entries are shown, with a 1 px divider after the first.
	 */
	private void updateForcastNav() throws Exception {
		mLog.d(aTag, "updateForcastNav");
		JSONObject o = rtd.getNavTag();
		LinearLayout sub_nav_layout = ((LinearLayout) findViewById(R.id.forcast_layout));
		sub_nav_layout.removeAllViews();
		if (o != null && o.has("saishi_forcast")) {
			sub_nav_layout.setVisibility(View.VISIBLE);
			String saishi_forcast = o.getString("saishi_forcast");
			if (saishi_forcast != null && saishi_forcast.length() != 0) {
				JSONArray jArray = new JSONArray(saishi_forcast);
				if (jArray != null) {
					// Each forecast view gets its own id, so onClick can tell the two apart, and
					// takes an equal share of the width through weight 1.
					for (int i = 0; i < jArray.length() && i < 2; i++) {
						o = jArray.getJSONObject(i);
						View v = View.inflate(getApplicationContext(),
								R.layout.item_sub_nav, null);
						v.setId(i == 0 ? R.id.ic__forcast01__id
								: R.id.ic__forcast02__id);
						v.setTag(R.id.ic__code, o.getString("target_code"));
						v.setOnClickListener(this);
						sub_nav_layout.addView(v, new LayoutParams(0,
								ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
						if (i == 0) {
							View divider = new View(getApplicationContext());
							divider.setBackgroundColor(Color.parseColor("#e0e0e0"));
							sub_nav_layout.addView(divider,new LayoutParams(1, LayoutParams.MATCH_PARENT));
						}
						((TextView) v.findViewById(R.id.forcast_title))
								.setText(o.getString("title"));
						((TextView) v.findViewById(R.id.forcast_des))
								.setText(o.getString("des"));
						((TextView) v.findViewById(R.id.team01)).setText(o
								.getString("name01"));
						((TextView) v.findViewById(R.id.team02)).setText(o
								.getString("name02"));
						((TextView) v.findViewById(R.id.state01)).setText(o
								.getString("state01"));
						((TextView) v.findViewById(R.id.state02)).setText(o
								.getString("state02"));
						updateImage(v.findViewById(R.id.team01),
								o.getString("icon01"), 25, 25);
						updateImage(v.findViewById(R.id.team02),
								o.getString("icon02"), 25, 25);
						if (o.has("state")) {
							String s = o.getString("state");
							if (s != null && s.length() > 0) {
								int state = Integer.valueOf("" + s);
								// Only states 0 to 2 are mapped to a colour; other values keep the
								// layout's default colour.
								if (state >= 0 && state < 3) {
									switch (SAISHI_STATUS.get(state)) {
									case NOT_BEGIN:
										((TextView) v
												.findViewById(R.id.forcast_des))
												.setTextColor(getResources()
														.getColor(
																R.color.saishi_not_begin));
										break;
									case ONGOING:
										((TextView) v
												.findViewById(R.id.forcast_des))
												.setTextColor(getResources()
														.getColor(
																R.color.saishi_ing));
										break;
									case OVER:
										((TextView) v
												.findViewById(R.id.forcast_des))
												.setTextColor(getResources()
														.getColor(
																R.color.saishi_over));
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void updateImage(View v, String url, int width, int height)
			throws Exception {
		// Cancels any load still pending for this view, then starts a new one under a fresh id. A
		// cached drawable is applied at once; otherwise the view waits in mImageViewsToLoad for
		// onImageLoaded.
		if (url != null && url.length() != 0) {
			if (v.getTag(R.id.ic__load_id) != null)
				ImageCache.getInstance(getApplicationContext())
						.cancel(((Integer) v.getTag(R.id.ic__load_id)));
			int id = ImageCache.getInstance(getApplicationContext())
					.getNewID();
			v.setTag(R.id.ic__load_id, id);
			Drawable d = ImageCache.getInstance(getApplicationContext())
					.loadImage(id, Uri.parse(url), width, height);
			if (d != null) {
				if (v instanceof TextView) {
					TextView tv = (TextView) v;
					d.setBounds(
							0,
							0,
							(int) (Constant.Config.DISPLAY_WIDTH_RATION * 28),
							(int) (Constant.Config.DISPLAY_WIDTH_RATION * 28));
					tv.setCompoundDrawables(d, null, null, null);
				} else if (v instanceof ImageView) {
					ImageView iv = (ImageView) v;
					iv.setImageDrawable(d);
				}
			} else {
				mImageViewsToLoad.put(id, new SoftReference<View>(v));
			}
		}
	}

	/**
	 * Rebuilds the nav row for a top tab. name is the tab button's tag, used as the key into
	 * InitHandler.obj. The video tab builds its row from the selected channels instead, and the
	 * loop breaks after calling updateSelectedNav once, only when the data array is not empty.
	 */
	private void updateInitData(String name) throws Exception {
		mLog.d(aTag, "updateInitData ->" + name);
		for (int i = 0; i < nav_ration.getChildCount(); i++)
			nav_stack.add((RadioButton) nav_ration.getChildAt(i));
		nav_ration.removeAllViews();
		if (InitHandler.obj != null && !InitHandler.obj.isNull(name)) {
			JSONObject obj = InitHandler.obj.getJSONObject(name);
			if (obj == null || !obj.has("data"))
				return;
			for (int i = 0; i < obj.getJSONArray("data").length(); i++) {
				if (R.id.radio_button1 == mMainTab) {
					updateSelectedNav();
					break;
				} else {
					nav_ration
							.addView(getNavRaButton(obj.getJSONArray("data")
									.getJSONObject(i)));
				}
			}
			for (int i = 0; i < nav_ration.getChildCount(); i++) {
				// On radio_button2 and radio_button3 the buttons share the screen width equally
				// (720 px across 4 buttons gives 180 each); on the other tabs they wrap their text
				// inside the scroll view.
				nav_ration.getChildAt(i).getLayoutParams().width = R.id.radio_button3 == mMainTab
						|| R.id.radio_button2 == mMainTab ? Constant.Config.DISPLAY_WIDTH / nav_ration
						.getChildCount() : LayoutParams.WRAP_CONTENT;
				nav_ration.getChildAt(i).getLayoutParams().height = (int) (60 * Constant.Config.DISPLAY_WIDTH_RATION);
			}
		}
		// Delayed by 10 ms so the new buttons have been laid out before getLeft is read to scroll
		// the current channel into view.
		hsv.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (rtd.getNavTag() != null) {
					RadioButton rb = (RadioButton) nav_ration
							.findViewWithTag(rtd.getNavTag());
					if (rb != null)
						hsv.scrollTo(rb.getLeft(), 0);
				}
			}
		}, 10);
	}

	/**
	 * Rebuilds the banner for the current channel: one indicator per image, reused from
	 * banner_stack where possible. A channel without "imgs" leaves the previous banner as it was.
	 */
	private void updateBannerData() throws JSONException {
		JSONObject obj = rtd.getNavTag();
		if (obj != null && obj.has("imgs")) {
			mLog.d(aTag, "updateBannerData");
			for (int i = 0; i < banner_ration.getChildCount(); i++) {
				banner_stack.add((RadioButton) banner_ration.getChildAt(i));
			}
			banner_ration.removeAllViews();
			for (int i = 0; i < obj.getJSONArray("imgs").length(); i++) {
				if (!banner_stack.isEmpty()) {
					banner_ration.addView(banner_stack.pop());
				} else {
					banner_ration
							.addView((RadioButton) View.inflate(
									getApplicationContext(),
									R.layout.item_rb_indicator, null));
				}
			}
			banner_data.clear();
			banner_data.addAll(CommonUtils.getInstance().JArray2List(
					obj.getJSONArray("imgs")));
			((ImageLoaderAdapter) banner.getAdapter())
					.notifyDataSetChanged();
			// With at least one image the gallery shows the first item and checks the first
			// indicator; otherwise the gallery is hidden.
			if (banner_data.size() > 0 && banner_ration.getChildCount() > 0) {
				banner.setVisibility(View.VISIBLE);
				banner.setSelection(0);
				banner_ration.check(banner_ration
						.getChildAt(0).getId());
			} else {
				banner.setVisibility(View.GONE);
			}
		}
	}

	private void updateListView(JSONArray jArray) {
		// A null array leaves the list unchanged and does not end the pull-to-refresh indicator.
		mLog.d(aTag, "updateListView with null param ? " + (jArray == null));
		if (jArray != null) {
			data.clear();
			data.addAll(CommonUtils.getInstance().JArray2List(jArray));
			mZixunHuabianAdapter.notifyDataSetChanged();
			mPullRefreshScrollView.onRefreshComplete();
		}
	}

	private void updateSaishiListView(JSONArray jArray) {
		// The incoming array only decides whether to update; the rows are read again from
		// SaishiHandler for the current channel.
		if (jArray != null) {
			data.clear();
			data.addAll(CommonUtils.getInstance().JArray2List(
					SaishiHandler.getInstance().getDataByTag(rtd.getNavTag())));
			mSaishiAdapter.notifyDataSetChanged();
			mPullRefreshScrollView.onRefreshComplete();
		}
	}

	/**
	 * Refills the shared list for the online video grid; a null list leaves the grid and the
	 * refresh indicator as they were.
	 */
	private void updateGridView(List<Map<String, String>> list) {
		if (list != null) {
			mLog.d(aTag, "updateGridView : null param ?" + (list == null));
			data.clear();
			data.addAll(list);
			((ImageLoaderAdapter) video_gridView.getAdapter())
					.notifyDataSetChanged();
			mPullRefreshScrollView.onRefreshComplete();
		}
	}
	/**
	 * Static flag for download edit mode, toggled by btn_edit and btn_over and cleared when the
	 * video tab is opened again.
	 */
	public static boolean editMode = false;

	/**
	 * Every region that any screen can swap in. Each screen first hides all of these and then
	 * shows only its own set, so a new region must be added here or it stays visible across
	 * screens.
	 */
	public static final int[] resIdToHide = { R.id.btn_back, R.id.btn_mycached,
		R.id.nav_layout, R.id.btn_all_zhubo, R.id.nav_right_layout,
		R.id.nav_settings_plus, R.id.nav_settings_minus,
		R.id.video_cache_layout, R.id.btn_edit, R.id.btn_over,
		R.id.video_cache_op, R.id.zhubo_layout, R.id.banner_layout,
		R.id.forcast_layout, R.id.listview_zixun_huabian,
		R.id.listview_saishi, R.id.video_gridview, R.id.all_zhubo_layout,
		R.id.video_settings_layout, R.id.webview_detail,
		R.id.saishi_liansai_layout, R.id.comment_static_layout };

	public void updateVisible(boolean visible, int... ids) {
		// Every id must exist in the current layout, since findViewById's result is used without a
		// check.
		for (int i : ids)
			findViewById(i).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.banner_gallery:
			// Keeps the indicator row in step with the gallery, including the automatic steps from
			// MyHandler.
			if (banner_ration != null
					&& banner_ration.getChildCount() > position) {
				RadioButton rb = (RadioButton) banner_ration
						.getChildAt(position);
				banner_ration.check(rb.getId());
			}
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onImageLoaded(int id, Uri imageUri, Drawable image) {
		// Only views registered by updateImage are handled. A collected view just has its entry
		// removed. The image is applied only when its URI equals the view's ic__uri tag, and the
		// entry is removed in either case.
		SoftReference<View> ivRef = mImageViewsToLoad.get(id);
		if (ivRef != null) {
			View v = ivRef.get();
			if (v == null) {
				mImageViewsToLoad.remove(id);
			} else {
				mLog.d(aTag, "loading ID " + id + " with an image");
				if (imageUri.equals(v.getTag(R.id.ic__uri))) {
					if (v instanceof TextView) {
						TextView tv = (TextView) v;
						image.setBounds(0, 0, 32, 32);
						tv.setCompoundDrawables(image, null, null, null);
					} else if (v instanceof ImageView) {
						ImageView iv = (ImageView) v;
						iv.setImageDrawable(image);
					}
					v.invalidate();
				}
				mImageViewsToLoad.remove(id);
				// After a load the current screen's builder is run again, so other images it shows
				// that are now cached get applied too.
				try {
					if (v instanceof TextView) {
						updateForcastNav();
					} else if (v instanceof ImageView) {
						if (findViewById(R.id.saishi_liansai_layout)
								.getVisibility() == View.VISIBLE) {
							updateLiansaiBanner();
						} else if (findViewById(R.id.saishi_liansai_layout)
								.getVisibility() == View.VISIBLE) {
							updateLiansaiBanner();
						} else if (findViewById(R.id.zhubo_layout)
								.getVisibility() == View.VISIBLE) {
							updateVideoZhubo();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Edit mode is started on both grids together, so channels can be rearranged in either
		// one.
		selected_gridView.startEditMode();
		unselected_gridView.startEditMode();
		// consumed, so the press that starts edit mode does not also move the channel across
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			rtd.cacheListSelection(view.getFirstVisiblePosition());
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		JSONObject tag = rtd.getNavTag();
		mLog.d(aTag, "onRefresh tag : " + tag);
		if (tag != null && tag.has("code")) {
			int code = 0;
			try {
				code = tag.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			switch (mMainTab) {
			case R.id.radio_button0:
				mLog.d(aTag,
						"current mode " + refreshView.getCurrentMode());
				if (Mode.PULL_FROM_END == mPullRefreshScrollView
						.getCurrentMode()) {
					ZixunHandler.getInstance().getMore(code);
					scrollTo00 = false;
				} else {
					ZixunHandler.getInstance().refresh(code);
				}

				break;
			case R.id.radio_button1:
				if (Mode.PULL_FROM_END == mPullRefreshScrollView
						.getCurrentMode()) {
					VideoHandler.getInstance().getMore(code);
					scrollTo00 = false;
				} else {
					VideoHandler.getInstance().refresh(code);
				}
				break;
			case R.id.radio_button2:
				if (Mode.PULL_FROM_END == mPullRefreshScrollView
						.getCurrentMode()) {
					SaishiHandler.getInstance().getMore(code);
					scrollTo00 = false;
				} else {
					SaishiHandler.getInstance().refresh(code);
				}
				break;
			case R.id.radio_button3:
				if (Mode.PULL_FROM_END == mPullRefreshScrollView
						.getCurrentMode()) {
					HuabianHandler.getInstance().getMore(code);
					scrollTo00 = false;
				} else {
					HuabianHandler.getInstance().refresh(code);
				}
				break;

			}
		}
	}

	@Override
	public void onLastItemVisible() {

	}

	public void enablePullToRefresh(Mode mode) {
		mPullRefreshScrollView.setMode(mode);
	}
	
	/**
	 * The handler's reference to the activity is used directly for every message and is not
	 * checked for null.
	 */
	static class MyHandler extends Handler {
		Main mActivity;

		MyHandler(Main activity) {
			mActivity = new WeakReference<Main>(activity).get();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_BANNER:
				// Moves to the next banner item and wraps to the start; with 4 items, position 3
				// goes to (3 + 1) % 4 = 0. It reschedules itself even when the banner is empty.
				if (mActivity.banner_data.size() > 0)
					mActivity.banner
							.setSelection((mActivity.banner
									.getSelectedItemPosition() + 1)
									% mActivity.banner_data.size());
				sendEmptyMessageDelayed(UPDATE_BANNER, 3000);
				break;
			case SCROLL_TO00:
				mActivity.mPullRefreshScrollView.getRefreshableView()
						.scrollTo(0, 0);
				break;

			}
		}
	}

	private void scrollTo00() {
		// Skips one scroll-to-top after a load-more pull and then sets the flag again.
		if (scrollTo00) {
			mLog.d(aTag, "scrollTo00");
			mMyHandler.sendEmptyMessageDelayed(SCROLL_TO00, 10);
		} else {
			scrollTo00 = scrollTo00 ? false : true;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Uncheck events are ignored; only the newly checked button is rendered.
		if (isChecked) {
			callDoOncheckChanged(buttonView);
		}
	}

	/**
	 * Renders whatever was checked. Cache radios swap the grid adapter and return. Tabs 0, 2 and 3
	 * set mMainTab, rebuild the nav row and check the channel cached in rtd, which calls back in
	 * for that channel. Channel buttons do not match any case and fall through to the tag branch
	 * below.
	 */
	public void doOnCheckChanged(CompoundButton buttonView, boolean isChecked) throws Exception {
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.btn_all_zhubo:
				return;
			case R.id.radio_over_cache:
				enablePullToRefresh(Mode.DISABLED);
				progressMode = false;
				updateVisible(false, R.id.video_cache_op);
				updateDownloadData(mCachedAdapter);
				return;
			case R.id.radio_going_cache:
				enablePullToRefresh(Mode.DISABLED);
				progressMode = true;
				updateVisible(true, R.id.video_cache_op);
				updateDownloadData(mCachingAdapter);
				return;
			case R.id.radio_button0:
			case R.id.radio_button2:
			case R.id.radio_button3:
				enablePullToRefresh(Mode.BOTH);
				// mMainTab is set before updateInitData and the rtd lookup because both are keyed
				// by it.
				mMainTab = buttonView.getId();
				updateInitData("" + buttonView.getTag());
				RadioButton rb = (RadioButton) nav_ration
						.findViewWithTag(rtd.getNavTag());
				mLog.d(aTag, "null == rb : " + (rb == null));
				if (rb != null) {
					callDoOncheckChanged(rb);
				}
				return;
			case R.id.radio_button1:
				enablePullToRefresh(Mode.BOTH);
				mLog.d(aTag, "dooncheckchanged : radio_button1 is checked");
				mMainTab = buttonView.getId();
				updateVisible(false, resIdToHide);
				updateInitData("" + buttonView.getTag());
				nav_ration.clearCheck();
				btn_all_zhubo.setChecked(true);
				// The video tab opens on the all-anchors entry; if init data has not arrived, its
				// tag is null and the cached nav tag becomes null.
				rtd.cacheNavTag(btn_all_zhubo.getTag());
				updateBannerData();
				video_gridView.setAdapter(mGridViewAdapter);
				if (editMode || progressMode) {
					progressMode = false;
					editMode = false;
					((ImageLoaderAdapter) video_gridView
							.getAdapter()).notifyDataSetChanged();
				}
				updateVisible(true, R.id.nav_layout, R.id.btn_mycached,
						R.id.btn_all_zhubo, R.id.nav_right_layout,
						R.id.nav_settings_plus, R.id.banner_layout,
						R.id.video_gridview);
				JSONObject tag = (JSONObject) btn_all_zhubo.getTag();
				// Refreshes when more than frequent × 1000 ms have passed since the last request
				// for this code. For example, with frequent 60 and a last request 70 s ago, 70000
				// > 60000, so a refresh starts.
				if (tag != null && tag.has("code")
						&& CommonUtils.getInstance().isNetworkAvailable()
						&& tag.has("frequent")
						&& (System.currentTimeMillis() - rtd
								.getLastRequestTime(tag.getInt("code")) > tag
								.getInt("frequent") * 1000))
					onRefresh(mPullRefreshScrollView);
				// break rather than return, but unless radio_button1's tag is a JSONObject the
				// block below is skipped.
				break;
			}
			if (buttonView.getTag() != null
					&& buttonView.getTag() instanceof JSONObject) {
				JSONObject tag = (JSONObject) buttonView.getTag();
				rtd.cacheNavTag(tag);
				updateBannerData();
				updateVisible(false, resIdToHide);
				// Worked out once for the chosen channel; the last request time is recorded only
				// in the branches that go on to refresh.
				boolean request = (CommonUtils.getInstance().isNetworkAvailable()
						&& tag.has("frequent") && (System.currentTimeMillis() - rtd
						.getLastRequestTime(tag.getInt("code")) > tag
						.getInt("frequent") * 1000));
				mLog.d(aTag, "dooncheckchanged request : " + request);
				switch (mMainTab) {
				case R.id.radio_button0:
					enablePullToRefresh(Mode.BOTH);
					updateVisible(true, R.id.nav_layout,
							R.id.banner_layout, R.id.listview_zixun_huabian);
					updateListView(ZixunHandler.getInstance()
							.getDataByTag(rtd.getNavTag()));
					updateForcastNav();
					if (request) {
						rtd.cacheLastRequestTime(tag.getInt("code"));
						onRefresh(mPullRefreshScrollView);
					}
					break;
				case R.id.radio_button1:
					enablePullToRefresh(Mode.BOTH);
					// A single channel is now shown, so the all-anchors button is unchecked,
					// followed by that channel's header and video list.
					btn_all_zhubo.setChecked(false);
					updateVideoZhubo();
					updateGridView(CommonUtils
							.getInstance()
							.JArray2List(
									VideoHandler.getInstance()
											.getDataByTag(rtd.getNavTag())));
					updateVisible(true, R.id.nav_layout,
							R.id.btn_mycached, R.id.btn_all_zhubo,
							R.id.nav_right_layout, R.id.nav_settings_plus,
							R.id.zhubo_layout,
							R.id.video_gridview);
					if (request) {
						rtd.cacheLastRequestTime(tag.getInt("code"));
						onRefresh(mPullRefreshScrollView);
					}
					break;
				case R.id.radio_button2:
					enablePullToRefresh(Mode.BOTH);
					updateVisible(true, R.id.nav_layout,
							R.id.banner_layout, R.id.listview_saishi);
					updateSaishiListView(SaishiHandler.getInstance()
							.getDataByTag(rtd.getNavTag()));
					if (request) {
						rtd.cacheLastRequestTime(tag.getInt("code"));
						onRefresh(mPullRefreshScrollView);
					}
					break;
				case R.id.radio_button3:
					enablePullToRefresh(Mode.BOTH);
					updateVisible(true, R.id.nav_layout,
							R.id.banner_layout, R.id.listview_zixun_huabian);
					updateListView(HuabianHandler.getInstance()
							.getDataByTag(rtd.getNavTag()));
					if (request) {
						rtd.cacheLastRequestTime(tag.getInt("code"));
						onRefresh(mPullRefreshScrollView);
					}
					break;
				}
			}
		}
	}

	/**
	 * Switches to the in-app article view: it stores the target code for the comment button, shows
	 * the comment count as a link to comment_url, and disables pull-to-refresh while the article
	 * is shown.
	 */
	private void showNews(String url, String comment_url,
			String comments_count, String target_code) {
		PlayDataAgent.onEvent(this, PLAYDATA.news_clicked_count);
		TongjiHandler.persistData(Constant.TONGJI_TYPE.WENZHANG,
				target_code);
		enablePullToRefresh(Mode.DISABLED);
		command_static_bg.setTag(target_code);
		comment_count.setClickable(true);
		comment_count.setTag(R.id.tag__comment__uri, comment_url);
		// The count is shown in bold red before the fixed suffix.
		String html = "<b><font color=\"#ff0000\">" + comments_count
				+ "</font></b>热评";
		comment_count.setText(Html.fromHtml(html));
		webView.loadUrl(url);
		updateVisible(false, resIdToHide);
		updateVisible(true, R.id.webview_detail, R.id.btn_back,
				R.id.comment_static_layout);
	}

	class ListViewOnItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position is recorded before the key check, so updateCommentCount targets this
			// row even when the row lacks the keys needed to open the article.
			if (view.getTag() != null) {
				indexOfListViewSelection = position;
				Map<String, String> map = (Map<String, String>) view.getTag();
				if (map.containsKey("url")
						&& map.containsKey("comments_count")
						&& map.containsKey("comment_url")
						&& map.containsKey("target_code")) {
					showNews(map.get("url"), map.get("comment_url"),
							map.get("comments_count"),
							map.get("target_code"));
				}
			}
		}
	}

	class SaishiListViewOnItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			PlayDataAgent.onEvent(Main.this,PLAYDATA.news_clicked_count);
			mLog.d(aTag, "tag : "+view.getTag());
			// Rows without a tag are ignored after the click has already been counted as an event.
			if (view.getTag() == null)
				return;
			Map<String, String> tag = (Map<String, String>) view.getTag();
			TongjiHandler.persistData(
					Constant.TONGJI_TYPE.SAISHI_SHIPIN_LIST, ""
							+ tag.get("target_code"));
			showSaishiDetail(Integer.valueOf(""
					+ tag.get("target_code")));
		}
	}

	private void showSaishiDetail(int code) {
		// The waiting dialog stays up until the UPDATE_SAISHI_DATA broadcast closes it.
		showDialog(DIALOG_PROGRESS);
		SaishiDetailHandler.getInstance().request(code);
	}

	private void updateLiansaiBanner() throws Exception {
		updateImage(banner_ad, SaishiDetailHandler.ad, 480, 160);
	}

	/**
	 * Builds one section per entry of SaishiDetailHandler.obj, each with its own ListView of match
	 * rows, then swaps to the league screen.
	 */
	private void updateLiansaiDetail() throws Exception {
		mLog.d(aTag, "updateLiansaiDetail");
		updateLiansaiBanner();
		LinearLayout lianSaiContainer = (LinearLayout) findViewById(R.id.liansai_container);
		lianSaiContainer.removeAllViews();
		for (int i = 0; i < SaishiDetailHandler.obj.length(); i++) {
			View child = View.inflate(getApplicationContext(),
					R.layout.item_liansai, null);
			lianSaiContainer.addView(child);
			JSONObject o = SaishiDetailHandler.obj.getJSONObject(i);
			if (o.has("name"))
				((TextView) child.findViewById(R.id.title)).setText(o
						.getString("name"));
			if (o.has("des"))
				((TextView) child.findViewById(R.id.des)).setText(o
						.getString("des"));
			if (o.has("content"))
				((ListView) child.findViewById(R.id.listview_liansai))
						.setAdapter(new ImageLoaderAdapter(
								new SimpleThumbnailAdapter(
										getApplicationContext(), CommonUtils
												.getInstance()
												.JSONArray2MapList(
														o.getJSONArray("content")),
										R.layout.item_saishi_liansai,
										new String[] { "icon01", "name01",
												"icon02", "name02", "des",
												"state" }, new int[] {
												R.id.icon01, R.id.name01,
												R.id.icon02, R.id.name02,
												R.id.des,
												R.id.statue },
										new int[] { R.id.icon01, R.id.icon02 },
										this), mCache, new int[] {
										R.id.icon01, R.id.icon02 }, 35, 35));
		}
		updateVisible(false, resIdToHide);
		updateVisible(true, R.id.saishi_liansai_layout, R.id.btn_back);
		final ScrollView saishi_layout_scroller = (ScrollView) findViewById(R.id.saishi_layout_scroller);
		// Delayed so the rebuilt container is laid out before scrolling its ScrollView back to the
		// top.
		saishi_layout_scroller.postDelayed(new Runnable() {
			@Override
			public void run() {
				saishi_layout_scroller.scrollTo(0, 0);
			}
		}, 10);

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.banner_gallery:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMyHandler.removeMessages(UPDATE_BANNER);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mMyHandler.sendEmptyMessageDelayed(UPDATE_BANNER, 3000);
				break;
			}
			break;
		}
		return false;
	}

	/**
	 * Tries to restore a session in a fixed order: a saved account and password are posted to the
	 * login API; otherwise a saved QQ token with at least one second left is reused; otherwise an
	 * existing Sina Weibo session is checked. Success sets ESportApp.login and ESportApp.NickName.
	 */
	public void login() {
		if(!ESportApp.login){
			if(ESportApp.sp.contains("NICKNAME")&&ESportApp.sp.contains("PASSWORD")){
				RequestParams rp = new RequestParams();
				rp.put("a", "user_login");
				rp.put("account", ESportApp.sp.getString("NICKNAME", ""));
				rp.put("password", ESportApp.sp.getString("PASSWORD", ""));
				AsyncHttpUtils.getInstance().post("http://api.esports.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", rp, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String response) {
						mLog.d(aTag, "onSuccess : "+response);
						super.onSuccess(response);
						try {
							JSONObject obj = new JSONObject(response);
							if(obj != null && obj.has("return_num") && obj.has("message")){
								// A return_num of 0 means success; the server's message is toasted
								// in both cases.
								if(obj.getInt("return_num") == 0){
									ESportApp.login = true;
									ESportApp.NickName = ESportApp.sp.getString("NICKNAME", "");
								}
								Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}else if(ESportApp.sp.contains("access_token")&&ESportApp.sp.contains("expires_in")
					&&ESportApp.sp.getLong("expires_in", 0) - System.currentTimeMillis() >= 1000){ // an expired token falls through to Sina
				long expire = ESportApp.sp.getLong("expires_in", 0);
				// The remaining lifetime is passed to the SDK in whole seconds; an expiry 90000 ms
				// ahead becomes "90".
				long l = ((expire - System.currentTimeMillis())/1000);
				if(l > 0){
					String openId = ESportApp.sp.getString("openid", "");
					String access_token = ESportApp.sp.getString("access_token", "");
					ESportApp.mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
					ESportApp.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
					ESportApp.mTencent.setOpenId(openId);
					ESportApp.mTencent.setAccessToken(access_token, ""+l);
					ESportApp.mTencent.login(this, "all", new QQLoginListener());
				}
			}else{
				Platform plat = new SinaWeibo(this);
				if(plat.isValid()) {
					String userName = plat.getDb().getUserName(); 
					if (userName != null) {
						ESportApp.login = true;
						ESportApp.NickName = userName;
						Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	private class QQLoginListener implements IUiListener{

		@Override
		public void onComplete(Object response) {
			mLog.d(aTag,"QQLoginListener onComplete"+response);
			Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
			try {
				// The parse only checks that the response is JSON; if it is not, the user info
				// request is skipped.
				new JSONObject(""+response);
				if (ESportApp.mQQAuth.isSessionValid() && ESportApp.mQQAuth.getQQToken().getOpenId() != null) {
					ESportApp.mInfo = new UserInfo(getApplicationContext(), ESportApp.mQQAuth.getQQToken());
					ESportApp.mInfo.getUserInfo(new QQUserListener());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(getApplicationContext(), e.errorDetail, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			
		}
		
	}
	
	private class QQUserListener implements IUiListener{

		@Override
		public void onComplete(Object response) {
			mLog.d(aTag,"QQUserListener onComplete : "+response);
			try {
				// Login is marked only once the user info response with a nickname has arrived; a
				// response without "nickname" throws after login is already set.
				JSONObject obj = new JSONObject(""+response);
				ESportApp.login = true;
				ESportApp.NickName = obj.getString("nickname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(getApplicationContext(), e.errorDetail, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}
	}
	
	
	/**
	 * Records the comment event and sends the request; mBroadcastReceiver handles the
	 * COMMENT_SUCCESS and COMMENT_FAILED actions, and on success it increments the cached comment
	 * count.
	 */
	public void Comment(String uid,int target_code,String content) {
		PlayDataAgent.onEvent(this,PLAYDATA.comment_clicked_count);
		CommentHandler.getInstance().request(uid, target_code, content);
	}
}
