/*
 * Returns the JSON object response as is, with no conversion into another type.
 */
package com.torritro.foundation.base.handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原始json解析
 * 
 */
public class OriginalJsonHandler extends JsonHandler<JSONObject> {

	@Override
	protected JSONObject extractFromJson(JSONObject jsonObj)
			throws JSONException {
		return jsonObj;
	}

}
