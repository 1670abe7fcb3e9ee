/*
 * Full-screen player that loads the URL passed as the "url" extra into a WebView with JavaScript,
 * DOM storage and zoom enabled, and finishes at once when that extra is missing. WebView timers
 * pause and resume with the activity. The view is torn down either on back press or on destroy,
 * and whichever runs first nulls the field so the other skips it.
 */
package com.veldanor.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldanor.R;
import com.veldanor.utils.mLog;

public class WEBVideoPlayer extends Activity implements View.OnClickListener {
	private static final String TAG = WEBVideoPlayer.class.getSimpleName();

	private WebView wv;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d(TAG, "onCreate : ");
		// This check runs before requestWindowFeature and setContentView, so a launch without
		// "url" sets up no window at all.
		if (getIntent() == null || !getIntent().hasExtra("url")) {
			this.finish();
			return;
		}

		// 设置全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_webview);
		wv = (WebView) findViewById(R.id.webview_video);
		wv.setBackgroundColor(Color.TRANSPARENT);
		WebSettings setting = wv.getSettings();
		setSettings(setting);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient());

		wv.loadUrl(getIntent().getStringExtra("url"));

	}

	/**
	 * WebView settings
	 */
	@SuppressLint("NewApi")
	private void setSettings(WebSettings setting) {
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		setting.setDisplayZoomControls(false);
		setting.setSupportZoom(true);
		setting.setDomStorageEnabled(true);
		setting.setDatabaseEnabled(true);
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pauseTimers and resumeTimers act on every WebView in the process, not only this one.
		if (wv != null)
			wv.resumeTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wv != null)
			wv.pauseTimers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped after onBackPressed, which has already destroyed the view and set wv to null.
		if (wv != null) {
			wv.loadUrl("");
			wv.destroy();
			wv = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (wv != null) {
			wv.loadUrl("");
			wv.destroy();
			wv = null;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Any view routed to this listener closes the player, and onDestroy then releases the
		// WebView.
		finish();
	}
}
