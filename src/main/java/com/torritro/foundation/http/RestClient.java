package com.torritro.foundation.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torritro.foundation.setting;

/**
 * 服务端接口的访问入口，所有请求共用一个AsyncHttpClient
 */
public class RestClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static String buildUrl(String path) {
		return setting.mBaseUrl + path;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}
}
