/*
 * Runs the about screen, which holds local login and registration, QQ and Sina Weibo login, up to
 * five recommended games that download their APK when tapped, and buttons for sharing, following,
 * feedback and the website. Login state lives in the ESportApp statics login and NickName and in
 * the ESportApp.sp preferences. Every login path sets them and then calls updateLoginState to swap
 * the panels. Game icons come from ImageCache under fresh load ids. A load that misses the cache
 * is parked in mImageViewsToLoad and filled in by onImageLoaded, which receives callbacks only
 * between onResume and onPause, and only if updateGames created mCache in onCreate.
 */
package com.veldanor.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.veldanor.ESportApp;
import com.veldanor.R;
import com.veldanor.cache.ImageCache;
import com.veldanor.httphandler.InitHandler;
import com.veldanor.httphandler.TongjiHandler;
import com.veldanor.utils.AsyncHttpUtils;
import com.veldanor.utils.CommonUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.mLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.playdata.PlayDataAgent;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the image-load callback for the game icons and the click handler that every button
 * and game item goes through.
 */
public class About extends Activity implements ImageCache.OnImageLoadListener, View.OnClickListener {
	private static final String aTag = About.class.getSimpleName();
	private static final String FILE_NAME = "/share_pic.jpg";
	/**
	 * Static path of a JPEG copy of the launcher icon, written by initImagePath on a background
	 * thread. It points to the external storage root when that is mounted, otherwise to the app
	 * files dir, and it is null if writing failed.
	 */
	public static String TEST_IMAGE;
	private ImageCache mCache;
	/**
	 * These fields are nulled in onDestroy, so the HTTP callbacks must not assume they are still
	 * set.
	 */
	private EditText email, nickname, reg_password, reg_password_again,
			account, log_password;
	/**
	 * A single progress dialog, created lazily through showDialog(0) and shared by register, login
	 * and zhuxiao. Each request's onFinish hides it.
	 */
	private ProgressDialog pd;

	@Override
	protected void onDestroy() {
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
		email = null;
		nickname = null;
		reg_password = null;
		reg_password_again = null;

		account = null;
		log_password = null;
		// Dismisses the dialog if it is still showing before dropping the reference, so it is not
		// left attached to a dead window.
		hideProgressDialog();
		pd = null;
		mCache = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every dialog request gets the same ProgressDialog. Because pd is
		// kept, it is built only once per activity instance.
		if (pd == null) {
			pd = ProgressDialog.show(this, "", "waiting...");
		}
		return pd;
	}

	/**
	 * Does nothing when no dialog exists or it is already hidden, so callers may call it freely.
	 */
	private void hideProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up login changes made through the ESportApp statics while
		// this screen was in the background.
		updateLoginState();
		PlayDataAgent.onResume(this);
		// mCache stays null when updateGames found no guanyu_data. In that case no listener is
		// registered and icons that missed the cache are never filled in.
		if (mCache != null) {
			mCache.registerOnImageLoadListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlayDataAgent.onPause(this);
		// Loads that finish while paused are not delivered here, and their entries stay in
		// mImageViewsToLoad.
		if (mCache != null) {
			mCache.unregisterOnImageLoadListener(this);
		}
	}

	/**
	 * Called from SDK and HTTP callbacks, so the view work goes through runOnUiThread. It also
	 * hides the progress dialog. When logged in, it shows the welcome tip with NickName and the
	 * logout button and hides the input fields and login buttons; otherwise it does the reverse.
	 */
	private void updateLoginState() {
		runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
						if (ESportApp.login) {
							((TextView) findViewById(R.id.login_tip))
									.setText(getString(R.string.label_welcome,
											ESportApp.NickName));
							updateVisible(true, R.id.login_tip, R.id.btn_zhuxiao);
							updateVisible(false, R.id.login_input_layout,
									R.id.btn_xinzhanghao, R.id.btn_login);
						} else {
							updateVisible(false, R.id.login_tip, R.id.btn_zhuxiao);
							updateVisible(true, R.id.login_input_layout,
									R.id.btn_xinzhanghao, R.id.btn_login);
						}
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any ShareSDK.getPlatform or OnekeyShare use in the click handlers.
		ShareSDK.initSDK(this);
		PlayDataAgent.setDebugMode(true);
		PlayDataAgent.onError(this);
		setContentView(R.layout.activity_about);
		// File I/O and bitmap compression run off the UI thread. TEST_IMAGE is still unset until
		// this thread finishes.
		new Thread() {
			public void run() {
				initImagePath();
			}
		}.start();
		// Every size is a design-pixel value scaled by DISPLAY_WIDTH_RATION and truncated; at a
		// ratio of 1.5 the title bar becomes (int) 94.5 = 94 px. The params are edited before the
		// first layout pass, so no extra layout request follows.
		findViewById(R.id.title_bar).getLayoutParams().height = (int) (63 * Constant.Config.DISPLAY_WIDTH_RATION); // 标题栏
		findViewById(R.id.about_top).getLayoutParams().height = (int) (56 * Constant.Config.DISPLAY_WIDTH_RATION); // "关于我们"
		findViewById(R.id.about_touxiang).getLayoutParams().height = (int) (91 * Constant.Config.DISPLAY_WIDTH_RATION); // "头像"
		findViewById(R.id.about_touxiang).getLayoutParams().width = (int) (91 * Constant.Config.DISPLAY_WIDTH_RATION); // "头像"
		findViewById(R.id.register_touxiang).getLayoutParams().height = (int) (91 * Constant.Config.DISPLAY_WIDTH_RATION); // "头像"
		findViewById(R.id.register_touxiang).getLayoutParams().width = (int) (91 * Constant.Config.DISPLAY_WIDTH_RATION); // "头像"
		findViewById(R.id.about_login_bg).getLayoutParams().height = (int) (138 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.about_login_btn).getLayoutParams().height = (int) (66 * Constant.Config.DISPLAY_WIDTH_RATION); // 登录框
		findViewById(R.id.btn_back).getLayoutParams().height = (int) (63 * Constant.Config.DISPLAY_WIDTH_RATION); // 返回高
		findViewById(R.id.btn_back).getLayoutParams().width = (int) (100 * Constant.Config.DISPLAY_WIDTH_RATION); // 返回宽
		findViewById(R.id.btn_fankui).getLayoutParams().height = (int) (38 * Constant.Config.DISPLAY_WIDTH_RATION); // 意见反馈按钮
		findViewById(R.id.btn_web).getLayoutParams().height = (int) (38 * Constant.Config.DISPLAY_WIDTH_RATION); // 官方网站按钮
		findViewById(R.id.btn_weibo).getLayoutParams().height = (int) (38 * Constant.Config.DISPLAY_WIDTH_RATION); // 官方微博按钮
		findViewById(R.id.btn_share).getLayoutParams().height = (int) (38 * Constant.Config.DISPLAY_WIDTH_RATION); // 分享好友按钮
		findViewById(R.id.btn_fankui).getLayoutParams().width = (int) (403 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_web).getLayoutParams().width = (int) (403 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_weibo).getLayoutParams().width = (int) (403 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.btn_share).getLayoutParams().width = (int) (403 * Constant.Config.DISPLAY_WIDTH_RATION);
		findViewById(R.id.login_bottom).getLayoutParams().height = (int) (146 * Constant.Config.DISPLAY_WIDTH_RATION); // 利用第三方
		findViewById(R.id.register_editbox_bg).getLayoutParams().height = (int) (225 * Constant.Config.DISPLAY_WIDTH_RATION); // 注册编辑框
		findViewById(R.id.register_editbox_bg).getLayoutParams().width = (int) (400 * Constant.Config.DISPLAY_WIDTH_RATION); // 注册编辑框
		findViewById(R.id.register_bottom).getLayoutParams().height = (int) (100 * Constant.Config.DISPLAY_WIDTH_RATION);
		// Runs before onResume so that mCache exists when the listener is registered.
		updateGames();
		email = (EditText) findViewById(R.id.email);
		nickname = (EditText) findViewById(R.id.nickname);
		reg_password = (EditText) findViewById(R.id.reg_password);
		reg_password_again = (EditText) findViewById(R.id.password_again);
		account = (EditText) findViewById(R.id.account);
		log_password = (EditText) findViewById(R.id.password);
		// Starts on the login panel with registration hidden. The logout button stays hidden until
		// updateLoginState runs from onResume.
		updateVisible(true, R.id.login_layout);
		updateVisible(false, R.id.register_layout, R.id.btn_zhuxiao);
	}

	/**
	 * 游戏推荐的更新
	 */
	private void updateGames() {
		// Binds at most five guanyu_data entries, in order, to the first children of games_layout.
		// Extra entries are ignored, and children without an entry stay as the layout left them.
		// Any exception stops the loop, and items bound before it keep their data.
		if (InitHandler.obj != null && InitHandler.obj.has("guanyu_data")) {
			try {
				JSONArray jArray = InitHandler.obj.getJSONArray("guanyu_data");
				mLog.d(aTag, "jArray : " + jArray);
				mCache = ImageCache.getInstance(getApplicationContext());
				LinearLayout ll = (LinearLayout) findViewById(R.id.games_layout);
				// The limit of five matches the click cases item_01 to item_05.
				for (int i = 0; i < jArray.length() && i < 5; i++) {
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
	 * Tags the item with its JSON so that onClick can read url, name and game_ad_code. The item
	 * becomes visible even when thumb or name is missing; its text and icon are then left
	 * untouched.
	 */
	private void initItemGame(TextView child, JSONObject o) throws JSONException, Exception {
		mLog.d(aTag, "initItemGame" + o);
		if (child == null || o == null) {
			return;
		}
		child.setTag(o);
		child.setVisibility(View.VISIBLE);
		if (o.has("thumb") && o.has("name")) {
			// The 80 by 80 is a design size that updateImage scales for the drawable bounds.
			updateImage(child, o.getString("thumb"), 80, 80);
			String name = o.getString("name");
			// Names longer than four characters are cut; for example "ABCDEFG" becomes "ABCD...",
			// while "ABCD" stays as it is.
			if (name != null && name.length() > 4) {
				name = name.substring(0, 4) + "...";
			}
			child.setText(name);
		}
	}

	/**
	 * An empty or null url is a no-op. The view must be a TextView, because hits and later
	 * callbacks cast it to one.
	 */
	private void updateImage(View v, String url, int width, int height) throws Exception {
		if (url == null || url.length() == 0) {
			return;
		}
		// Cancelling the view's earlier load keeps a slow old request from delivering an icon for
		// data that has since been rebound.
		if (v.getTag(R.id.ic__load_id) != null) { // 取消旧的下载
			ImageCache.getInstance(getApplicationContext()).cancel(
				((Integer) v.getTag(R.id.ic__load_id)).intValue());
		}
		int id = ImageCache.getInstance(getApplicationContext()).getNewID();
		v.setTag(R.id.ic__load_id, id);
		v.setTag(R.id.ic__uri, Uri.parse(url)); // onImageLoaded matches the loaded image by it
		Drawable drawable = ImageCache.getInstance(getApplicationContext()).loadImage(id, Uri.parse(url), width, height);
		if (drawable != null) {
			TextView tv = (TextView) v;
			// setCompoundDrawables uses the drawable's own bounds, so they are set first; 80 at a
			// ratio of 1.5 gives a 120 px square.
			drawable.setBounds(0, 0, (int) (width * Constant.Config.DISPLAY_WIDTH_RATION), (int) (height * Constant.Config.DISPLAY_WIDTH_RATION));
			tv.setCompoundDrawables(null, drawable, null, null);
		} else {
			// On a miss the view waits here under its load id until onImageLoaded removes it.
			mImageViewsToLoad.put(id, new SoftReference<View>(v));
		}
	}

	/**
	 * key为加载id, value为此id对应的待更新view，使用SoftReference防止内存泄露
	 */
	private final SparseArray<SoftReference<View>> mImageViewsToLoad = new SparseArray<SoftReference<View>>();

	/**
	 * While registering, back returns to the login panel instead of closing the screen. btn_back
	 * reuses this.
	 */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.register_layout).getVisibility() == View.VISIBLE) {
			updateVisible(true, R.id.login_layout);
			updateVisible(false, R.id.register_layout);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.btn_login:
				// Both fields must be non-empty, otherwise only the toast appears.
				if (account.length() > 0 && log_password.length() > 0) {
					login();
				} else {
					Toast.makeText(getApplicationContext(), R.string.toast_input_invalid, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_xinzhanghao:
				updateVisible(false, R.id.login_layout);
				updateVisible(true, R.id.register_layout);
				break;
			case R.id.register_btn_qq:
			case R.id.btn_qq:
				// The QQ objects are created once and kept in ESportApp statics so they are
				// reused. When the session is already valid, this branch does nothing further.
				if (ESportApp.mQQAuth == null) {
					ESportApp.mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
				}
				if (ESportApp.mTencent == null) {
					ESportApp.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
				}
				if (!ESportApp.mQQAuth.isSessionValid()) {
					// The result comes back through onActivityResult, which forwards it to
					// mTencent, and then reaches QQLoginListener.
					ESportApp.mTencent.login(this, "all", new QQLoginListener());
				}
				break;
			case R.id.register_btn_sina:
			case R.id.btn_sina:
				authorize(new SinaWeibo(this));
				break;
			case R.id.item_01:
			case R.id.item_02:
			case R.id.item_03:
			case R.id.item_04:
			case R.id.item_05:
				mLog.d(aTag, "item_01");
				// Items that were never bound by initItemGame have no tag and are ignored.
				if (view.getTag() != null) {
					JSONObject o = (JSONObject) view.getTag();
					if (o != null && o.has("url")) {
						try {
							// The statistic is recorded before the network check, so a tap counts
							// even when offline.
							if (o.has("game_ad_code")) {
								TongjiHandler.persistData(Constant.TONGJI_TYPE.TUIJIAN_YINGYONG, o.getInt("game_ad_code")+""); // 游戏推荐
							}
							// When offline, no download starts and no toast is shown.
							if (CommonUtils.getInstance().isNetworkAvailable()) {
			                    Toast.makeText(getApplicationContext(), R.string.toast_download_game, Toast.LENGTH_SHORT).show();
			
			                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(o.getString("url")));
			                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			                    mLog.d(aTag, "download url : " + o.getString("url"));
								// The file goes to Downloads/Esports under the raw JSON name plus
								// ".apk".
								request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Esports/" + o.getString("name") + ".apk");
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			                    downloadManager.enqueue(request);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.btn_fankui: // 意见反馈
				startActivity(new Intent(this, FeedBack.class));
				break;
			case R.id.btn_web: // 官方网站
				Uri uri = Uri.parse("http://www.official-site.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case R.id.btn_weibo: // 官方微博
				Platform plat = ShareSDK.getPlatform(getApplicationContext(), "SinaWeibo");
				plat.setPlatformActionListener(new SinaWeiboFollowListener());
				// The thank-you toast appears at once. SinaWeiboFollowListener reports the real
				// outcome later.
				plat.followFriend("1234567890");
				Toast.makeText(getApplicationContext(), "感谢关注电子竞技杂志官方微博", Toast.LENGTH_LONG).show();
				break;
			case R.id.btn_share: // 分享给朋友
				showShare(false, null);
				break;
			case R.id.btn_register: // 直接注册
				// The validator shows its own toast when it rejects the input.
				if (isRegisterInputValid()) {
					register();
				}
				break;
			case R.id.btn_zhuxiao: // 注销
				// Clears the QQ session and its stored token values first. The server logout runs
				// only when local credentials are stored. The Sina account is always removed, and
				// the statics and panels are reset without waiting for the server reply.
				if (ESportApp.mQQAuth != null && ESportApp.mQQAuth.isSessionValid()) {
					ESportApp.mQQAuth.logout(getApplicationContext());
					ESportApp.sp.edit().remove("access_token").commit();
					ESportApp.sp.edit().remove("expires_in").commit();
					ESportApp.sp.edit().remove("openid").commit();
				}
				if (ESportApp.sp.contains("NICKNAME") && ESportApp.sp.contains("PASSWORD")) {
					zhuxiao();
				}
				SinaWeibo sina = new SinaWeibo(getApplicationContext());
				sina.getDb().removeAccount();
				ESportApp.login = false;
				ESportApp.NickName = "";
				updateLoginState();
				break;
		}
	}

	/**
	 * Stores the QQ token and then fetches the user's profile. If a key is missing, a
	 * JSONException stops it midway, and the values committed before that point stay stored.
	 */
	private class QQLoginListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			mLog.d(aTag, "QQLoginListener onComplete");
			try {
				// Concatenating with "" turns the response object into the text that is parsed.
				JSONObject obj = new JSONObject("" + response);
				ESportApp.sp.edit().putString("access_token", obj.getString("access_token")).commit();
				ESportApp.sp.edit().putString("openid", obj.getString("openid")).commit();
				// Stores an absolute expiry in milliseconds: expires_in of 7776000 seconds gives
				// now + 7776000000.
				ESportApp.sp.edit().putLong("expires_in", System.currentTimeMillis() + obj.getLong("expires_in") * 1000).commit();
				if (ESportApp.mQQAuth != null && ESportApp.mQQAuth.isSessionValid()) {
					if (ESportApp.mInfo == null) {
						// mInfo is built once and reused for later logins.
						ESportApp.mInfo = new UserInfo(About.this.getApplicationContext(), ESportApp.mQQAuth.getQQToken());
					}
					ESportApp.mInfo.getUserInfo(new QQUserListener());
				}
			} catch (JSONException e) {
				mLog.d(aTag, e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(About.this.getApplicationContext(), e.errorDetail, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * The success toast is shown before parsing, so it appears even when the nickname key is
	 * missing and the login is not recorded.
	 */
	private class QQUserListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			Toast.makeText(About.this.getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
			mLog.d(aTag, "QQUserListener onComplete : " + response);
			try {
				JSONObject obj = new JSONObject("" + response);
				ESportApp.login = true;
				ESportApp.NickName = obj.getString("nickname");
				updateLoginState();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(About.this.getApplicationContext(), "onError : " + e.errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ESportApp.mTencent != null) {
			// Forwarding here is what lets mTencent deliver the QQ login result to
			// QQLoginListener.
			ESportApp.mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * If the platform is already authorized and has a stored user id, this logs in at once with
	 * that id as the nickname and makes no network call. Otherwise it authorizes with SSO enabled
	 * and fetches the user's own profile, and the result goes to SinaWeiboLoginListener.
	 */
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}
		if (plat.isValid()) { // 如果授权就直接返回
			String userId = plat.getDb().getUserId();
			if (userId != null) {
				mLog.d(aTag, "authorize" + plat.getName() + userId);
				ESportApp.login = true;
				ESportApp.NickName = userId;
				updateLoginState();
				return;
			}
		}
		plat.setPlatformActionListener(new SinaWeiboLoginListener());
		plat.SSOSetting(true);
		plat.showUser(null); // 授权并获取用户信息
	}

	/**
	 * The toast goes through runOnUiThread because this callback may arrive off the UI thread.
	 * Errors and cancels are ignored, so a failed login leaves the panels unchanged.
	 */
	private class SinaWeiboLoginListener implements PlatformActionListener {
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			mLog.d(aTag, "res " + res);
			if (action == 8) { // 获取用户信息
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
					}
				});
				// The nickname comes from the platform's stored user name, not from the res map.
				mLog.d(aTag, ">>>> " + platform.getDb().getUserName());
				ESportApp.login = true;
				ESportApp.NickName = platform.getDb().getUserName();
				updateLoginState();
			}
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}
	}

	/**
	 * Reports the outcome of the follow request started from btn_weibo. On error it shows the
	 * throwable's message.
	 */
	private class SinaWeiboFollowListener implements PlatformActionListener {
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			mLog.d(aTag, "res " + res);
			if (action == 6) { // 关注用户
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "关注电子竞技杂志官方微博成功", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void onError(Platform platform, int action, final Throwable t) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "关注电子竞技杂志官方微博失败:" + t.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}
	}

	/**
	 * Checks run in order: all four fields non-empty, then email format, then matching passwords.
	 * Only the first failure is toasted; an empty nickname together with a bad email shows only
	 * the empty-input toast.
	 */
	private boolean isRegisterInputValid() {
		boolean r = true;
		r = r & (email.length() > 0 && reg_password.length() > 0 && reg_password_again.length() > 0 && nickname.length() > 0);
		if (!r) {
			Toast.makeText(getApplicationContext(), R.string.toast_input_empty, Toast.LENGTH_SHORT).show();
			return r;
		}
		r = r & CommonUtils.getInstance().isEmail(email.getText().toString());
		if (!r) {
			Toast.makeText(getApplicationContext(), R.string.toast_input_email, Toast.LENGTH_SHORT).show();
			return r;
		}
		r = r & (reg_password.getText().toString().equals(reg_password_again.getText().toString()));
		if (!r) {
			Toast.makeText(getApplicationContext(), R.string.toast_input_password, Toast.LENGTH_SHORT).show();
			return r;
		}
		return r;
	}

	/**
	 * GONE, not INVISIBLE, so hidden panels take no space. Every id must exist in the current
	 * layout.
	 */
	private void updateVisible(boolean visible, int... ids) {
		for (int id : ids)
			findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Posts user_reg. When return_num is 0, it stores ACCOUNT, PASSWORD and NICKNAME, fills the
	 * login fields with the nickname and password, and logs in automatically. The server's message
	 * is toasted whatever the result, while a reply without return_num or message shows nothing.
	 */
	private void register() {
		showDialog(0);
		// the reply may come after onDestroy has dropped the fields
		final String mail = email.getText().toString(), password = reg_password.getText().toString(),
				nick = nickname.getText().toString();
		RequestParams params = new RequestParams();
		params.put("a", "user_reg"); // 注册
		params.put("email", mail);
		params.put("password", password);
		params.put("nickname", nick);
		AsyncHttpUtils.getInstance().post("http://www.esportsmag.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", params,
			new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					mLog.d(aTag, "onSuccess : " + content);
					try {
						JSONObject obj = new JSONObject(content);
						if (obj != null && obj.has("return_num")
								&& obj.has("message")) {
							if (obj.getInt("return_num") == 0) {
								ESportApp.sp.edit().putString("ACCOUNT",
										mail).commit();
								ESportApp.sp
										.edit()
										.putString("PASSWORD",
												password).commit();
								ESportApp.sp.edit().putString("NICKNAME",
										nick).commit();
								// account is null once the activity is destroyed. The preferences
								// are still written, but the panel switch and auto-login are
								// skipped.
								if (account != null) {
									account.setText(nick);
									log_password.setText(password);
									updateVisible(true, R.id.login_layout);
									updateVisible(false, R.id.register_layout);
									// login reads the fields just filled, so the automatic login
									// sends the nickname as the account.
									login();
								}
							}
							Toast.makeText(getApplicationContext(),
								obj.getString("message"), Toast.LENGTH_SHORT)
								.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error) {
					super.onFailure(error);
					Toast.makeText(getApplicationContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					hideProgressDialog();
				}
			});
	}

	/**
	 * Posts user_login with the typed account and password. On return_num 0 it stores them as
	 * NICKNAME and PASSWORD, marks the app logged in under that name and refreshes the panels.
	 */
	private void login() {
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("a", "user_login"); // 登录
		// the reply may come after onDestroy has dropped the fields
		final String name = account.getText().toString(), password = log_password.getText().toString();
		params.put("account", name);
		params.put("password", password);
		AsyncHttpUtils.getInstance().post("http://www.esportsmag.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				mLog.d(aTag, "onSuccess : " + content);
				super.onSuccess(content);
				try {
					JSONObject obj = new JSONObject(content);
					if (obj != null && obj.has("return_num")
							&& obj.has("message")) {
						if (obj.getInt("return_num") == 0) {
							ESportApp.sp.edit().putString("NICKNAME",
									name).commit();
							ESportApp.sp.edit().putString("PASSWORD",
									password).commit();
							ESportApp.login = true;
							ESportApp.NickName = name;
							updateLoginState();
						}
						Toast.makeText(getApplicationContext(),
								obj.getString("message"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Toast.makeText(getApplicationContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				hideProgressDialog();
			}
		});
	}

	/**
	 * Sends the stored NICKNAME as uid. Any successful HTTP reply clears the stored credentials
	 * whatever its body says. After a failure they stay, so the next logout tries the server
	 * again.
	 */
	private void zhuxiao() {
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("a", "user_logout"); // 注销
		params.put("uid", ESportApp.sp.getString("NICKNAME", ""));
		AsyncHttpUtils.getInstance().post("http://www.esportsmag.example/game_magazine/index.php?m=Interface&source=YOUR_SOURCE_KEY", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				mLog.d(aTag, "onSuccess : " + content);
				super.onSuccess(content);
				ESportApp.sp.edit().remove("NICKNAME").commit();
				ESportApp.sp.edit().remove("PASSWORD").commit();
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Toast.makeText(getApplicationContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				hideProgressDialog();
			}
		});
	}

	/**
	 * 常用的分享，不显示QQ空间
	 */
	private void showShare(boolean silent, String platform) {
		// Called with silent false and no platform from btn_share, so the user picks the target.
		// QZone is hidden from the list, and OneKeyShareCallback records completed shares.
		final OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, getApplicationContext().getString(R.string.app_name));
		// title标题
		oks.setTitle("title");
		// text是分享文本，所有平台都需要这个字段
		oks.setText( "电子竞技客户端对电子竞技游戏有着独到的见解和认识，听说有思想的游戏玩家都安装了，你还等什么？:) http://esportsmag.example/app/Esports.apk");
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setCallback(new OneKeyShareCallback());
		oks.addHiddenPlatform(QZone.NAME);
		oks.show(getApplicationContext());
	}

	/**
	 * Only WechatMoments, SinaWeibo and Wechat shares are recorded, under codes "3", "1" and "2".
	 * Other platforms, errors and cancels are not recorded.
	 */
	private class OneKeyShareCallback implements PlatformActionListener {
		@Override
		public void onError(Platform platform, int action, Throwable t) {
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			if (platform.getName().equals("WechatMoments")) {
				TongjiHandler.persistData(Constant.TONGJI_TYPE.SHARE, "3");
			} else
				if (platform.getName().equals("SinaWeibo")) {
					TongjiHandler.persistData(Constant.TONGJI_TYPE.SHARE, "1");
				} else
					if (platform.getName().equals("Wechat")) {
						TongjiHandler.persistData(Constant.TONGJI_TYPE.SHARE, "2");
					}
		}

		@Override
		public void onCancel(Platform platform, int action) {
		}
	}

	private void initImagePath() {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().exists()) {
				TEST_IMAGE = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + FILE_NAME;
			} else {
				TEST_IMAGE = getApplication().getFilesDir().getAbsolutePath()
						+ FILE_NAME;
			}
			File file = new File(TEST_IMAGE);
			if (file.length() == 0) { // missing, or left empty by a write that failed
				file.createNewFile();
				// The launcher icon is written as a JPEG at quality 100. The finally block closes
				// the stream even if compress throws.
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (Throwable t) {
			// On any Throwable, TEST_IMAGE is cleared so readers see null rather than a path to a
			// missing or partial file.
			t.printStackTrace();
			TEST_IMAGE = null;
		}
	}

	@Override
	public void onImageLoaded(int id, Uri imageUri, Drawable image) {
		mLog.d(aTag, "onImageLoaded");
		SoftReference<View> ivRef = mImageViewsToLoad.get(id);
		if (ivRef != null) {
			View v = ivRef.get();
			if (v == null) {
				mImageViewsToLoad.remove(id);
			} else {
				mLog.d(aTag, "loading ID " + id + " with an image");
				// If the view has been rebound to another URI since the request, the drawable is
				// not applied, but the entry is still removed.
				if (imageUri.equals(v.getTag(R.id.ic__uri))) {
					TextView tv = (TextView) v;
					// Uses the same 80 design size that initItemGame requests.
					image.setBounds(0, 0, (int) (80 * Constant.Config.DISPLAY_WIDTH_RATION), (int) (80 * Constant.Config.DISPLAY_WIDTH_RATION));
					tv.setCompoundDrawables(null, image, null, null);
					v.invalidate();
				}
				mImageViewsToLoad.remove(id);
				// Re-runs updateGames, which rebinds every item and issues new load ids for all of
				// them.
				updateGames();
			}
		}
	}
}
