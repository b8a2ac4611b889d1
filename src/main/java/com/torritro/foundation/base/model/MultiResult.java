/*
 * Holds a map from names to objects, set and read through its accessors.
 */
package com.torritro.foundation.base.model;

import java.util.Map;

/**
 * MultiHandler的结果："data"对象的各项
 */
public class MultiResult {
	private Map<String, Object> data;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
