// Stand-in for the share SDK's Sina Weibo platform: signs in only as the user name a test puts in testUserName.
package cn.sharesdk.sina.weibo;

import android.content.Context;
import cn.sharesdk.framework.Platform;
import java.util.HashMap;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";
	/** Set only by tests: the user name showUser signs in as; null means no sign-in. */
	public static String testUserName;

	public SinaWeibo(Context context) {
		super(NAME);
	}

	@Override
	public void showUser(String account) {
		if (testUserName == null) {
			super.showUser(account);
			return;
		}
		getDb().putUserName(testUserName);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("name", testUserName);
		listener.onComplete(this, 8, res);
	}
}
