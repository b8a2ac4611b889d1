/*
 * Shows each Product in the given list as a row with an icon taken from its drawable resource id,
 * plus its trimmed name and intro. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.torritro.foundation.base.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritro.f.R;
import com.torritro.foundation.bean.Product;

import java.util.ArrayList;

public class ProductAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<Product> list = null;

	
	/**
	 * Keeps the caller's list reference, so later changes to it appear after notifyDataSetChanged.
	 */
	public ProductAdapter(Context mContext, ArrayList<Product> list) {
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
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View conView, ViewGroup parent) {
		ViewHolder holder;
		if (conView == null) {
			holder = new ViewHolder();
			conView = LayoutInflater.from(mContext).inflate(R.layout.fragment_product_item_adapter, null);
			holder.imageView = (ImageView) conView.findViewById(R.id.p_icon);
			holder.name = (TextView) conView.findViewById(R.id.p_name);
			holder.intro = (TextView) conView.findViewById(R.id.p_intro);
			conView.setTag(holder);
		} else {
			holder = (ViewHolder) conView.getTag();
		}
		
		// getRid must be a valid drawable id, or getDrawable throws Resources.NotFoundException;
		// name and intro must be non-null because trim() is called on them.
		holder.imageView.setImageDrawable(mContext.getResources().getDrawable(list.get(position).getRid()));
		holder.name.setText(list.get(position).getName().trim());
		holder.intro.setText(list.get(position).getIntro().trim());
		return conView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView name;
		TextView intro;
	}
}
