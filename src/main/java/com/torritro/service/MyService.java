/*
 * Bound service that, given an order id, repeatedly asks a server to confirm that order. The
 * binder's setArgus stores the id and starts a poll, which reads a "TAC" value from a preferences
 * file named after the order. If that value is present, a Timer task sends orderId and tac to
 * "/do/confirm" every 3 seconds; with no TAC the service stops at once. Polling ends and the
 * service stops itself on a success reply, on one fixed data message, or after 200 requests.
 */
package com.torritro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.loopj.android.http.RequestParams;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.http.RestClient;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
	/**
	 * Shared by the binder and onDestroy; it is non-null while a poll is running.
	 */
	private Timer timer;
	/**
	 * 实现AIDL接口
	 */
	private final IMyService.Stub mBinder = new IMyService.Stub() {

		private String orderId;
		
		@Override
		public void setArgus(String orderId) throws RemoteException {
			this.orderId=orderId;
			postTac();
		}
		
		private String tac;
		private int nCount = 0;
		
		// Polling starts only while no poll runs. Later calls change orderId but the running poll
		// keeps the params it captured; once it ends, the next call starts a poll of its own.
		private void postTac() {
			if (timer == null) {
				// MODE_MULTI_PROCESS asks Android to reload the file when another process has
				// changed it.
				final SharedPreferences perferences = getSharedPreferences(orderId, Context.MODE_MULTI_PROCESS);
				tac = perferences.getString("TAC", "");
				if (tac == null || tac.equals("")) {
					stopSelf();
				} else {
					final RequestParams params = new RequestParams();
					params.put("orderId", orderId);
					params.put("tac", tac);
					nCount = 0;
					final Timer poll = timer = new Timer();
					TimerTask task = new TimerTask() {
						public void run() {
							nCount++;
							RestClient.get(RestClient.buildUrl("/do/confirm"), params,
									new HttpJsonHandler<Map<String, String>>(getBaseContext(),
											new HttpCallback<Map<String, String>>() {

												@Override
												public void onSuccess(Map<String, String> result) {
													// On success, or on that one data message, the
													// order's preferences file is cleared and this poll
													// ends.
													if ("true".equals(result.get("success"))
															|| "订单状态不正确。".equals(result.get("data"))) {
														try {
															perferences.edit().clear().commit();
														} catch (Exception e) {
														}
														end(poll);
													}
												}

												@Override
												public void onFinish() {
													// nCount rises once per tick, so with ticks 3000 ms
													// apart the cap of 200 ends polling after about 600
													// seconds.
													if (nCount >= 200) {
														end(poll);
													}
												}

											}, new MapHandler()));
						}
					};
					timer.schedule(task, 0, 3000);
				}
			}
		}

		private void end(Timer poll) {
			poll.cancel();
			// The shared field is cleared only if it still refers to this poll, so an old poll
			// that ends late never discards a newer timer.
			if (timer == poll)
				timer = null;
			stopSelf();
		}
	};

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels any poll still running when the service is destroyed.
		if (timer != null)
			timer.cancel();
	}
}
