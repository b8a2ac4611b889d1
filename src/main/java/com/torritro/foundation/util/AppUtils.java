/*
 * Opens the dialer with a number, and reports whether external storage is mounted.
 */
package com.torritro.foundation.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

public class AppUtils {

	/**
	 * 拨打电话：打开拨号界面并填好号码
	 */
	public static void Call(Context context, String number) {
		// ACTION_DIAL only fills in the number; the user still has to place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean SDstate() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
