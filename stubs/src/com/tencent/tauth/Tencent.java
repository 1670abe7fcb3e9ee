// Stand-in for the QQ connect SDK's login: signs in only as the account a test puts in testNickname, else answers onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.tencent.connect.auth.QQAuth;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class Tencent {
	/** Set only by tests: the nickname of the QQ account login signs in as; null means no sign-in. */
	public static String testNickname;
	private String openId = "test-openid";
	private String accessToken = "test-access-token";
	private String expiresIn = "7776000";

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	/**
	 * Answers the listener at once and ignores scope, whereas the real SDK first opens QQ sign-in.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		if (testNickname == null) {
			listener.onError(new UiError(-1, "QQ sign-in is not available here", "QQ sign-in is not available here"));
			return;
		}
		QQAuth.createInstance(null, activity).getQQToken().setOpenId(openId);
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("access_token", accessToken);
		response.put("openid", openId);
		response.put("expires_in", Long.parseLong(expiresIn));
		listener.onComplete(new JSONObject(response));
	}

	/**
	 * Empty here, whereas the real SDK passes the sign-in result on to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
