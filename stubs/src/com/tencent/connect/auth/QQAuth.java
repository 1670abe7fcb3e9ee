// Stand-in for the QQ connect SDK's session: every instance shares one token, so a Tencent login shows here.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	private static final QQToken TOKEN = new QQToken();

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public boolean isSessionValid() {
		return TOKEN.getOpenId() != null;
	}

	public QQToken getQQToken() {
		return TOKEN;
	}

	public void logout(Context context) {
		TOKEN.setOpenId(null);
	}
}
