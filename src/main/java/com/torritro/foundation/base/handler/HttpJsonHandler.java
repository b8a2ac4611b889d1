package com.torritro.foundation.base.handler;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * http json handler
 * 
 * @param <T>
 *            json数据解析类型
 */
public class HttpJsonHandler<T> extends JsonHttpResponseHandler {
	// 是否提示信息
	private boolean mNeedToast;
	// 上下文
	private Context mContext;

	private HttpCallback<T> mCallback;
	private Handler<T> mHandler;

	/**
	 * 构造
	 * 
	 * @param context
	 *            android上下文
	 * @param cb
	 *            回调接口
	 * @param hdl
	 *            解析接口
	 */
	public HttpJsonHandler(Context context, HttpCallback<T> cb, Handler<T> hdl) {
		mContext = context;
		mCallback = cb;
		mHandler = hdl;
		mNeedToast = true;
	}

	/**
	 * Same as the first constructor, but needToast false suppresses the failure toasts.
	 */
	public HttpJsonHandler(Context context, HttpCallback<T> cb, Handler<T> hdl,
			boolean needToast) {
		mContext = context;
		mCallback = cb;
		mHandler = hdl;
		mNeedToast = needToast;
	}

	@Override
	public void onSuccess(JSONObject json) {
		// The parsed result goes to onSuccess, and onFinish is then called after it.
		T rs = mHandler.handle(json);
		mCallback.onSuccess(rs);
		mCallback.onFinish();
	}

	@Override
	public void onSuccess(JSONArray json) {
		T rs = mHandler.handle(json);
		mCallback.onSuccess(rs);
		mCallback.onFinish();
	}

	/**
	 * A JSON error body shows a toast when enabled, then ends the request with onFinish.
	 */
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		if (mNeedToast) {
			Toast.makeText(mContext, "数据格式错误，请联系管理员", Toast.LENGTH_LONG)
					.show();
		}
		mCallback.onFinish();
	}

	@Override
	public void onFailure(Throwable e, String errorResponse)
	{
		// Base handling runs first; onFinish follows whether or not a toast is shown.
		super.onFailure(e, errorResponse);
		
		if (mNeedToast) {
			Toast.makeText(mContext, "网络链接失败，请检查网络连接:", Toast.LENGTH_LONG)
					.show();
		}
		mCallback.onFinish();
	}
}
