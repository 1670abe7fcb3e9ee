// Stand-in for the PlayData analytics SDK: takes the app's calls and logs and sends nothing.
package com.playdata;

import android.content.Context;

public class PlayDataAgent {
	public static void setDebugMode(boolean debugMode) {}

	public static void onError(Context context) {}

	public static void onResume(Context context) {}

	public static void onPause(Context context) {}

	public static void onEvent(Context context, String eventId) {}
}
