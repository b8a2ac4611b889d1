/*
 * Pairs each constant with a fragment class name stored as text, which callers read back through
 * getFragment.
 */
package com.torritro.foundation.data;

/**
 * MainActivity的各个标签页，按setTabSelection的序号排列
 */
public enum Fragments {
	/**
	 * The names are plain strings, so the compiler does not check them against the classes.
	 */
	ZERO("com.torritro.fragment.CardReaderFragment"),
	ONE("com.torritro.fragment.HomepageFragment"),
	TWO("com.torritro.fragment.SettingFragment"),
	THREE("com.torritro.fragment.ProductIntroFragment"),
	FOUR("com.torritro.fragment.BarnchFragment"),
	FIVE("com.torritro.fragment.RoadInfoFragment"),
	SIX("com.torritro.fragment.ReceiptFragment");

	private final String fragment;

	Fragments(String fragment) {
		this.fragment = fragment;
	}

	public String getFragment() {
		return fragment;
	}
}
