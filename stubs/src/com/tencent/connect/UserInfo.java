// Stand-in for the QQ connect SDK's user info request: answers the nickname of the test's account, else onError.
package com.tencent.connect;

import android.content.Context;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import java.util.Collections;
import org.json.JSONObject;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {}

	public void getUserInfo(IUiListener listener) {
		if (Tencent.testNickname == null) {
			listener.onError(new UiError(-1, "QQ sign-in is not available here", "QQ sign-in is not available here"));
			return;
		}
		listener.onComplete(new JSONObject(Collections.singletonMap("nickname", Tencent.testNickname)));
	}
}
