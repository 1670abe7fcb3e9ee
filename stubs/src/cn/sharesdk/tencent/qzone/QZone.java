// Stand-in for the share SDK's QZone platform: only its name, which the app hides from sharing.
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
