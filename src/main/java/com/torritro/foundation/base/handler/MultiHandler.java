/*
 * Parses a response's "data" object into a MultiResult whose map holds one entry per key. Nested
 * JSON arrays and objects are converted by the inherited jsonArrayToListMap and jsonObjToMap
 * helpers, and all other values are stored unchanged.
 */
package com.torritro.foundation.base.handler;

import com.torritro.foundation.base.model.MultiResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于多条数据的提取
 * 
 */
public class MultiHandler extends JsonHandler<MultiResult> {

	@Override
	protected MultiResult extractFromJson(JSONObject jsonObj)
			throws JSONException {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		MultiResult result = new MultiResult();
		// getJSONObject throws JSONException when "data" is absent or not an object.
		JSONObject obj = jsonObj.getJSONObject("data");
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
		result.setData(valueMap);
		return result;
	}

}
