/*
 * Base class for handlers that turn a parsed JSON reply into a typed result. handle accepts either
 * an object or an array and passes it to the matching extractFromJson. A subclass overrides only
 * the form it reads; the default for the other form throws, and handle turns that into a null
 * result. The helpers flatten objects into string maps and arrays into lists of those maps for
 * subclasses to use.
 */
package com.torritro.foundation.base.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析的基类：子类实现它能读的形式（对象或数组），读不了的形式抛出JSONException
 */
public abstract class JsonHandler<T> implements Handler<T> {

	/**
	 * A reply this handler cannot read gives null.
	 */
	@Override
	public T handle(JSONObject jsonObj) {
		try {
			return extractFromJson(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public T handle(JSONArray jsonArray) {
		try {
			return extractFromJson(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected T extractFromJson(JSONObject jsonObj) throws JSONException {
		// This is the default for subclasses that read only arrays; handle catches the exception
		// and returns null.
		throw new JSONException(getClass().getSimpleName() + " does not read an object");
	}

	protected T extractFromJson(JSONArray jsonArray) throws JSONException {
		throw new JSONException(getClass().getSimpleName() + " does not read an array");
	}

	/**
	 * Every value as its text; a JSON null gives "null".
	 */
	protected Map<String, String> jsonObjToMap(JSONObject jsonObj) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keyIter = jsonObj.keys();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			// String.valueOf turns nested objects and arrays into their JSON text and numbers into
			// their digits, e.g. {"a":1} gives a -> "1".
			map.put(key, String.valueOf(jsonObj.get(key)));
		}
		return map;
	}

	protected List<Map<String, String>> jsonArrayToListMap(JSONArray jsonArray) throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// getJSONObject throws if any element is not an object, so a single stray value fails
			// the whole list.
			list.add(jsonObjToMap(jsonArray.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * Objects become maps, arrays become lists, other values stay as they are.
	 */
	protected List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			if (value instanceof JSONObject) {
				list.add(jsonObjToMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				list.add(jsonArrayToList((JSONArray) value));
			} else {
				list.add(value);
			}
		}
		return list;
	}
}
