// Stand-in for the share SDK's entry point: nothing to start or stop; gives plain platform stand-ins.
package cn.sharesdk.framework;

import android.content.Context;
import cn.sharesdk.sina.weibo.SinaWeibo;

public class ShareSDK {
	public static void initSDK(Context context) {}

	public static void stopSDK(Context context) {}

	public static Platform getPlatform(Context context, String name) {
		return SinaWeibo.NAME.equals(name) ? new SinaWeibo(context) : new Platform(name);
	}
}
