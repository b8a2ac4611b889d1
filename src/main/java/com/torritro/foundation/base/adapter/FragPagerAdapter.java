/*
 * Serves ViewPager pages straight from a list of fragments, with an optional list of titles in the
 * same order.
 */
package com.torritro.foundation.base.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的页面依次取自fragments，titles为null时页面没有标题
 */
public class FragPagerAdapter extends FragmentPagerAdapter {
	/**
	 * The caller's list itself is kept, so getCount and getItem follow its current contents.
	 */
	private List<Fragment> fragments;
	private List<String> titles;

	public FragPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// When titles is given it must be at least as long as fragments, or the extra positions
		// throw IndexOutOfBoundsException.
		return titles == null ? null : titles.get(position);
	}
}
