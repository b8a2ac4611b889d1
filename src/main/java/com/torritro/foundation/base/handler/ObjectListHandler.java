/*
 * Converts a JSON response into an ObjectListResult holding one map per element of a JSON array.
 * For an object response it also copies the "result" and "desc" strings and takes the array stored
 * under the constructor's key. For a bare array response it uses the array itself and leaves
 * result and desc unset. Nested values are converted by inherited helpers.
 */
package com.torritro.foundation.base.handler;

import com.torritro.foundation.base.model.ObjectListResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取多条map数据
 * 
 */
public class ObjectListHandler extends JsonHandler<ObjectListResult> {
	/**
	 * Key of the array read from object responses; only the one-argument constructor sets it.
	 */
	private String arrayKey;

	public ObjectListHandler(String key) {
		arrayKey = key;
	}

	public ObjectListHandler() {
	}

	@Override
	protected ObjectListResult extractFromJson(JSONObject jsonObj)
			throws JSONException {
		ObjectListResult result = new ObjectListResult();
		result.setResult(jsonObj.getString("result"));
		result.setDesc(jsonObj.getString("desc"));

		JSONArray jsonArray = jsonObj.getJSONArray(arrayKey);

		List<HashMap<String, Object>> rs = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, Object> valueMap = new HashMap<String, Object>();
			// An element that is not a JSON object throws JSONException here, ending the whole
			// parse.
			JSONObject obj = jsonArray.getJSONObject(i);

			Iterator<String> keyIter = obj.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = obj.get(key);
				if (value instanceof JSONArray) {
					valueMap.put(key, jsonArrayToListMap((JSONArray) value));

				} else if (value instanceof JSONObject) {
					valueMap.put(key, jsonObjToMap((JSONObject) value));
				} else
					valueMap.put(key, value);
			}

			rs.add(valueMap);
		}
		result.setList(rs);
		return result;
	}

	@Override
	protected ObjectListResult extractFromJson(JSONArray jsonArray)
			throws JSONException {
		ObjectListResult result = new ObjectListResult();
		List<HashMap<String, Object>> rs = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, Object> valueMap = new HashMap<String, Object>();
			JSONObject obj = jsonArray.getJSONObject(i);

			Iterator<String> keyIter = obj.keys();
			while (keyIter.hasNext()) {
				String key = keyIter.next();
				Object value = obj.get(key);
				if (value instanceof JSONArray) {
					// Unlike the object variant, nested arrays here go through jsonArrayToList
					// instead of jsonArrayToListMap.
					valueMap.put(key, jsonArrayToList((JSONArray) value));

				} else if (value instanceof JSONObject) {
					valueMap.put(key, jsonObjToMap((JSONObject) value));
				} else
					valueMap.put(key, value);
			}

			rs.add(valueMap);
		}
		result.setList(rs);
		return result;
	}

}
