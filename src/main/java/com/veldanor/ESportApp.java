/*
 * Application subclass that publishes itself, a private SharedPreferences store, a login flag, a
 * nickname and Tencent QQ handles as static fields for the whole process. onCreate sets self and
 * sp, so neither is usable before the application is created. destroy clears the login flag, fires
 * a TongjiHandler request, then trims cached JSON lists in sp on a background thread.
 */
package com.veldanor;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.veldanor.httphandler.TongjiHandler;
import com.veldanor.utils.mLog;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class ESportApp extends Application{
	private final static String aTag = ESportApp.class.getSimpleName(); 
	public static boolean login = false;
	public static String NickName ="";
	public static ESportApp self;//全局应用上下文
	public static SharedPreferences sp;//全局配置文件

	public static Tencent mTencent;
	public static UserInfo mInfo;
	public static QQAuth mQQAuth;
	@Override
	public void onCreate() {
		super.onCreate();
		mLog.d(aTag, "onCreate");
		self = this;
		sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	}
	
	public void destroy() {
		login = false;
		TongjiHandler.getInstance().request();
		new Thread(){
			public void run() {
				mLog.d(aTag, "destroy");
				String[] sp_keys = new String[]{
						"zixun",
						"video",
						"saishi",
						"huabian",
				};
				// Each stored key starting with any listed prefix is parsed as a JSON array; a
				// JSONException on any key ends the scan for every key after it.
				Iterator<String> iter = sp.getAll().keySet().iterator();
				try {
					while(iter != null && iter.hasNext()){
						String key = iter.next();
						for (String str : sp_keys) {
							if(key.startsWith(str)){
								//缓存列表最多保留600条
								JSONArray jArray  = new JSONArray(sp.getString(key,""));
								// Keeps indices 0 to 599, so a 750-entry list is rewritten as its
								// first 600 objects.
								if(jArray.length()>600){
									JSONArray jsonArray  = new JSONArray();
									for (int i = 0; i < 600; i++) {
										jsonArray.put(i, jArray.getJSONObject(i));
									}
									sp.edit().putString(key, jsonArray.toString()).commit();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	public void showToast(int strId) {
		showToast(getString(strId));
	}
	public void showToast(String toast) {
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
	}
	
}
