/*
 * Reads a reply that is one JSON object into a map of strings; an array reply gives null.
 */
package com.torritro.foundation.base.handler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个json对象转为Map，值均为字符串
 */
public class MapHandler extends JsonHandler<Map<String, String>> {

	@Override
	protected Map<String, String> extractFromJson(JSONObject jsonObj) throws JSONException {
		return jsonObjToMap(jsonObj);
	}
}
