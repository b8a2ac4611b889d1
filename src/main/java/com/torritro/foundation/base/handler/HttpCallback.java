package com.torritro.foundation.base.handler;

/**
 * http回调函数接口
 * 
 */
public interface HttpCallback<T> {
	/**
	 * 当数据成功解析后调用
	 * 
	 * @param obj
	 *            解析后的数据
	 */
	public void onSuccess(T obj);

	/**
	 * 当http操作执行完成后调用
	 */
	public void onFinish();

}
