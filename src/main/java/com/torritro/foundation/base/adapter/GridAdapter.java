/*
 * Fills a grid from a list of Item_Bean: each cell shows the bean's icon and runs the bean's click
 * listener when tapped.
 */
package com.torritro.foundation.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torritro.f.R;
import com.torritro.foundation.bean.Item_Bean;

import java.util.ArrayList;

/**
 * 首页九宫格：每一项显示图标，点击执行该项的监听
 */
public class GridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Item_Bean> list;

	public GridAdapter(Context mContext, ArrayList<Item_Bean> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they come. Both the icon and the listener are set again
		// every time, so a reused cell never keeps the previous item's click action.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.util_grid_item_view, parent, false);
		}
		Item_Bean bean = list.get(position);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(bean.getIcon_Rid());
		convertView.setOnClickListener(bean.getListener());
		return convertView;
	}
}
