/*
 * Turns a parsed JSON object or JSON array into a T.
 */
package com.torritro.foundation.base.handler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json解析接口
 * 
 */
public interface Handler<T> {
	public T handle(JSONObject jsonObj);

	public T handle(JSONArray jsonArray);
}
