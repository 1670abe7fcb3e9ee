// Stand-in for the share SDK's one-key share dialog: nothing is shared here, so show answers onCancel.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

/**
 * Unlike the SDK, setters other than platform and callback are ignored here.
 */
public class OnekeyShare {
	private String platform = SinaWeibo.NAME;
	private PlatformActionListener callback;

	public void setNotification(int icon, String title) {}

	public void setTitle(String title) {}

	public void setText(String text) {}

	public void setSilent(boolean silent) {}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void addHiddenPlatform(String platform) {}

	public void show(Context context) {
		callback.onCancel(ShareSDK.getPlatform(context, platform), 0);
	}
}
