/*
 * Sends GET requests through one shared AsyncHttpClient and passes each JSON result on to the
 * caller's handler. get first checks whether the calling thread has a Looper; if not, it reposts
 * itself to the main thread and the request starts from there. Each request wraps the caller's
 * handler in a Reply, which stays in a static set until its result or failure arrives and then
 * forwards it unchanged.
 */
package com.torritro.foundation.http;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.torritro.foundation.setting;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务端接口的访问入口，所有请求共用一个AsyncHttpClient。回调总在有Looper的线程上执行：
 * 定时器等线程发出的请求改由主线程发出。
 */
public class RestClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static String buildUrl(String path) {
		// No separator is inserted: path is joined directly after setting.mBaseUrl.
		return setting.mBaseUrl + path;
	}

	public static void get(final String url, final RequestParams params, final JsonHttpResponseHandler handler) {
		if (Looper.myLooper() == null) {
			// The reposted call runs get again on the main thread, which always has a Looper, so
			// it recurses at most once.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					get(url, params, handler);
				}
			});
			return;
		}
		client.get(url, params, new Reply(handler));
	}

	/**
	 * Hands the result on to the caller's handler. AsyncHttpClient keeps only a weak reference to
	 * the handler that delivers the result, so each one is held here until its result arrives.
	 */
	private static class Reply extends JsonHttpResponseHandler {
		/**
		 * Each Reply is removed in whichever callback arrives, so the set holds only requests
		 * still waiting.
		 */
		private static final Set<Reply> pending = Collections.synchronizedSet(new HashSet<Reply>());
		private final JsonHttpResponseHandler handler;

		Reply(JsonHttpResponseHandler handler) {
			this.handler = handler;
			pending.add(this);
		}

		@Override
		public void onSuccess(JSONObject json) {
			pending.remove(this);
			handler.onSuccess(json);
		}

		@Override
		public void onSuccess(JSONArray json) {
			pending.remove(this);
			handler.onSuccess(json);
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			pending.remove(this);
			handler.onFailure(e, errorResponse);
		}

		@Override
		public void onFailure(Throwable e, JSONArray errorResponse) {
			pending.remove(this);
			handler.onFailure(e, errorResponse);
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			pending.remove(this);
			handler.onFailure(e, errorResponse);
		}
	}
}
