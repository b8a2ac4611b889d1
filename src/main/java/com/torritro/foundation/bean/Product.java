/*
 * Plain holder for one product entry: an image resource id, a name and an introduction text, each
 * with a getter and a setter.
 */
package com.torritro.foundation.bean;

/**
 * 产品介绍的一项：图片资源、名称、介绍
 */
public class Product {
	private int rid;
	private String name;
	private String intro;

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}
}
