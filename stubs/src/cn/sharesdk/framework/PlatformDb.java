// Stand-in for the share SDK's account store of a platform; the account is kept statically, so it outlives the platform objects.
package cn.sharesdk.framework;

public class PlatformDb {
	private static String userName;

	public String getUserName() {
		return userName;
	}

	/**
	 * Gives the user name; the real SDK keeps a separate user id.
	 */
	public String getUserId() {
		return userName;
	}

	public void putUserName(String name) {
		userName = name;
	}

	public void removeAccount() {
		userName = null;
	}
}
