package com.torritro.foundation.http;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torritro.foundation.setting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务端接口的访问入口，所有请求共用一个AsyncHttpClient。回调总在有Looper的线程上执行：
 * 定时器等线程发出的请求改由主线程发出，结果再转给调用者的handler。
 */
public class RestClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static String buildUrl(String path) {
		return setting.mBaseUrl + path;
	}

	public static void get(final String url, final RequestParams params, final JsonHttpResponseHandler handler) {
		if (Looper.myLooper() != null) {
			client.get(url, params, handler);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				client.get(url, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						handler.onSuccess(json);
					}

					@Override
					public void onSuccess(JSONArray json) {
						handler.onSuccess(json);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						handler.onFailure(e, errorResponse);
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						handler.onFailure(e, errorResponse);
					}
				});
			}
		});
	}
}
