/*
 * Reads a reply that is a JSON array of objects into a list of string maps; an object reply gives
 * null.
 */
package com.torritro.foundation.base.handler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 一个json数组转为Map的列表
 */
public class ListMapHandler extends JsonHandler<List<Map<String, String>>> {

	@Override
	protected List<Map<String, String>> extractFromJson(JSONArray jsonArray) throws JSONException {
		return jsonArrayToListMap(jsonArray);
	}
}
