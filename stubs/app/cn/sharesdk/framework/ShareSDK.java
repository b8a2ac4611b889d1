/*
 * Stand-in for ShareSDK (not served by any registry). Sharing is handed on to Android's own share
 * chooser by OnekeyShare, which needs no platform keys, so there is nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Does nothing here, whereas ShareSDK's initSDK sets the SDK up for the app.
	 */
	public static void initSDK(Context context) {
	}
}
