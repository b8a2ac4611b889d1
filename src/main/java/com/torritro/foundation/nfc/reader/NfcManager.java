/*
 * Routes tag discoveries to the given activity while it is in the foreground. onResume turns on
 * foreground dispatch for IsoDep tags and onPause turns it off, so each must be called from the
 * matching activity callback. OnCreate builds the pending intent, filter and tech list, and
 * onResume calls it if it was skipped.
 */
package com.torritro.foundation.nfc.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

/**
 * 前台分发：界面在前台时，贴上的IsoDep卡片以ACTION_TECH_DISCOVERED送到该界面的onNewIntent
 */
public class NfcManager {
	private final Activity activity;
	private final NfcAdapter adapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] filters;
	private String[][] techLists;

	public NfcManager(Activity activity) {
		this.activity = activity;
		this.adapter = NfcAdapter.getDefaultAdapter(activity);
	}

	public void OnCreate() {
		pendingIntent = PendingIntent.getActivity(activity, 0,
				new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		filters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
		techLists = new String[][] { new String[] { IsoDep.class.getName() } };
	}

	public void onResume() {
		if (adapter != null && adapter.isEnabled()) {
			if (pendingIntent == null) {
				OnCreate();
			}
			adapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
		}
	}

	public void onPause() {
		if (adapter != null && adapter.isEnabled()) {
			adapter.disableForegroundDispatch(activity);
		}
	}
}
