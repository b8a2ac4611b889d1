/*
 * Stand-in for the UnionPay payment plug-in (a billing service, not served by any registry): opens
 * the stand-in PayActivity for a result with the order's tn.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static final int REQUEST_PAY = 10;

	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
			String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_PAY);
	}
}
