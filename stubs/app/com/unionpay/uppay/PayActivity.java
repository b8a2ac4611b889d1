/*
 * Stand-in for the UnionPay payment screen. No payment can be made here: it answers "cancel" for
 * a tn (the user left without paying) and "fail" when there is no tn, unless a test's own call to
 * setPaid has marked that tn paid, when it answers "success". The stand-in server asks isPaid.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PayActivity extends Activity {
	private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

	public static void setPaid(String tn) {
		paid.add(tn);
	}

	public static boolean isPaid(String tn) {
		return paid.contains(tn);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tn = getIntent().getStringExtra("tn");
		String result = tn == null || tn.isEmpty() ? "fail" : isPaid(tn) ? "success" : "cancel";
		setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
		finish();
	}
}
