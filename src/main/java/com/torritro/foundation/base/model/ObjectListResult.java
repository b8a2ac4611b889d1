/*
 * Plain holder for a result string, a description string and a list of maps, each private field
 * filled and read through its setter and getter.
 */
package com.torritro.foundation.base.model;

import java.util.HashMap;
import java.util.List;

/**
 * ObjectListHandler的结果：result、desc和对象列表
 */
public class ObjectListResult {
	private String result;
	private String desc;
	private List<HashMap<String, Object>> list;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<HashMap<String, Object>> getList() {
		return list;
	}

	public void setList(List<HashMap<String, Object>> list) {
		this.list = list;
	}
}
