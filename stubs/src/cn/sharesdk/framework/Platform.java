// Stand-in for the share SDK's platform: no sign-in or follow is available here, so showUser and followFriend answer onError.
package cn.sharesdk.framework;

public class Platform {
	private final String name;
	protected PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return new PlatformDb();
	}

	public boolean isValid() {
		return getDb().getUserName() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disabled) {}

	public void showUser(String account) {
		listener.onError(this, 8, new UnsupportedOperationException("Sign-in is not available here"));
	}

	public void followFriend(String account) {
		listener.onError(this, 6, new UnsupportedOperationException("Following is not available here"));
	}
}
